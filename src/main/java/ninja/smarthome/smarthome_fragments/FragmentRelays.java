/*
 * Builds the relay control screen in code inside the inflated fragment_index layout, using relay
 * states, descriptions, speech settings, the alarm flag and the saved scroll offset read from
 * MainActivity. Enabled relays become toggle buttons laid out in rows of two or three inside a
 * scroll view, under a title label and an optional speech row. A click sends the button's stored
 * command string through mainActivity.send. The scroll offset is kept in the static scrollYRelays
 * and in the activity under "scrollYRelays". It is saved on scroll and in onPause, and restored
 * after layout by a posted runnable and a one-shot pre-draw listener.
 */
package ninja.smarthome.smarthome_fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

public class FragmentRelays extends Fragment {

    /**
     * Created in onViewCreated; onPause and onDestroyView dereference it, so they depend on
     * onViewCreated having run first.
     */
    ScrollView scrollViewRelays;
    /**
     * Kept as a field so onDestroyView can remove exactly the listener instance that onViewCreated
     * registered.
     */
    ViewTreeObserver.OnScrollChangedListener scrollChanged;

    /**
     * Static, so every instance shares it; it holds the last non-zero scroll offset and is
     * reloaded from the activity each time the view is built.
     */
    public static int scrollYRelays = 0;

