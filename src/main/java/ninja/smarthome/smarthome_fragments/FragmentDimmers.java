/*
 * Builds a dimmer control screen entirely in code from state held by MainActivity, with one row
 * per permitted fet holding a toggle button and a 0–255 seek bar. Each fet's state is read as
 * characters from getFet, and positions 1 to 3 are taken as the hundreds, tens and units digits of
 * its level. Button clicks and seek bar moves send text commands through mainActivity.send.
 * Dragging a seek bar sets disableRefresh and stops the activity timer until release. The scroll
 * position is saved in onPause into a static field and restored after layout in onViewCreated, so
 * it carries over to a new instance of the fragment.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

public class FragmentDimmers extends Fragment {
    /**
     * Created unconditionally in onViewCreated, even when no fet is shown, so onPause can read its
     * scroll offset once the view exists.
     */
    ScrollView scrollViewFets;
    /**
     * Static, so one value is shared by every instance and survives the fragment being destroyed
     * and recreated; it starts at the top of the list.
     */
    public static int scrollYFets = 0;

    public static final FragmentDimmers newInstance() {
        return new FragmentDimmers();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the fragment as a contributor to the activity's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated layout is only a container; onViewCreated casts it to ViewGroup and appends
        // the whole generated screen to it.
        View view = inflater.inflate(R.layout.fragment_index, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        final MainActivity mainActivity = (MainActivity) getActivity();
        final String speechText = mainActivity.getString("speechText");
        final boolean speechTurnedOn = mainActivity.getBoolean("speechTurnedOn");
        // An active alarm tints the whole fragment background red before any child views are
        // added.
        if (mainActivity.getBoolean("_alarmActive")) {
            view.setBackgroundColor(Color.parseColor("#aa2233"));
        }

        // Gates the Log.d calls made from the seek bar listener.
        final boolean __debugable = mainActivity.getBoolean("__debugable");
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams matchWrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams wrapMatchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // fetSeekBar and fets are indexed by fet number from 0, while the commands and
        // descriptions use fet number plus 1.
        final SeekBar fetSeekBar[] = new SeekBar[MainActivity.__FetQuantity];
        int fets[] = new int[MainActivity.__FetQuantity];
        for (int i=0; i<MainActivity.__FetQuantity; i++) {
            // An 'X' in position 3 leaves the level at 0; otherwise positions 1 to 3 must be
            // digits, or parseInt throws. Example: digits '1','2','8' give 8 + 2*10 + 1*100 = 128.
            if (mainActivity.getFet(i,3)!='X') {
                fets[i] = Integer.parseInt(String.valueOf(mainActivity.getFet(i,3)));
                fets[i] += Integer.parseInt(String.valueOf(mainActivity.getFet(i,2)))*10;
                fets[i] += Integer.parseInt(String.valueOf(mainActivity.getFet(i,1)))*100;
            }
        }

        ToggleButton[] fetButtons = new ToggleButton[MainActivity.__FetQuantity];
        final int numberOfFetButtonsInRow;
        // Integer division, so this is 1 or more only when the display is at least as wide as it
        // is tall. Example: 1920/1080 = 1 gives 3, and 1080/1920 = 0 gives 2.
        if (width/height >= 1) {
            numberOfFetButtonsInRow = 3;
        } else {
            numberOfFetButtonsInRow = 2;
        }

        int numberOfEnabledFetButton = 0;
        for(int i=0;i<MainActivity.__FetQuantity;i++) {
            // A fet counts as disabled only when both position 0 and position 1 are 'X'. This same
            // test is repeated when rows are filled further down, so the two loops agree on which
            // fets count.
            if (mainActivity.getFet(i,0)=='X' && mainActivity.getFet(i,1)=='X') {
                // disabled fet button
            } else {
                // enabled fet button
                numberOfEnabledFetButton++;
            }
        }
        // Each placed fet takes its own row, whatever the number of buttons per row.
        int numberOfFetRows = numberOfEnabledFetButton;

        for (int i = 0; i < MainActivity.__FetQuantity; i++) {
            // Buttons and seek bars are built for every fet, disabled ones included, but only some
            // are later added to a row.
            fetButtons[i] = new ToggleButton(getActivity());
            // Width 0 with weight 1, so the button and the seek bar split the row evenly.
            LinearLayout.LayoutParams fetButtonParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            fetButtons[i].setLayoutParams(fetButtonParams);
            fetButtons[i].setTextOn(mainActivity.getStringFromArray("fetDescription", i + 1));
            fetButtons[i].setTextOff(mainActivity.getStringFromArray("fetDescription", i + 1));
            fetButtons[i].setTransformationMethod(null); // to use capital letter

            // The button shows as off when the level digits are all '0' or position 1 is 'X', and
            // as on for any other level.
            if ((mainActivity.getFet(i, 1)=='0' && mainActivity.getFet(i, 2)=='0' && mainActivity.getFet(i, 3)=='0') || mainActivity.getFet(i, 1)=='X') {
                fetButtons[i].setTextColor(Color.WHITE);
                fetButtons[i].getBackground().setColorFilter(getResources().getColor(R.color.menu_background_dark), PorterDuff.Mode.MULTIPLY);
                fetButtons[i].setChecked(false);
            } else {
                fetButtons[i].getBackground().setColorFilter(getResources().getColor(R.color.menu_background_light), PorterDuff.Mode.MULTIPLY);
                fetButtons[i].setChecked(true);
            }

            // The content description holds the command to send on the next click, so an on button
            // carries the off command and the reverse. It is set only here, so it reflects the
            // state at build time.
            if (fetButtons[i].isChecked()) {
                fetButtons[i].setContentDescription("f_OFF=" + (i+1) + "\n?F");
            } else {
                fetButtons[i].setContentDescription("f_ON=" + (i+1) + "\n?F");
            }

            final int fetIndex = i;
            fetButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message is read from the button at click time, and the activity is
                    // fetched again inside the listener instead of using the captured one.
                    final String _message = fetButtons[fetIndex].getContentDescription().toString();
                    final MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.send(_message);
                }
            });

            fetSeekBar[i] = new SeekBar(getActivity());
            // The range 0–255 matches the largest level that the three digits at positions 1 to 3
            // are expected to hold.
            fetSeekBar[i].setMax(255);
            // Progress is set before the change listener is attached, so the starting level is not
            // sent back as a command.
            fetSeekBar[i].setProgress(fets[i]);
            fetSeekBar[i].setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            seekBarParams.gravity = Gravity.CENTER_VERTICAL;

            fetSeekBar[i].setLayoutParams(seekBarParams);
            fetSeekBar[i].getProgressDrawable().setColorFilter(getResources().getColor(R.color.menu_background_light), PorterDuff.Mode.MULTIPLY);

            fetSeekBar[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Sends on every progress change, not only on release, so a drag produces a
                    // stream of fet commands with the current value.
                    mainActivity.send("fet*" + String.valueOf(fetIndex+1) + "=" + String.valueOf(progress));
                    if (__debugable) Log.d("SeekBar", "onProgressChanged fet*" + String.valueOf(fetIndex + 1) + "=" + String.valueOf(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // While a thumb is being dragged, the activity's disableRefresh flag is set
                    // and its timer is stopped.
                    mainActivity.setBoolean("disableRefresh", true);
                    mainActivity.StopTimer();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // On release, the flag is cleared and the timer is restarted before the
                    // follow-up command is sent.
                    mainActivity.setBoolean("disableRefresh", false);
                    mainActivity.StartTimer();
                    mainActivity.send("!\n?F");
                }
            });
        }

        ViewGroup viewGroup = (ViewGroup) view;
        LinearLayout screen = new LinearLayout(getActivity());
        LinearLayout.LayoutParams screenParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        screen.setLayoutParams(screenParams);
        screen.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams fetButtonParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        // One vertical container is created per enabled fet.
        final LinearLayout fetContainer[] = new LinearLayout[numberOfEnabledFetButton];
        for(int j=0; j<numberOfEnabledFetButton; j++) {
            fetContainer[j] = new LinearLayout(getActivity());
            fetContainer[j].setLayoutParams(fetButtonParams);
            fetContainer[j].setOrientation(LinearLayout.VERTICAL);
        }

        scrollViewFets = new ScrollView(getActivity());
        scrollViewFets.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout linearLayoutFets = new LinearLayout(getActivity());
        LinearLayout.LayoutParams FetsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayoutFets.setLayoutParams(FetsParams);
        linearLayoutFets.setOrientation(LinearLayout.VERTICAL);

        // One horizontal row is created per enabled fet. Rows are filled by buttonCounter, so they
        // stay in fet order with gaps closed.
        final LinearLayout[] linearLayoutFetRow = new LinearLayout[numberOfFetRows];
        final LinearLayout.LayoutParams paramsFetsRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        for (int j = 0; j < numberOfFetRows; j++) {
            linearLayoutFetRow[j] = new LinearLayout(getActivity());
            linearLayoutFetRow[j].setLayoutParams(paramsFetsRow);
            linearLayoutFetRow[j].setOrientation(LinearLayout.HORIZONTAL);
        }

        if (numberOfEnabledFetButton != 0) {
            int buttonCounter = 0;
            for(int j=0;j<MainActivity.__FetQuantity;j++) {
                if (mainActivity.getFet(j,0)=='X' && mainActivity.getFet(j,1)=='X') {
                    // disabled fet button
                } else {
                    // enabled fet button
                    if (!"-".equals(mainActivity.getStringFromArray("fetDescription", j+1))) {
                        linearLayoutFetRow[buttonCounter].addView(fetButtons[j]);
                        linearLayoutFetRow[buttonCounter].addView(fetSeekBar[j]);
                        buttonCounter++;
                    }
                }
            }
        }

        // Every row is added in index order, whether or not it received a button and seek bar.
        for (int j = 0; j < numberOfFetRows; j++) {
            linearLayoutFets.addView(linearLayoutFetRow[j]);

        }
        scrollViewFets.addView(linearLayoutFets);

        // Posting the scroll waits until the scroll view has been laid out. A scrollTo made before
        // the content has a height would have nothing to scroll into.
        scrollViewFets.post(new Runnable() {
            @Override
            public void run() {
                scrollViewFets.scrollTo(0, scrollYFets);
            }
        });

        // Label
        TextView fetLabel = new TextView(getActivity());
        fetLabel.setLayoutParams(labelParams);
        fetLabel.setGravity(Gravity.CENTER);
        fetLabel.setBackgroundColor(Color.parseColor("#191919"));
        fetLabel.setPadding(0, 10, 0, 10);
        fetLabel.setTextSize(20);
        fetLabel.setText("Dimmers");
        fetLabel.setTextSize(20);
        screen.addView(fetLabel);

        // The speech row appears only when speechTurnedOn is set. Its text and the microphone
        // highlight come from the activity state read when the view is built.
        if (speechTurnedOn) {
            LinearLayout _speechRow = new LinearLayout(getActivity());
            _speechRow.setBackgroundColor(getResources().getColor(R.color.menu_background_mid));
            _speechRow.setLayoutParams(matchWrapParams);

            TextView _Speech = new TextView(getActivity());
            _Speech.setLayoutParams(matchWrapParams);
            _Speech.setId(R.id.speechText);
            _Speech.setText(speechText);
            _Speech.setTextSize(20);
            _Speech.setBackgroundColor(getResources().getColor(R.color.menu_background_mid));

            ImageView _Microphone = new ImageView(getActivity());
            _Microphone.setLayoutParams(wrapMatchParams);
            if (mainActivity.getBoolean("speeching")) {
                _Microphone.setBackgroundColor(getResources().getColor(R.color.menu_background_light));
            } else {
                _Microphone.setBackgroundColor(getResources().getColor(R.color.menu_background_mid));
            }
            _Microphone.setImageResource(R.drawable.ic_mic_none_white_40dp);
            _Microphone.setId(R.id.speechMic);
            _Microphone.setPadding(10, 10, 10, 10);
            // This changes the height on wrapMatchParams itself, the params object just attached
            // to the microphone, fixing it at 150 pixels.
            _Microphone.getLayoutParams().height = 150;

            _Microphone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    // The click only sets the activity's micButton flag and does nothing else
                    // here.
                    mainActivity.setBoolean("micButton", true);
                }
            });

            _speechRow.addView(_Microphone);
            _speechRow.addView(_Speech);
            screen.addView(_speechRow);
        }

        TextView noRelays = new TextView(getActivity());
        LinearLayout.LayoutParams noRelaysParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
        );
        // With no enabled fet, a message fills the screen in place of the scroll view, although
        // the scroll view was still built.
        if (numberOfEnabledFetButton==0) {
            noRelays.setLayoutParams(noRelaysParams);
            noRelays.setGravity(Gravity.CENTER);
            noRelays.setBackgroundColor(Color.parseColor("#222222"));
            noRelays.setPadding(0, 10, 0, 10);
            noRelays.setTextSize(20);
            noRelays.setText("Sorry!\nYou don't have permission\n to any dimmer!");
            noRelays.setTextSize(20);
            screen.addView(noRelays);
        } else {
            screen.addView(scrollViewFets);
        }
        viewGroup.addView(screen);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the offset into the static field so the next onViewCreated, in this or a new
        // instance, can restore it.
        scrollYFets = scrollViewFets.getScrollY();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
