/*
 * Builds the icon home screen for the selected server at run time and appends it to the inflated
 * layout root. onViewCreated first reads what it needs from MainActivity: flags, speech text,
 * server index and name, and the icon list. It then stacks a server label, an optional speech row,
 * a plus button, and a scrolling area that holds a house button above a three-column table of
 * icons. The buttons report back to MainActivity by setting values, asking it to show another
 * fragment, sending a text, or deleting an icon, so the activity holds the shared state and this
 * fragment draws it. The host activity must be a MainActivity, since every handler casts to it.
 */
package ninja.smarthome.smarthome_fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class FragmentIconHome extends Fragment {

    /**
     * Scratch reference to the entry being built in the icon loop; the listeners never read it,
     * they capture the list index instead.
     */
    private MainActivity.HomeIcons _element;
    /**
     * Index of the selected server, read from the activity and used to pick the name out of its
     * "_serverName" array.
     */
    private int actualServer = 0;
    private String _serverName = new String();
    /**
     * Replaced by the activity's list in onViewCreated; the initial empty list only covers use
     * before that.
     */
    private ArrayList <MainActivity.HomeIcons> homeIconsArrayList = new ArrayList<MainActivity.HomeIcons>();

    /**
     * No argument Bundle is set; the fragment reads everything from MainActivity once its view
     * exists.
     */
    public static final FragmentIconHome newInstance()
    {
        return new FragmentIconHome();
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Registers the fragment for options menu callbacks; no menu items are added here.
        setHasOptionsMenu( true );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // Passing false leaves attaching to the fragment manager. The root later receives the
        // built screen as a child, so the layout root must be a ViewGroup.
        View view = inflater.inflate( R.layout.fragment_icon_home, container, false);
        return view;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        MainActivity mainActivity = ((MainActivity)getActivity());

        // Tells the activity this fragment is showing; nothing here sets it back to false.
        mainActivity.setBoolean("fragmentIconHomeActive", true);

        String speechText = mainActivity.getString("speechText");

        boolean speechTurnedOn = mainActivity.getBoolean("speechTurnedOn");

        actualServer = mainActivity.getInt("actualServer");

        _serverName = mainActivity.getStringFromArray("_serverName", actualServer);

        homeIconsArrayList = mainActivity.getHomeIconsArrayList();

        //Check Screen width and height
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        float densityDPI = displaymetrics.densityDpi;
        // Width in inches is pixels divided by dots per inch. For example, 720 px at 320 dpi gives
        // 2.25, which selects the "_1" dimension sets below, while 1600 px at 240 dpi gives about
        // 6.67 and selects "_2". widthPixels follows the current orientation, so rotating can
        // change the choice.
        float _screenWidth = width/densityDPI;
        float _screenHeight;
        _screenHeight = height/densityDPI;

        //If Alarm is Active Change Color
        if (mainActivity.getBoolean("_alarmActive"))
        {
            // Tints the whole inflated root while the activity reports an active alarm.
            view.setBackgroundColor(Color.parseColor("#aa2233"));
        }

        // This cast fails unless the inflated layout root is a ViewGroup.
        ViewGroup viewGroup = (ViewGroup) view;
        LinearLayout Screen = new LinearLayout(getActivity());
        // One params object is shared by the label, speech row, speech text, both button rows and
        // the content column, so changing a field on it changes all of them.
        LinearLayout.LayoutParams liP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT); //Match, Wrap
        // Used only by the microphone, whose height is later changed on this same object.
        LinearLayout.LayoutParams liLWPFP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT); //Wrap, Match
        LinearLayout.LayoutParams liLWPWP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT); //Wrap, Wrap
        LinearLayout.LayoutParams liLFPFP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT); //Match, Match
        TableLayout.LayoutParams tableLayoutAll = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT); //Match, Wrap
        TableRow.LayoutParams tableRowAll = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT); //Match, Wrap

        //Setup Screen
        Screen.setLayoutParams(liLFPFP);
        // The label, speech row, plus button and scroll area stack top to bottom.
        Screen.setOrientation(LinearLayout.VERTICAL);
        //Server Name (Label)
        TextView Label = new TextView(getActivity());
        Label.setLayoutParams(liP);
        // The label spans the full width, so centering the text centers the server name on screen.
        Label.setGravity(Gravity.CENTER);
        Label.setBackgroundColor(getResources().getColor(R.color.menu_background_light));
        Label.setTextColor(Color.parseColor("#ffffff"));
        Label.setPadding(0, 10, 0, 10); //left, top, right, bottom
        Label.setTextSize(20f);
        Label.setText(_serverName);
        Screen.addView(Label);

        //Speech row (only when speech is turned on)
        if (speechTurnedOn)
        {
            LinearLayout __speechRow = new LinearLayout(getActivity());
            __speechRow.setBackgroundColor(getResources().getColor(R.color.menu_background_mid));
            __speechRow.setLayoutParams(liP);
            //TextView
            TextView _Speech = new TextView(getActivity());
            _Speech.setLayoutParams(liP);
            _Speech.setId(R.id.speechText);
            _Speech.setText(speechText);
            _Speech.setTextSize(20f);
            _Speech.setBackgroundColor(getResources().getColor(R.color.menu_background_mid));
            //Microphone
            ImageView _Microphone = new ImageView(getActivity());
            _Microphone.setLayoutParams(liLWPFP);
            // The microphone is highlighted while the activity's "speeching" flag is set;
            // otherwise it blends into the row.
            if (mainActivity.getBoolean("speeching"))
            {
                _Microphone.setBackgroundColor(getResources().getColor(R.color.menu_background_light));
            }
            else
            {
                _Microphone.setBackgroundColor(getResources().getColor(R.color.menu_background_mid));
            }
            _Microphone.setImageResource(R.drawable.ic_mic_none_white_40dp);
            _Microphone.setId(R.id.speechMic);
            _Microphone.setPadding(10, 10, 10, 10);
            // This writes into liLWPFP itself, which no other view uses, replacing MATCH_PARENT
            // with a fixed 150 px height.
            _Microphone.getLayoutParams().height = 150;
            // The tap only raises the "micButton" flag for the activity to act on; the fragment
            // never clears it.
            _Microphone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity)getActivity()).setBoolean("micButton", true);
                }
            });
            // The microphone is added first so it sits left of the speech text.
            __speechRow.addView(_Microphone);
            __speechRow.addView(_Speech);
            //Add Row to Screen
            Screen.addView(__speechRow);
        }

        //Add Home
        LinearLayout __firstRow = new LinearLayout(getActivity());
        __firstRow.setLayoutParams(liP);
        // Right gravity pushes the plus button to the end of the full-width row.
        __firstRow.setGravity(Gravity.RIGHT);
        //IconPlus
        ImageButton __iconPlus = new ImageButton(getActivity());
        __iconPlus.setImageResource(R.drawable.icon_plus);
        __iconPlus.setScaleType(ImageButton.ScaleType.FIT_CENTER);
        __iconPlus.setBackgroundColor(Color.parseColor("#00000000"));
        //ScreenWidth
        if (_screenWidth <= 3f)
        {
            // Params are set before reading them back because getLayoutParams is null on a fresh
            // view. The 150 by 150 values are then replaced by dimension resources, already in
            // pixels and truncated by the int cast.
            __iconPlus.setLayoutParams(new LinearLayout.LayoutParams(150, 150));
            __iconPlus.getLayoutParams().height = (int)getResources().getDimension(R.dimen.icon_plus_height_1);
            __iconPlus.getLayoutParams().width = (int)getResources().getDimension(R.dimen.icon_plus_width_1);
        }
        else
        {
            __iconPlus.setLayoutParams(new LinearLayout.LayoutParams(150, 150));
            __iconPlus.getLayoutParams().height = (int)getResources().getDimension(R.dimen.icon_plus_height_2);
            __iconPlus.getLayoutParams().width = (int)getResources().getDimension(R.dimen.icon_plus_width_2);
        }
        __iconPlus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity mainActivity = ((MainActivity)getActivity());
                // Adding icons happens in a separate fragment that the activity shows.
                mainActivity.callAddHomeIconFragment();
            }
        });
        //Add Button to Layout Row
        __firstRow.addView(__iconPlus);
        //Add FirstRow to Screen Layout
        Screen.addView(__firstRow);


        //ScrollView for Icons
        ScrollView __scrollView = new ScrollView(getActivity());
        // A ScrollView takes one direct child, so the house row and the table are wrapped together
        // in __ContentVertical below.
        __scrollView.setLayoutParams(liLFPFP);

        //Add Home
        LinearLayout __secondRow = new LinearLayout(getActivity());
        __secondRow.setLayoutParams(liP);
        __secondRow.setGravity(Gravity.CENTER_HORIZONTAL);
        //IconHouse
        ImageButton __iconHouse = new ImageButton(getActivity());
        // The house turns green when the activity's "ping" flag is set, and black otherwise.
        if (mainActivity.getBoolean("ping"))
        {
            __iconHouse.setImageResource(R.drawable.icon_house_green);
        }
        else
        {
            __iconHouse.setImageResource(R.drawable.icon_house_black);
        }
        __iconHouse.setScaleType(ImageButton.ScaleType.FIT_CENTER);
        __iconHouse.setBackgroundColor(Color.parseColor("#00000000"));
        // The 550 by 550 size is a placeholder that both branches below overwrite with dimension
        // resources.
        __iconHouse.setLayoutParams(new LinearLayout.LayoutParams(550, 550));
        //ScreenWidth
        if (_screenWidth <= 3f)
        {
            __iconHouse.getLayoutParams().height = (int)getResources().getDimension(R.dimen.icon_house_height_1);
            __iconHouse.getLayoutParams().width = (int)getResources().getDimension(R.dimen.icon_house_width_1);
        }
        else
        {
            __iconHouse.getLayoutParams().height = (int)getResources().getDimension(R.dimen.icon_house_height_2);
            __iconHouse.getLayoutParams().width = (int)getResources().getDimension(R.dimen.icon_house_width_2);
        }

        // Passes the fixed text "?D" to the activity's send method.
        __iconHouse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity)getActivity()).send("?D");
            }
        });
        //Add Button to Layout Row
        __secondRow.addView(__iconHouse);

        //Add LinearLayout (Vertical) to Row (Horizontal) and Screen
        LinearLayout __ContentVertical = new LinearLayout(getActivity());
        __ContentVertical.setOrientation(LinearLayout.VERTICAL);
        __ContentVertical.setLayoutParams(liP);
        //Add Second Row to Content
        __ContentVertical.addView(__secondRow);

        //Add Button and Description
        if (!homeIconsArrayList.isEmpty())
        {
            //Number of Icons
            int _listSize = homeIconsArrayList.size();

            //Add Table
            TableLayout __Table = new TableLayout(getActivity());
            __Table.setLayoutParams(tableLayoutAll);

            //One row per three icons
            TableRow [] __rows = new TableRow[(_listSize + 2) / 3];

            //Create Buttons and Labels
            ImageButton [] __homeIcons = new ImageButton[_listSize];
            TextView [] __iconLabel = new TextView[_listSize];
            LinearLayout [] __iconVerticalLayout = new LinearLayout[_listSize];

            //Create Rows
            for (int i = 0; i < _listSize; i++)
            {
                // Each slot is assigned once for every index that maps to it, so row 0 is created
                // up to three times. Only the last instance is kept and filled by the next loop.
                __rows[i / 3] = new TableRow(getActivity());
                __rows[i / 3].setLayoutParams(tableRowAll);
                __rows[i / 3].setGravity(Gravity.CENTER_HORIZONTAL);
            }

            //Add LinearLayout (Vertical) and Fill
            for (int i = 0; i < _listSize; i++)
            {
                // Final copy of i, so the anonymous listeners can capture it. It is the list
                // index, not the visible position.
                final int __i = i;
                // Entries whose zero flag is set get no button or label, yet they keep their
                // index. Grouping is therefore by list position: with a zeroed entry at index 1,
                // row 0 shows only indices 0 and 2, and a row can end up with no visible icons.
                __iconVerticalLayout[i] = new LinearLayout(getActivity());
                __iconVerticalLayout[i].setOrientation(LinearLayout.VERTICAL);
                __iconVerticalLayout[i].setGravity(Gravity.CENTER_HORIZONTAL);
                //Add Button
                __homeIcons[i] = new ImageButton(getActivity());
                //Add Button Info
                _element = homeIconsArrayList.get(i);
                //Create Button
                if (!_element.zero)
                {
                    //Set Icon and Style
                    __homeIcons[i].setImageResource(_element.res);
                    __homeIcons[i].setScaleType(ImageButton.ScaleType.FIT_CENTER);
                    __homeIcons[i].setBackgroundColor(Color.parseColor("#00000000"));
                    // The bottom padding is zero so the label sits right under the image.
                    __homeIcons[i].setPadding(40, 40, 40, 0);
                    //ScreenWidth
                    if (_screenWidth <= 3f)
                    {
                        // As with the plus button, the 300 by 250 params exist only so the
                        // following lines can set the real size from resources.
                        __homeIcons[i].setLayoutParams(new TableRow.LayoutParams(300, 250));
                        __homeIcons[i].getLayoutParams().height = (int)getResources().getDimension(R.dimen.icons_height_1);
                        __homeIcons[i].getLayoutParams().width = (int)getResources().getDimension(R.dimen.icons_width_1);
                        // Both branches give the column the same params; only the button
                        // dimensions differ.
                        __iconVerticalLayout[i].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                    }
                    else
                    {
                        __homeIcons[i].setLayoutParams(new TableRow.LayoutParams(300, 250));
                        __homeIcons[i].getLayoutParams().height = (int)getResources().getDimension(R.dimen.icons_height_2);
                        __homeIcons[i].getLayoutParams().width = (int)getResources().getDimension(R.dimen.icons_width_2);
                        __iconVerticalLayout[i].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                    }
                    //OnClickListener
                    __homeIcons[i].setOnClickListener(new View.OnClickListener() {
                        // The list index is stored as "actualIcon" before the call, so the value
                        // is in place when the icon menu fragment is requested.
                        public void onClick(View v) {
                            MainActivity mainActivity = ((MainActivity)getActivity());
                            mainActivity.setInt("actualIcon", __i);
                            mainActivity.callIconListMenuFragment();
                        }
                    });

                    //OnLongClickListener
                    __homeIcons[i].setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View v) {

                            //Build Dialog Window
                            MainActivity mainActivity = ((MainActivity)getActivity());
                            // The dialog is built on the activity's context, since the fragment
                            // itself is not a Context.
                            new AlertDialog.Builder(mainActivity)
                                    .setTitle(R.string.Delete_icon)
                                    .setMessage(R.string.Are_You_Sure_Delete_Icon)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // continue with delete
                                            MainActivity mainActivity = ((MainActivity)getActivity());
                                            // Deletes by the index captured when this view was
                                            // built, then asks the activity to refresh the page.
                                            mainActivity.DeleteIconFromHomeArrayListById(__i);
                                            mainActivity.RefreshPage();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Do nothing
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();

                            // The long press is consumed, so no click follows on release.
                            return true;
                        }
                    });
                    //Add icon text
                    //TextView
                    __iconLabel[i] = new TextView(getActivity());
                    // Wrap-content size keeps each label as wide as its text, centered under the
                    // button by the column's gravity.
                    __iconLabel[i].setLayoutParams(liLWPWP);
                    __iconLabel[i].setGravity(Gravity.CENTER);
                    __iconLabel[i].setTextColor(getResources().getColor(R.color.menu_background_light));
                    __iconLabel[i].setTextSize(15f);
                    __iconLabel[i].setText(_element.name);
                    //Add Button and Text to IconLayout
                    __iconVerticalLayout[i].addView(__homeIcons[i]);
                    __iconVerticalLayout[i].addView(__iconLabel[i]);
                    //Add IconLayout to Row
                    __rows[i / 3].addView(__iconVerticalLayout[i]);
                }
            }


            //Add Rows to the Table
            for (int i = 0; i <= (_listSize - 1) / 3; i++)
            {
                // The bound (n - 1) / 3 is the last row index: for 7 icons it is 2, so rows 0 to 2
                // are added, matching the array length of 3.
                __Table.addView(__rows[i]);
            }

            //Add Table to the Content
            __ContentVertical.addView(__Table);
        }
        // The scroll area is added last so it fills the space left below the label, speech row and
        // plus button, and only the house and icons scroll.
        __scrollView.addView(__ContentVertical);
        Screen.addView(__scrollView);
        viewGroup.addView(Screen);
    }
}
