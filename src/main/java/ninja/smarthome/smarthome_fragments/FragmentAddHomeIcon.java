/*
 * Builds the group-icon chooser in code on top of the inflated fragment_index layout: a title bar,
 * a row holding only a close button, and a row with one equally wide button per entry of
 * groupIcons. The activity reference and the frag field are captured by the click listeners, so
 * every button acts through the hosting MainActivity's fragment manager. The close button only
 * detaches the fragment. An icon button first adds the group, then detaches the chooser, then asks
 * the activity to refresh its pages.
 */
package ninja.smarthome.smarthome_fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

/**
 * Icon chooser opened by the "+" of the home page. A click on an icon adds a new group with that
 * icon through MainActivity.AddIconToHomeArrayListByRes, closes the chooser and rebuilds the pages.
 */
public class FragmentAddHomeIcon extends Fragment {
	/**
	 * The group icons offered, one per kind of room. The position in this array is the icon's
	 * number.
	 */
	static final int[] groupIcons = { R.drawable.icon_room_living, R.drawable.icon_room_kitchen,
			R.drawable.icon_room_bedroom, R.drawable.icon_room_bathroom };
	/**
	 * Kept so the anonymous listeners below can detach this fragment.
	 */
	FragmentAddHomeIcon frag = this;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The cast requires the fragment to be hosted by MainActivity, or it throws
		// ClassCastException; it is final so the anonymous listeners below can capture it.
		final MainActivity mainActivity = (MainActivity) getActivity();

		View view = inflater.inflate(R.layout.fragment_index, container, false);
		// The cast assumes the root of fragment_index is a ViewGroup; the built screen is appended
		// to it after any views the layout already holds.
		ViewGroup viewGroup = (ViewGroup) view;

		// One LayoutParams instance is shared by the label, the close row and the icon row, so a
		// change to it changes all three.
		LayoutParams matchWrapParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		LinearLayout screen = new LinearLayout(getActivity());
		screen.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		screen.setOrientation(LinearLayout.VERTICAL);
		TextView label = new TextView(getActivity());
		label.setLayoutParams(matchWrapParams);
		label.setGravity(Gravity.CENTER);
		label.setBackgroundColor(Color.parseColor("#191919"));
		label.setTextColor(Color.parseColor("#ffffff"));
		// Padding values are raw pixels, not density-independent units.
		label.setPadding(0, 10, 0, 10);
		label.setTextSize(20);
		label.setText(R.string.Add_group);
		screen.addView(label);

		// First row: the exit button only
		LinearLayout _firstRow = new LinearLayout(getActivity());
		_firstRow.setLayoutParams(matchWrapParams);
		_firstRow.setGravity(Gravity.RIGHT);
		ImageButton __exitButton = new ImageButton(getActivity());
		__exitButton.setImageResource(R.drawable.icon_close);
		__exitButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// An alpha of 00 makes the background fully transparent, so only the drawable shows.
		__exitButton.setBackgroundColor(Color.parseColor("#00000000"));
		// getDimension returns pixels as a float; the int cast truncates any fraction.
		__exitButton.setLayoutParams(new LayoutParams(
				(int) getResources().getDimension(R.dimen.icon_plus_width_1),
				(int) getResources().getDimension(R.dimen.icon_plus_height_1)));
		__exitButton.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// Detach removes the view but keeps the fragment in the manager; the commit runs
				// asynchronously on the main thread.
				mainActivity.getFragmentManager().beginTransaction().detach(frag).commit();
			}
		});
		_firstRow.addView(__exitButton);
		screen.addView(_firstRow);

		// One image button per group icon
		LinearLayout iconRow = new LinearLayout(getActivity());
		iconRow.setLayoutParams(matchWrapParams);
		iconRow.setGravity(Gravity.CENTER_HORIZONTAL);
		for (int i = 0; i < groupIcons.length; i++) {
			// The loop variable is copied into a final local so each listener keeps its own index,
			// e.g. the third button keeps 2.
			final int _iconNumber = i;
			ImageButton iconButton = new ImageButton(getActivity());
			iconButton.setImageResource(groupIcons[i]);
			iconButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iconButton.setBackgroundColor(Color.parseColor("#00000000"));
			// Width 0 with weight 1 splits the row evenly, so each of the four icons gets a
			// quarter of the width.
			iconButton.setLayoutParams(new LayoutParams(0,
					(int) getResources().getDimension(R.dimen.icons_height_1), 1));
			iconButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// Passes both the drawable and its position, e.g. the bedroom button passes
					// icon_room_bedroom and 2.
					mainActivity.AddIconToHomeArrayListByRes(groupIcons[_iconNumber], _iconNumber);
					mainActivity.getFragmentManager().beginTransaction().detach(frag).commit();
					// Runs after the add so the rebuilt pages include the new group.
					mainActivity.RefreshPage();
				}
			});
			iconRow.addView(iconButton);
		}
		screen.addView(iconRow);

		viewGroup.addView(screen);
		return view;
	}
}