    public static final FragmentRelays newInstance() {
        return new FragmentRelays();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marks this fragment as contributing to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /**
         * Inflate the fragment layout.
         */
        View view = inflater.inflate(R.layout.fragment_index, container, false);

        // onViewCreated casts this root to ViewGroup and adds the generated screen to it, so the
        // fragment_index root must be a ViewGroup.
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /**Get display sizes */
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Fills the metrics in pixels for the default display; only the ratio of width to height
        // is used below.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        final MainActivity mainActivity = ((MainActivity) getActivity());
        // Speech text and the on/off flag are read once here, so the row built below shows the
        // values as of view creation.
        String speechText = mainActivity.getString("speechText");
        boolean speechTurnedOn = mainActivity.getBoolean("speechTurnedOn");

        // An active alarm tints the whole fragment background red.
        if(mainActivity.getBoolean("_alarmActive"))
            view.setBackgroundColor(Color.parseColor("#aa2233"));

        scrollYRelays = mainActivity.getInt("scrollYRelays");

        final LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        final LinearLayout.LayoutParams matchWrapParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final LinearLayout.LayoutParams wrapMatchParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        /**CONTENT
         * MAKE Relays buttons*/
        final ToggleButton[] relayButtons = new ToggleButton[64];

        int numberOfRelayButtonsInRow;
        // Integer division, so the test is true only when width >= height: 1920/1080 = 1 gives 3
        // buttons per row, while 1080/1920 = 0 gives 2.
        if(width/height >= 1)
            numberOfRelayButtonsInRow = 3;
        else
            numberOfRelayButtonsInRow = 2;

        // A relay counts as enabled when its state character is anything other than 'X' and its
        // description is not "-", the same rule that places the buttons below.
        int numberOfEnabledRelayButton = 0;
        for(int i = 0; i < 64; i++)
            if (mainActivity.getRelay(i) != 'X' && !"-".equals(mainActivity.getStringFromArray("relayDescription", i+1)))
                numberOfEnabledRelayButton++;
        // Ceiling division: 7 enabled relays at 3 per row gives 2 rows, plus 1 for the remainder,
        // so 3. Exactly 6 gives 2 rows, and 0 enabled gives 0 rows.
        int numberOfRelaysRows = numberOfEnabledRelayButton / numberOfRelayButtonsInRow; //get number of rows of buttons

        if(numberOfEnabledRelayButton % numberOfRelayButtonsInRow != 0)
            numberOfRelaysRows++;

        // All 64 buttons are created and styled, but only the enabled ones are attached to rows
        // later.
        for(int i = 0; i < 64; i++) {
            relayButtons[i] = new ToggleButton(getActivity());

            /***RELAY BUTTON PROPERTIES***/
            LinearLayout.LayoutParams relayButtonParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            relayButtons[i].setLayoutParams(relayButtonParams);
            // The same label is used for on and off, so toggling never changes the text.
            // Descriptions are 1-based, hence i+1 against the 0-based relay index.
            relayButtons[i].setTextOn(mainActivity.getStringFromArray("relayDescription", i+1));
            relayButtons[i].setTextOff(mainActivity.getStringFromArray("relayDescription", i+1));
            // The content description doubles as the command sent on click; relay index 0 gives
            // "r_INV=1\n?R".
            relayButtons[i].setContentDescription("r_INV=" + (i+1) + "\n?R");
            // Clears any text transformation, such as a theme's all-caps, so the description shows
            // exactly as stored.
            relayButtons[i].setTransformationMethod(null);

            // '0' or 'r' is drawn as off and '1' or 'R' as on; any other state character keeps the
            // default unchecked look.
            if(mainActivity.getRelay(i) == '0' || mainActivity.getRelay(i) == 'r') {
                relayButtons[i].setTextColor(Color.WHITE);
                // MULTIPLY blends the colour into the stock button background instead of replacing
                // it, keeping the button's shape.
                relayButtons[i].getBackground().setColorFilter(getResources().getColor(R.color.menu_background_dark), PorterDuff.Mode.MULTIPLY);
                relayButtons[i].setChecked(false);
            }else if(mainActivity.getRelay(i) == '1' || mainActivity.getRelay(i) == 'R') {
                relayButtons[i].getBackground().setColorFilter(getResources().getColor(R.color.menu_background_light), PorterDuff.Mode.MULTIPLY);
                relayButtons[i].setChecked(true);
            }

            // Effectively final copy of the loop index for the anonymous listener.
            final int _i = i;
            relayButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message comes from the content description, not from the checked state,
                    // so each tap sends the same string whichever way the button toggled.
                    String _message = relayButtons[_i].getContentDescription().toString();
                    // The activity is fetched again at click time instead of using the one
                    // captured when the view was built.
                    MainActivity mainActivity = ((MainActivity) getActivity());
                    mainActivity.send(_message);
                }
            });
        }

       /** Relays screen layout */
        ViewGroup viewGroup = (ViewGroup) view;
        // Vertical container holding, top to bottom, the label, the optional speech row, and then
        // either the scroll view or the no-relays message.
        final LinearLayout screen = new LinearLayout(getActivity());
        LinearLayout.LayoutParams screenParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        screen.setLayoutParams(screenParams);
        screen.setOrientation(LinearLayout.VERTICAL);

        scrollViewRelays = new ScrollView(getActivity());

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        scrollViewRelays.setLayoutParams(layoutParams);

        LinearLayout linearLayoutRelays = new LinearLayout(getActivity());
        LinearLayout.LayoutParams relayParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
               );
        linearLayoutRelays.setLayoutParams(relayParams);
        linearLayoutRelays.setOrientation(LinearLayout.VERTICAL);

        /***LAYOUTS  for ROW of relays button*****/
        final LinearLayout linearLayoutRelaysRow[] = new LinearLayout[numberOfRelaysRows];
        // One LayoutParams object is shared by every row.
        LinearLayout.LayoutParams paramsRelaysRow = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        for(int i = 0; i < numberOfRelaysRows; i++){
            linearLayoutRelaysRow[i] = new LinearLayout(getActivity());
            linearLayoutRelaysRow[i].setLayoutParams(paramsRelaysRow);
            linearLayoutRelaysRow[i].setOrientation(LinearLayout.HORIZONTAL);
        }

        /***Add Relay buttons to ROW layouts **/
        if(numberOfEnabledRelayButton != 0) {
            // The counter runs only over relays that pass the same test used to size the rows.
            // This keeps the row index below numberOfRelaysRows as long as both loops see the same
            // relay data.
            int buttonCounter = 0;
            for(int i = 0; i < 64; i++) {
                if(mainActivity.getRelay(i) != 'X' && !"-".equals(mainActivity.getStringFromArray("relayDescription", i+1))) {
                    // The row is counter divided by buttons per row: with 3 per row, the fifth
                    // enabled relay (counter 4) goes to row 1.
                    linearLayoutRelaysRow[buttonCounter/numberOfRelayButtonsInRow].addView(relayButtons[i]);
                    buttonCounter++;
                }
            }
        }
        for(int i = 0; i < numberOfRelaysRows; i++){
            linearLayoutRelays.addView(linearLayoutRelaysRow[i]);
        }

        /**ADD content to SCROLL */
        scrollViewRelays.addView(linearLayoutRelays);

        // Posting defers the scroll until after the view is attached and laid out, when scrollTo
        // has content to move; the offset is read from the activity again at that point.
        scrollViewRelays.post(new Runnable() {
            @Override
            public void run() {
                scrollYRelays = mainActivity.getInt("scrollYRelays");
                scrollViewRelays.scrollTo(0, scrollYRelays);
            }
        });

        scrollViewRelays.getViewTreeObserver().addOnScrollChangedListener(
                scrollChanged = new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // Zero offsets are skipped, so a reset to the top during re-layout does
                        // not erase the saved value. Scrolling back to the very top therefore
                        // leaves the previous non-zero offset stored.
                        if (scrollViewRelays.getScrollY() != 0) {
                            scrollYRelays = scrollViewRelays.getScrollY();
                            mainActivity.setInt("scrollYRelays", scrollYRelays);
                        }
                    }
                }
        );


        /** **CONTENT SCROLL END**/
        final TextView relaysLabel = new TextView(getActivity());
        relaysLabel.setLayoutParams(labelParams);
        relaysLabel.setGravity(Gravity.CENTER);
        relaysLabel.setBackgroundColor(Color.parseColor("#191919"));
        relaysLabel.setPadding(0, 10, 0, 10);
        relaysLabel.setTextSize(20);
        relaysLabel.setText(R.string.Relays);
        relaysLabel.setTextSize(20);

        /**   ADD ELEMENTS to the screen  */
        screen.addView(relaysLabel);

        /** IS SPEECH RECOGNITION layout */
        if(speechTurnedOn) {
            // Speech row: microphone icon on the left, recognised text filling the rest.
            final LinearLayout _speechRow = new LinearLayout(getActivity());
            _speechRow.setBackgroundColor(getResources().getColor(R.color.menu_background_mid));
            _speechRow.setLayoutParams(matchWrapParams);

            final TextView _Speech = new TextView(getActivity());
            _Speech.setLayoutParams(matchWrapParams);
            // Fixed ids let these two views be found with findViewById under R.id.speechText and
            // R.id.speechMic.
            _Speech.setId(R.id.speechText);

            _Speech.setText(speechText);
            _Speech.setTextSize(20);
            _Speech.setBackgroundColor(getResources().getColor(R.color.menu_background_mid));

            //Microphone
            final ImageView _Microphone = new ImageView(getActivity());
            _Microphone.setLayoutParams(wrapMatchParams);

            // The "speeching" flag selects the highlighted microphone background.
            if (mainActivity.getBoolean("speeching"))
                _Microphone.setBackgroundColor(getResources().getColor(R.color.menu_background_light));
            else
                _Microphone.setBackgroundColor(getResources().getColor(R.color.menu_background_mid));

            _Microphone.setImageResource(R.drawable.ic_mic_none_white_40dp);
            _Microphone.setId(R.id.speechMic);
            _Microphone.setPadding(10, 10, 10, 10);
            // Overwrites the MATCH_PARENT height in the wrapMatchParams object itself with 150
            // pixels; that object is used only by this image.
            _Microphone.getLayoutParams().height = 150;

            // Tapping the microphone only sets the "micButton" flag in the activity.
            _Microphone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).setBoolean("micButton", true);
                }
            });

            _speechRow.addView(_Microphone);
            _speechRow.addView(_Speech);
            screen.addView(_speechRow);
        }

        final TextView noRelays = new TextView(getActivity());
        LinearLayout.LayoutParams noRelaysParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        // With no enabled relays, the message replaces the scroll view. The scroll view is still
        // built and its listener registered, so onPause and onDestroyView can use it.
        if(numberOfEnabledRelayButton == 0) {
            noRelays.setLayoutParams(noRelaysParams);
            noRelays.setGravity(Gravity.CENTER);
            noRelays.setBackgroundColor(Color.parseColor("#222222"));
            noRelays.setPadding(0, 10, 0, 10);
            noRelays.setTextSize(20);
            noRelays.setText(R.string.Sorry_relays);
            noRelays.setTextSize(20);

            /**   ADD ELEMENTS to the screen if there is no relays  */
            screen.addView(noRelays);
        }else{
            screen.addView(scrollViewRelays);
        }

        // The listener removes itself first so it fires once. Returning false cancels that draw
        // pass, so the first frame is drawn again at the restored offset.
        screen.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                screen.getViewTreeObserver().removeOnPreDrawListener(this);
                scrollViewRelays.scrollTo(0, scrollYRelays);
                return false;
            }
        });

        // Attaching the finished screen last means it goes into the hierarchy only once it is
        // fully built.
        viewGroup.addView(screen);
        Log.d("log:", "after addView");

    }

    @Override
    public void onPause(){
        Log.d("log:", "onPause ");
        super.onPause();
        MainActivity mainActivity = (MainActivity)getActivity();
        // Same non-zero rule as the scroll listener, so a view sitting at the top does not
        // overwrite the stored offset.
        if(scrollViewRelays.getScrollY() != 0) {
            scrollYRelays = scrollViewRelays.getScrollY();
            mainActivity.setInt("scrollYRelays", scrollYRelays);
        }

    }

    @Override
    public void onDestroyView(){
        // The listener sits in the window's observer, which outlives this view.
        scrollViewRelays.getViewTreeObserver().removeOnScrollChangedListener(scrollChanged);
        super.onDestroyView();
    }

    @Override
    public void onResume(){
        Log.d("log:", "onResume");
        super.onResume();
        Log.d("Log:", "Resume:" + String.valueOf(scrollYRelays));

    }

}
