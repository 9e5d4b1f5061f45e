/*
 * Builds a scrollable screen of threshold controls for every plain relay and PCA output bound to
 * the sensor currently selected in MainActivity. onCreateView counts the matching outputs first,
 * sizes parallel widget arrays to that count, then fills one row per output in two passes: plain
 * relays (indices 0..63) first, then PCA outputs (0..255). In each row, a toggle sends an invert
 * command, two pickers edit a midpoint and a hysteresis that are turned into ON and OFF
 * thresholds, and an Apply button sends those thresholds in tenths. All commands go out through
 * MainActivity.send, and the activity's shared boolean flags record whether this screen is
 * showing.
 */
package ninja.smarthome.smarthome_fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Only the selected sensor id and the scroll view are kept per instance. Every row widget lives in
 * local arrays that the anonymous listeners capture, so a rebuilt view gets fresh arrays and
 * listeners.
 */
public class FragmentControlledRelays extends Fragment {

    /**
     * Kept so the Exit listener can name this fragment, since inside that anonymous class this
     * refers to the listener rather than the fragment.
     */
    FragmentControlledRelays frag=this;
    /**
     * Held in a field so the Runnable posted at the end of onCreateView can reach it after layout.
     */
    ScrollView scrollView;
    /**
     * Read again from MainActivity on every onCreateView. Ids up to 100 get temperature labels and
     * the thermo reading in the header; larger ids get humidity labels and the humidity reading at
     * id minus 100.
     */
    int actualSensor;
    /**
     * Vertical offset applied to the scroll view after each build; being static, one value is
     * shared by every instance of this fragment.
     */
    public static int scrollY = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets this fragment take part in the activity's options menu.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final MainActivity mainActivity = ((MainActivity) this.getActivity());
        // These flags are set before any view is built so the activity can tell which screen is
        // up; the Exit button clears the first one again.
        mainActivity.setBoolean("fragmentControledRelaysActive", true);
        mainActivity.setBoolean("fragmentIconListMenuActive", false);
        // Every relay and PCA activator entry is compared against this id to decide which rows
        // appear.
        actualSensor = mainActivity.getInt("actualSensor");
        final View view = inflater.inflate(R.layout.fragment_index, container, false);
        ViewGroup rootView = (ViewGroup) view;
        // While the activity reports an active alarm, the whole screen gets a red background.
        if(mainActivity.getBoolean("_alarmActive")) {
            view.setBackgroundColor(Color.parseColor("#aa2233"));
        }

        final LinearLayout screen = new LinearLayout(getActivity());

        // A single instance is shared by many views below, so each of them gets the same 15-pixel
        // bottom margin.
        LinearLayout.LayoutParams matchWrapLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        matchWrapLayout.setMargins(0, 0, 0, 15);

        LinearLayout.LayoutParams wrapWrapLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams matchMatchLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // Zero width with a weight makes siblings in a horizontal row split the width by weight;
        // for example, the details column (weight 3) beside the Apply button (weight 1) takes
        // three quarters of the row.
        LinearLayout.LayoutParams text1Params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout.LayoutParams text2Params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2);
        LinearLayout.LayoutParams text3Params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3);
        LinearLayout.LayoutParams okButtonLayoutTime = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        // Both pickers share a fixed 250-pixel height and weight 2, so they line up with the
        // weight-2 label in the first detail row.
        LinearLayout.LayoutParams pickerParams = new LinearLayout.LayoutParams(0, 250, 2);


        scrollView = new ScrollView(getActivity());
        scrollView.setLayoutParams(matchMatchLayout);
        final LinearLayout submenuLayout = new LinearLayout(getActivity());
        submenuLayout.setLayoutParams(matchMatchLayout);
        submenuLayout.setOrientation(LinearLayout.VERTICAL);

        boolean _heat;

        int _pos = 0;

        int _relayCount = 0;

        // Counting pass that sizes the arrays. The build passes below use the same activator test,
        // so _pos never runs past the arrays. With no match, the arrays are empty, and only the
        // header and the Exit button appear.
        for(int _i = 0; _i < 64; _i++) {
            if(mainActivity.getIntFromArray("relay_thermoActivator", _i) == actualSensor){
                _relayCount++;
            }
        }
        for(int _i = 0; _i < 256; _i++) {
            if(mainActivity.getIntFromArray("PCA_thermoActivator", _i) == actualSensor){
                _relayCount++;
            }
        }

        final int _relayQuantity = _relayCount;

        // Parallel arrays indexed by row position, not by relay or PCA index. Each listener reads
        // entry rowPos, so all widgets of one row share the same slot.
        final LinearLayout[] relayRow = new LinearLayout[_relayQuantity];
        final LinearLayout[] relayDetails = new LinearLayout[_relayQuantity];
        final LinearLayout[] relayDetailsRow1 = new LinearLayout[_relayQuantity];
        final LinearLayout[] relayDetailsRow2 = new LinearLayout[_relayQuantity];
        final ToggleButton [] relayButtons = new ToggleButton [_relayQuantity];
        final Button[] buttons = new Button[_relayQuantity];

        final TextView[] views = new TextView[_relayQuantity];
        final TextView[] histeresisText = new TextView[_relayQuantity];
        final TextView[] celsius1Text = new TextView[_relayQuantity];
        final TextView[] onEdit = new TextView[_relayQuantity];
        final TextView[] offEdit = new TextView[_relayQuantity];
        final TextView[] onText = new TextView[_relayQuantity];
        final TextView[] offText = new TextView[_relayQuantity];
        final TextView[] celsiusText = new TextView[_relayQuantity];

        final NumberPicker [] tempPicker = new NumberPicker[_relayQuantity];
        final NumberPicker [] histeresisPicker = new NumberPicker[_relayQuantity];

        // Current midpoint and hysteresis per row, in sensor units. Both pickers of a row write
        // them, and each picker listener reads the other's value to rebuild the threshold texts.
        final float [] _temp = new float[_relayQuantity];
        final float [] _histeresis = new float[_relayQuantity];

        for(int _i = 0; _i < 64; _i++) {

            // Computed for every index, even ones that get no row. A row counts as heat when its
            // ON threshold lies below its OFF threshold; equal thresholds fall into the other
            // branch.
            _heat = false;

            if(mainActivity.getFloatFromArray("relay_min_temp_ON", _i) < mainActivity.getFloatFromArray("relay_max_temp_OFF", _i)) {
                _heat = true;
            }

            // Only relays whose activator equals the selected sensor get a row; each match
            // consumes the next slot _pos.
            if(mainActivity.getIntFromArray("relay_thermoActivator", _i) == actualSensor){

                relayRow[_pos] = new LinearLayout(getActivity());
                relayRow[_pos].setBackgroundColor(this.getResources().getColor(R.color.menu_background_dark));

                relayDetails[_pos] = new LinearLayout(getActivity());
                relayDetailsRow1[_pos] = new LinearLayout(getActivity());
                relayDetailsRow2[_pos] = new LinearLayout(getActivity());
                relayButtons[_pos] = new ToggleButton (getActivity());
                buttons[_pos] = new Button(getActivity());

                views[_pos] = new TextView(getActivity());
                histeresisText[_pos] = new TextView(getActivity());
                celsius1Text[_pos] = new TextView(getActivity());
                onEdit[_pos] = new TextView(getActivity());
                offEdit[_pos] = new TextView(getActivity());
                onText[_pos] = new TextView(getActivity());
                offText[_pos] = new TextView(getActivity());
                celsiusText[_pos] = new TextView(getActivity());

                // Thermo sensor ids (1..100) get temperature units; humidity ids (101..110) get humidity units.
                if(actualSensor <= 100) {
                    views[_pos].setText(R.string.Temp);
                    histeresisText[_pos].setText("C° ±");
                    celsius1Text[_pos].setText("C°");
                    onText[_pos].setText(R.string.ON);
                    offText[_pos].setText(R.string.Celsius_OFF);
                    celsiusText[_pos].setText("C°");
                }
                else {
                    views[_pos].setText(R.string.Hum);
                    histeresisText[_pos].setText("% ±");
                    celsius1Text[_pos].setText("%");
                    onText[_pos].setText(R.string.ON);
                    offText[_pos].setText(R.string.Percent_OFF);
                    celsiusText[_pos].setText("%");
                }

                views[_pos].setLayoutParams(text2Params);
                histeresisText[_pos].setLayoutParams(text1Params);
                celsius1Text[_pos].setLayoutParams(text1Params);
                onText[_pos].setLayoutParams(text1Params);
                offText[_pos].setLayoutParams(text2Params);
                celsiusText[_pos].setLayoutParams(text1Params);

                relayButtons[_pos].setLayoutParams(matchWrapLayout);
                // The same text shows whether checked or not. The description array is read at _i
                // + 1, so relay index 0 uses description entry 1.
                relayButtons[_pos].setTextOn(mainActivity.getStringFromArray("relayDescription", _i + 1));
                relayButtons[_pos].setTextOff(mainActivity.getStringFromArray("relayDescription", _i + 1));
                // The command a click sends is stored in the content description: invert relay _i
                // + 1, followed by six query lines. For example, _i = 4 starts the message with
                // "r_INV=5".
                relayButtons[_pos].setContentDescription("r_INV=" + String.valueOf(_i + 1) + "\n?C\n?R\n?F\n?T\n?H\n?P");
                // Removes the default all-caps transformation so descriptions show as stored.
                relayButtons[_pos].setTransformationMethod(null);

                // State '0' or 'r' gets the dark, unchecked look, and '1' or 'R' the light,
                // checked look. Any other state character matches neither branch and keeps the
                // default button look.
                if(mainActivity.getRelay(_i) == '0' || mainActivity.getRelay(_i) == 'r') {
                    relayButtons[_pos].setTextColor(Color.WHITE);
                    relayButtons[_pos].getBackground().setColorFilter(this.getResources().getColor(R.color.menu_background_dark), PorterDuff.Mode.MULTIPLY);
                    relayButtons[_pos].setChecked(false);
                }

                else if(mainActivity.getRelay(_i) == '1' || mainActivity.getRelay(_i) == 'R') {
                    relayButtons[_pos].getBackground().setColorFilter(this.getResources().getColor(R.color.menu_background_light), PorterDuff.Mode.MULTIPLY);
                    relayButtons[_pos].setChecked(true);
                }

                // Fixed copy of this row's slot for the listeners, because _pos keeps advancing
                // after the listeners are created.
                final int rowPos = _pos;

                relayButtons[_pos].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View ownerView) {

                        // The command is read back from the content description set above instead
                        // of being rebuilt here.
                        final String _message = relayButtons[rowPos].getContentDescription().toString();
                        final MainActivity mainActivity = ((MainActivity) getActivity());
                        mainActivity.send(_message);
                    }
                });


                // Midpoint and half-gap of the stored thresholds. Example: ON 20.0, OFF 21.4 gives
                // _temp 20.7; the gap 1.4 × 5 = 7 rounds to 7, and 7 / 10 = 0.7, so 20.7 ± 0.7
                // reproduces both thresholds. The branches only swap the subtraction order, so the
                // hysteresis comes out non-negative either way.
                _temp[_pos] = (mainActivity.getFloatFromArray("relay_min_temp_ON", _i) + mainActivity.getFloatFromArray("relay_max_temp_OFF", _i)) / 2;
                if(_heat) {
                    _histeresis[_pos] = (float)Math.round((mainActivity.getFloatFromArray("relay_max_temp_OFF", _i) - mainActivity.getFloatFromArray("relay_min_temp_ON", _i)) * 5) / 10;
                }
                else {
                    _histeresis[_pos] = (float)Math.round((mainActivity.getFloatFromArray("relay_min_temp_ON", _i) - mainActivity.getFloatFromArray("relay_max_temp_OFF", _i)) * 5) / 10;
                }

                // The picker holds tenths from 1 to 1000, that is 0.1 to 100.0, and PickerFormater
                // shows them as decimals. The int cast truncates, so 20.7 becomes 207.
                tempPicker[_pos] = new NumberPicker(getActivity());
                tempPicker[_pos].setFormatter(new PickerFormater());
                // Keeps the picker's inner text field from taking focus and raising a keyboard, so
                // values change only by scrolling.
                tempPicker[_pos].setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                tempPicker[_pos].setMinValue(1);
                tempPicker[_pos].setMaxValue(1000);
                tempPicker[_pos].setValue((int) (_temp[_pos] * 10));
                tempPicker[_pos].setLayoutParams(pickerParams);
                tempPicker[_pos].setScaleX(1.5f);
                tempPicker[_pos].setScaleY(1.5f);
                tempPicker[_pos].setGravity(Gravity.LEFT);

                // Fixed copy of the row's mode for the listeners, since _heat is reassigned on
                // every loop iteration.
                final boolean final_heat = _heat;

                // On any change, the Apply button turns light to show unsent edits, and both
                // threshold texts are rewritten from the new midpoint and the row's current
                // hysteresis.
                tempPicker[_pos].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(final NumberPicker numberPicker, final int oldVal, final int newVal) {

                        buttons[rowPos].getBackground().setColorFilter(getResources().getColor(R.color.menu_background_light), PorterDuff.Mode.MULTIPLY);
                        // Adds 0.05 before dividing, so 207 becomes 20.705. With a hysteresis of
                        // 0.7 in heat mode, the ON text becomes "20.0" and the OFF text "21.4".
                        _temp[rowPos] = (float) (numberPicker.getValue() + 0.05) / 10;

                        if(final_heat) {
                            // In heat mode, ON sits below the midpoint and OFF above it; otherwise
                            // the two swap. Locale.ENGLISH keeps a '.' separator so Apply's
                            // Float.parseFloat can read the text back.
                            onEdit[rowPos].setText(String.format(Locale.ENGLISH, "%.1f", _temp[rowPos] - _histeresis[rowPos]));
                            offEdit[rowPos].setText(String.format(Locale.ENGLISH, "%.1f", _temp[rowPos] + _histeresis[rowPos]));
                        }
                        else {
                            offEdit[rowPos].setText(String.format(Locale.ENGLISH, "%.1f", _temp[rowPos] - _histeresis[rowPos]));
                            onEdit[rowPos].setText(String.format(Locale.ENGLISH, "%.1f", _temp[rowPos] + _histeresis[rowPos]));
                        }

                    }
                });

                // Calls NumberPicker's non-public changeValueByOne(true) through reflection. The
                // listener is already attached and every widget it touches already exists, so any
                // change this triggers is handled. Any of the four exceptions is only printed, and
                // the row is still built.
                try {
                    Method method = tempPicker[_pos].getClass().getDeclaredMethod("changeValueByOne", boolean.class);
                    method.setAccessible(true);
                    method.invoke(tempPicker[_pos], true);
                } catch (final NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (final IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (final IllegalAccessException e) {
                    e.printStackTrace();
                } catch (final InvocationTargetException e) {
                    e.printStackTrace();
                }

                // Hysteresis picker: tenths from 1 to 300, that is 0.1 to 30.0, with the same
                // formatter but without the 1.5 scaling used on the midpoint picker.
                histeresisPicker[_pos] = new NumberPicker(getActivity());
                histeresisPicker[_pos].setFormatter(new PickerFormater());
                histeresisPicker[_pos].setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                histeresisPicker[_pos].setMinValue(1);
                histeresisPicker[_pos].setMaxValue(300);
                // Example: a hysteresis of 0.7 is shown as picker value 7.
                histeresisPicker[_pos].setValue((int)(_histeresis[_pos] * 10));
                histeresisPicker[_pos].setLayoutParams(pickerParams);

                // Mirrors the midpoint listener, but stores the hysteresis, so 7 becomes 0.705. It
                // rebuilds the texts from it and the row's current midpoint.
                histeresisPicker[_pos].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(final NumberPicker numberPicker, final int oldVal, final int newVal) {

                        buttons[rowPos].getBackground().setColorFilter(getResources().getColor(R.color.menu_background_light), PorterDuff.Mode.MULTIPLY);
                        _histeresis[rowPos] = (float) (numberPicker.getValue() + 0.05) / 10;

                        // The non-heat branch writes ON as midpoint plus hysteresis, matching the
                        // midpoint listener's non-heat branch, so both listeners always agree on
                        // the layout.
                        if(final_heat) {
                            onEdit[rowPos].setText(String.format(Locale.ENGLISH, "%.1f", _temp[rowPos] - _histeresis[rowPos]));
                            offEdit[rowPos].setText(String.format(Locale.ENGLISH, "%.1f", _temp[rowPos] + _histeresis[rowPos]));
                        }
                        else {
                            onEdit[rowPos].setText(String.format(Locale.ENGLISH, "%.1f", _temp[rowPos] + _histeresis[rowPos]));
                            offEdit[rowPos].setText(String.format(Locale.ENGLISH, "%.1f", _temp[rowPos] - _histeresis[rowPos]));
                        }

                    }
                });

                try {
                    Method method = histeresisPicker[_pos].getClass().getDeclaredMethod("changeValueByOne", boolean.class);
                    method.setAccessible(true);
                    method.invoke(histeresisPicker[_pos], true);
                } catch (final NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (final IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (final IllegalAccessException e) {
                    e.printStackTrace();
                } catch (final InvocationTargetException e) {
                    e.printStackTrace();
                }

                onEdit[_pos].setLayoutParams(text2Params);
                // These are plain TextViews whose text only this code writes: the stored
                // thresholds first, then whatever the listeners compute.
                onEdit[_pos].setInputType(InputType.TYPE_CLASS_NUMBER);
                onEdit[_pos].setGravity(Gravity.CENTER_HORIZONTAL);
                offEdit[_pos].setLayoutParams(text2Params);
                offEdit[_pos].setInputType(InputType.TYPE_CLASS_NUMBER);
                offEdit[_pos].setGravity(Gravity.CENTER_HORIZONTAL);
                // String.valueOf(float) gives forms such as "20.0", which Apply's parseFloat
                // accepts.
                onEdit[_pos].setText(String.valueOf(mainActivity.getFloatFromArray("relay_min_temp_ON", _i)));
                offEdit[_pos].setText(String.valueOf(mainActivity.getFloatFromArray("relay_max_temp_OFF", _i)));

                buttons[_pos].setLayoutParams(okButtonLayoutTime);
                // Apply starts dark; either picker listener turns it light once the row has edits.
                buttons[_pos].getBackground().setColorFilter(this.getResources().getColor(R.color.menu_background_dark), PorterDuff.Mode.MULTIPLY);
                buttons[_pos].setText(R.string.Apply);
                buttons[_pos].setTransformationMethod(null);

                // Relay index captured for the Apply message, which numbers relays from 1.
                final int relayNumber = _i;

                buttons[_pos].setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {

                        final MainActivity mainActivity = ((MainActivity) getActivity());

                        String _message;
                        // The message sends both thresholds as integer tenths plus the six
                        // queries. Example: relay index 2 with "20.0" and "22.0" gives
                        // "min_temp_ON*3=200" then "max_temp_OFF*3=220".
                        _message = "min_temp_ON*" + String.valueOf(relayNumber + 1) + "=";
                        // Parses the text currently shown, so Apply sends the stored thresholds if
                        // the pickers were never moved. The int cast truncates toward zero.
                        _message += String.valueOf((int)(Float.parseFloat(onEdit[rowPos].getText().toString()) * 10));
                        _message += "\nmax_temp_OFF*" + String.valueOf(relayNumber + 1) + "=";
                        _message += String.valueOf((int)(Float.parseFloat(offEdit[rowPos].getText().toString()) * 10));
                        _message += "\n?C\n?R\n?F\n?T\n?H\n?P";
                        mainActivity.send(_message);

                    }
                });

                // Details column at weight 3: the toggle on top, then the picker row, then the
                // threshold row.
                relayDetails[_pos] = new LinearLayout(getActivity());
                relayDetails[_pos].setLayoutParams(text3Params);
                relayDetails[_pos].setOrientation(LinearLayout.VERTICAL);
                relayDetails[_pos].addView(relayButtons[_pos]);

                relayDetailsRow1[_pos] = new LinearLayout(getActivity());
                relayDetailsRow1[_pos].setLayoutParams(matchWrapLayout);
                relayDetailsRow1[_pos].setGravity(Gravity.CENTER_VERTICAL);
                relayDetailsRow1[_pos].setOrientation(LinearLayout.HORIZONTAL);
                relayDetailsRow1[_pos].addView(views[_pos]);
                relayDetailsRow1[_pos].addView(tempPicker[_pos]);
                relayDetailsRow1[_pos].addView(histeresisText[_pos]);
                relayDetailsRow1[_pos].addView(histeresisPicker[_pos]);
                relayDetailsRow1[_pos].addView(celsius1Text[_pos]);

                // Left and bottom padding of 20 pixels indent the row under the toggle and
                // separate it from the next row.
                relayDetailsRow1[_pos].setPadding(20, 0, 0, 20);
                relayDetails[_pos].addView(relayDetailsRow1[_pos]);

                relayDetailsRow2[_pos] = new LinearLayout(getActivity());
                relayDetailsRow2[_pos].setLayoutParams(matchWrapLayout);
                relayDetailsRow2[_pos].setGravity(Gravity.CENTER_VERTICAL);
                relayDetailsRow2[_pos].setOrientation(LinearLayout.HORIZONTAL);
                relayDetailsRow2[_pos].addView(onText[_pos]);
                relayDetailsRow2[_pos].addView(onEdit[_pos]);
                relayDetailsRow2[_pos].addView(offText[_pos]);
                relayDetailsRow2[_pos].addView(offEdit[_pos]);
                relayDetailsRow2[_pos].addView(celsiusText[_pos]);

                relayDetailsRow2[_pos].setPadding(20, 0, 0, 20);
                relayDetails[_pos].addView(relayDetailsRow2[_pos]);

                // Horizontal row with the details column on the left and Apply on the right, at a
                // 3:1 width ratio.
                relayRow[_pos].setLayoutParams(matchWrapLayout);
                relayRow[_pos].setGravity(Gravity.CENTER_VERTICAL);
                relayRow[_pos].setOrientation(LinearLayout.HORIZONTAL);
                relayRow[_pos].addView(relayDetails[_pos]);
                relayRow[_pos].addView(buttons[_pos]);

                // Rows are appended in index order, so on screen relays appear by ascending index.
                submenuLayout.addView(relayRow[_pos]);

                // Stops scanning once every counted row is built. Reaching the count here means no
                // PCA output matched, so the PCA pass adds nothing.
                _pos++;
                if(_pos == _relayQuantity)
                    break;
            }
        }

        // PCA pass. It continues _pos from where the relay pass stopped, so PCA rows follow relay
        // rows. Matching uses PCA_thermoActivator, while thresholds come from the pca_min_temp_ON
        // and pca_max_temp_OFF arrays.
        for(int _i = 0; _i < 256; _i++) {

            _heat = false;

            // Same heat rule as for relays, applied to the PCA thresholds.
            if(mainActivity.getFloatFromArray("pca_min_temp_ON", _i) < mainActivity.getFloatFromArray("pca_max_temp_OFF", _i)) {
                _heat = true;
            }

            if(mainActivity.getIntFromArray("PCA_thermoActivator", _i) == actualSensor){

                relayRow[_pos] = new LinearLayout(getActivity());
                relayRow[_pos].setBackgroundColor(this.getResources().getColor(R.color.menu_background_dark));

                relayDetails[_pos] = new LinearLayout(getActivity());
                relayDetailsRow1[_pos] = new LinearLayout(getActivity());
                relayDetailsRow2[_pos] = new LinearLayout(getActivity());
                relayButtons[_pos] = new ToggleButton (getActivity());
                buttons[_pos] = new Button(getActivity());

                views[_pos] = new TextView(getActivity());
                histeresisText[_pos] = new TextView(getActivity());
                celsius1Text[_pos] = new TextView(getActivity());
                onEdit[_pos] = new TextView(getActivity());
                offEdit[_pos] = new TextView(getActivity());
                onText[_pos] = new TextView(getActivity());
                offText[_pos] = new TextView(getActivity());
                celsiusText[_pos] = new TextView(getActivity());

                if(actualSensor <= 100) {
                    views[_pos].setText(R.string.Temp);
                    histeresisText[_pos].setText("C° ±");
                    celsius1Text[_pos].setText("C°");
                    onText[_pos].setText(R.string.ON);
                    offText[_pos].setText(R.string.Celsius_OFF);
                    celsiusText[_pos].setText("C°");
                }
                else {
                    views[_pos].setText(R.string.Hum);
                    histeresisText[_pos].setText("% ±");
                    celsius1Text[_pos].setText("%");
                    onText[_pos].setText(R.string.ON);
                    offText[_pos].setText(R.string.Percent_OFF);
                    celsiusText[_pos].setText("%");
                }

                views[_pos].setLayoutParams(text2Params);
                histeresisText[_pos].setLayoutParams(text1Params);
                celsius1Text[_pos].setLayoutParams(text1Params);
                onText[_pos].setLayoutParams(text1Params);
                offText[_pos].setLayoutParams(text2Params);
                celsiusText[_pos].setLayoutParams(text1Params);

                relayButtons[_pos].setLayoutParams(matchWrapLayout);
                // Labels come from pcaDescription at _i + 1. A click sends an invert command for
                // PCA output _i + 1; for example, _i = 0 gives "PCA_INV=1".
                relayButtons[_pos].setTextOn(mainActivity.getStringFromArray("pcaDescription", _i + 1));
                relayButtons[_pos].setTextOff(mainActivity.getStringFromArray("pcaDescription", _i + 1));
                relayButtons[_pos].setContentDescription("PCA_INV=" + String.valueOf(_i + 1) + "\n?C\n?R\n?F\n?T\n?H\n?P");
                relayButtons[_pos].setTransformationMethod(null);

                // A row is on when any of channels 1 to 3 is not '0', unless channel 1 is 'X'. The
                // else-if is the exact complement, so every PCA row gets one of the two looks.
                // Example: channels '0', '5', '0' show as on, while an 'X' in channel 1 always
                // shows as off.
                if((mainActivity.getPCA(_i, 1) != '0' || mainActivity.getPCA(_i, 2) != '0' || mainActivity.getPCA(_i, 3) != '0') && mainActivity.getPCA(_i, 1) != 'X') {
                    relayButtons[_pos].getBackground().setColorFilter(this.getResources().getColor(R.color.menu_background_light), PorterDuff.Mode.MULTIPLY);
                    relayButtons[_pos].setChecked(true);
                }

                else if(mainActivity.getPCA(_i, 1) == '0' && mainActivity.getPCA(_i, 2) == '0' && mainActivity.getPCA(_i, 3) == '0' || mainActivity.getPCA(_i, 1) == 'X') {
                    relayButtons[_pos].setTextColor(Color.WHITE);
                    relayButtons[_pos].getBackground().setColorFilter(this.getResources().getColor(R.color.menu_background_dark), PorterDuff.Mode.MULTIPLY);
                    relayButtons[_pos].setChecked(false);
                }

                // Fixed slot copy for this PCA row's listeners.
                final int rowPos = _pos;

                relayButtons[_pos].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View ownerView) {

                        final String _message = relayButtons[rowPos].getContentDescription().toString();
                        final MainActivity mainActivity = ((MainActivity) getActivity());
                        mainActivity.send(_message);
                    }
                });


                // Same midpoint and half-gap derivation as for relays, here from the PCA threshold
                // arrays.
                _temp[_pos] = (mainActivity.getFloatFromArray("pca_min_temp_ON", _i) + mainActivity.getFloatFromArray("pca_max_temp_OFF", _i)) / 2;

                if(_heat) {
                    _histeresis[_pos] = (float)Math.round((mainActivity.getFloatFromArray("pca_max_temp_OFF", _i) - mainActivity.getFloatFromArray("pca_min_temp_ON", _i)) * 5) / 10;
                }
                else {
                    _histeresis[_pos] = (float)Math.round((mainActivity.getFloatFromArray("pca_min_temp_ON", _i) - mainActivity.getFloatFromArray("pca_max_temp_OFF", _i)) * 5) / 10;
                }

                // Same range and tenths encoding as the relay midpoint picker, so a PCA midpoint
                // of 20.7 also starts at 207.
                tempPicker[_pos] = new NumberPicker(getActivity());
                tempPicker[_pos].setFormatter(new PickerFormater());
                tempPicker[_pos].setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                tempPicker[_pos].setMinValue(1);
                tempPicker[_pos].setMaxValue(1000);
                tempPicker[_pos].setValue((int) (_temp[_pos] * 10));
                tempPicker[_pos].setLayoutParams(pickerParams);
                tempPicker[_pos].setScaleX(1.5f);
                tempPicker[_pos].setScaleY(1.5f);
                tempPicker[_pos].setGravity(Gravity.LEFT);

                final boolean final_heat = _heat;

                // Same rules as the relay midpoint listener: it marks Apply as pending and
                // rewrites ON and OFF from the PCA row's own slot.
                tempPicker[_pos].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(final NumberPicker numberPicker, final int oldVal, final int newVal) {

                        buttons[rowPos].getBackground().setColorFilter(getResources().getColor(R.color.menu_background_light), PorterDuff.Mode.MULTIPLY);
                        _temp[rowPos] = (float) (numberPicker.getValue() + 0.05) / 10;

                        if(final_heat) {
                            onEdit[rowPos].setText(String.format(Locale.ENGLISH, "%.1f", _temp[rowPos] - _histeresis[rowPos]));
                            offEdit[rowPos].setText(String.format(Locale.ENGLISH, "%.1f", _temp[rowPos] + _histeresis[rowPos]));
                        }
                        else {
                            offEdit[rowPos].setText(String.format(Locale.ENGLISH, "%.1f", _temp[rowPos] - _histeresis[rowPos]));
                            onEdit[rowPos].setText(String.format(Locale.ENGLISH, "%.1f", _temp[rowPos] + _histeresis[rowPos]));
                        }
                    }
                });

                // Same reflective call as for relay rows; failures are only printed.
                try {
                    Method method = tempPicker[_pos].getClass().getDeclaredMethod("changeValueByOne", boolean.class);
                    method.setAccessible(true);
                    method.invoke(tempPicker[_pos], true);
                } catch (final NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (final IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (final IllegalAccessException e) {
                    e.printStackTrace();
                } catch (final InvocationTargetException e) {
                    e.printStackTrace();
                }

                // Hysteresis picker for the PCA row, 0.1 to 30.0 in tenths.
                histeresisPicker[_pos] = new NumberPicker(getActivity());
                histeresisPicker[_pos].setFormatter(new PickerFormater());
                histeresisPicker[_pos].setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                histeresisPicker[_pos].setMinValue(1);
                histeresisPicker[_pos].setMaxValue(300);
                histeresisPicker[_pos].setValue((int)(_histeresis[_pos] * 10));
                histeresisPicker[_pos].setLayoutParams(pickerParams);

                // Stores the new PCA hysteresis and rewrites the thresholds, with the same heat
                // and non-heat split as above.
                histeresisPicker[_pos].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(final NumberPicker numberPicker, final int oldVal, final int newVal) {

                        buttons[rowPos].getBackground().setColorFilter(getResources().getColor(R.color.menu_background_light), PorterDuff.Mode.MULTIPLY);
                        _histeresis[rowPos] = (float) (numberPicker.getValue() + 0.05) / 10;

                        if(final_heat) {
                            onEdit[rowPos].setText(String.format(Locale.ENGLISH, "%.1f", _temp[rowPos] - _histeresis[rowPos]));
                            offEdit[rowPos].setText(String.format(Locale.ENGLISH, "%.1f", _temp[rowPos] + _histeresis[rowPos]));
                        }
                        else {
                            onEdit[rowPos].setText(String.format(Locale.ENGLISH, "%.1f", _temp[rowPos] + _histeresis[rowPos]));
                            offEdit[rowPos].setText(String.format(Locale.ENGLISH, "%.1f", _temp[rowPos] - _histeresis[rowPos]));
                        }
                    }
                });

                // Same reflective call for the hysteresis picker.
                try {
                    Method method = histeresisPicker[_pos].getClass().getDeclaredMethod("changeValueByOne", boolean.class);
                    method.setAccessible(true);
                    method.invoke(histeresisPicker[_pos], true);
                } catch (final NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (final IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (final IllegalAccessException e) {
                    e.printStackTrace();
                } catch (final InvocationTargetException e) {
                    e.printStackTrace();
                }

                onEdit[_pos].setLayoutParams(text2Params);
                onEdit[_pos].setInputType(InputType.TYPE_CLASS_NUMBER);
                onEdit[_pos].setGravity(Gravity.CENTER_HORIZONTAL);
                offEdit[_pos].setLayoutParams(text2Params);
                offEdit[_pos].setInputType(InputType.TYPE_CLASS_NUMBER);
                offEdit[_pos].setGravity(Gravity.CENTER_HORIZONTAL);
                // Initial threshold texts come from the PCA arrays at the same index used for
                // matching.
                onEdit[_pos].setText(String.valueOf(mainActivity.getFloatFromArray("pca_min_temp_ON", _i)));
                offEdit[_pos].setText(String.valueOf(mainActivity.getFloatFromArray("pca_max_temp_OFF", _i)));

                buttons[_pos].setLayoutParams(okButtonLayoutTime);
                buttons[_pos].getBackground().setColorFilter(this.getResources().getColor(R.color.menu_background_dark), PorterDuff.Mode.MULTIPLY);
                buttons[_pos].setText(R.string.Apply);
                buttons[_pos].setTransformationMethod(null);

                // PCA index captured for the Apply message, numbered from 1 in the command.
                final int pcaNumber = _i;

                buttons[_pos].setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {

                        final MainActivity mainActivity = ((MainActivity) getActivity());

                        String _message;
                        // Example: PCA index 0 with "20.0" and "22.0" sends "PCA_temp_MIN*1=200"
                        // then "PCA_temp_MAX*1=220", followed by the six queries.
                        _message = "PCA_temp_MIN*" + String.valueOf(pcaNumber + 1) + "=";
                        _message += String.valueOf((int)(Float.parseFloat(onEdit[rowPos].getText().toString()) * 10));
                        _message += "\nPCA_temp_MAX*" + String.valueOf(pcaNumber + 1) + "=";
                        _message += String.valueOf((int)(Float.parseFloat(offEdit[rowPos].getText().toString()) * 10));
                        _message += "\n?C\n?R\n?F\n?T\n?H\n?P";
                        mainActivity.send(_message);

                    }
                });

                // The PCA row uses the same layout as relay rows: a weight-3 details column with
                // the toggle, picker row and threshold row.
                relayDetails[_pos] = new LinearLayout(getActivity());
                relayDetails[_pos].setLayoutParams(text3Params);
                relayDetails[_pos].setOrientation(LinearLayout.VERTICAL);
                relayDetails[_pos].addView(relayButtons[_pos]);

                relayDetailsRow1[_pos] = new LinearLayout(getActivity());
                relayDetailsRow1[_pos].setLayoutParams(matchWrapLayout);
                relayDetailsRow1[_pos].setGravity(Gravity.CENTER_VERTICAL);
                relayDetailsRow1[_pos].setOrientation(LinearLayout.HORIZONTAL);
                relayDetailsRow1[_pos].addView(views[_pos]);
                relayDetailsRow1[_pos].addView(tempPicker[_pos]);
                relayDetailsRow1[_pos].addView(histeresisText[_pos]);
                relayDetailsRow1[_pos].addView(histeresisPicker[_pos]);
                relayDetailsRow1[_pos].addView(celsius1Text[_pos]);

                relayDetailsRow1[_pos].setPadding(20, 0, 0, 20);
                relayDetails[_pos].addView(relayDetailsRow1[_pos]);

                relayDetailsRow2[_pos] = new LinearLayout(getActivity());
                relayDetailsRow2[_pos].setLayoutParams(matchWrapLayout);
                relayDetailsRow2[_pos].setGravity(Gravity.CENTER_VERTICAL);
                relayDetailsRow2[_pos].setOrientation(LinearLayout.HORIZONTAL);
                relayDetailsRow2[_pos].addView(onText[_pos]);
                relayDetailsRow2[_pos].addView(onEdit[_pos]);
                relayDetailsRow2[_pos].addView(offText[_pos]);
                relayDetailsRow2[_pos].addView(offEdit[_pos]);
                relayDetailsRow2[_pos].addView(celsiusText[_pos]);

                relayDetailsRow2[_pos].setPadding(20, 0, 0, 20);
                relayDetails[_pos].addView(relayDetailsRow2[_pos]);

                relayRow[_pos].setLayoutParams(matchWrapLayout);
                relayRow[_pos].setGravity(Gravity.CENTER_VERTICAL);
                relayRow[_pos].setOrientation(LinearLayout.HORIZONTAL);
                relayRow[_pos].addView(relayDetails[_pos]);
                relayRow[_pos].addView(buttons[_pos]);

                // PCA rows are appended after all relay rows, in ascending PCA index.
                submenuLayout.addView(relayRow[_pos]);

                // Stops once the last counted row is built, skipping the rest of the 256 indices.
                _pos++;
                if(_pos == _relayQuantity)
                    break;
            }
        }

        // The Exit button sits inside the scroll content, below the last row.
        final Button _exitButton = new Button(getActivity());
        _exitButton.setLayoutParams(matchWrapLayout);
        _exitButton.setText(R.string.Exit);
        _exitButton.getBackground().setColorFilter(getResources().getColor(R.color.menu_background_light), PorterDuff.Mode.MULTIPLY);
        _exitButton.setTransformationMethod(null);
        _exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View ownerView) {

                final MainActivity mainActivity = ((MainActivity) getActivity());
                // Clears the active flag first, then detaches through frag. Detaching tears down
                // this view but leaves the fragment registered with the manager.
                mainActivity.setBoolean("fragmentControledRelaysActive", false);
                mainActivity.getFragmentManager().beginTransaction().detach(frag).commit();

            }
        });

        submenuLayout.addView(_exitButton);

        scrollView.setPadding(40, 10, 40, 10);
        scrollView.addView(submenuLayout);
        // Posted so the scroll runs after layout, when the content has a height to scroll into.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollBy(0, scrollY);
            }
        });

        // The header sits outside the scroll view, so it stays visible while the rows scroll.
        final TextView relaysLabel = new TextView(getActivity());
        relaysLabel.setLayoutParams(matchWrapLayout);
        relaysLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        relaysLabel.setBackgroundColor(Color.parseColor("#191919"));
        relaysLabel.setPadding(0,10, 0, 10);
        relaysLabel.setTextSize(20);
        // Example: actualSensor 7 shows thermo description 7 and its reading in C°; actualSensor
        // 103 shows humidity description 3 and its reading in percent.
        if (actualSensor <= 100) {
            relaysLabel.setText(mainActivity.getStringFromArray("thermoSensorDescription", actualSensor) + " : " + String.valueOf(mainActivity.getThermoSensor(actualSensor)) + " C°");
        } else {
            relaysLabel.setText(mainActivity.getStringFromArray("humiditySensorDescription", actualSensor - 100) + " : " + String.valueOf(mainActivity.getHumiditySensor(actualSensor - 100)) + " %");
        }

        relaysLabel.setTextSize(20);

        // Vertical container: the header on top, with the scroll view filling the rest.
        screen.setLayoutParams(matchMatchLayout);
        screen.setOrientation(LinearLayout.VERTICAL);


        screen.addView(relaysLabel);
        screen.addView(scrollView);
        // The built screen goes inside the inflated layout, and the inflated root is what this
        // method returns.
        rootView.addView(screen);

        return view;
    }

    /**
     * Formatter for both pickers: shows a tenths value as a one-decimal number, for example 207 as
     * "20.7". It formats with the default locale, so the displayed separator follows the device
     * setting even though the threshold texts always use '.'.
     */
    private class PickerFormater implements NumberPicker.Formatter {

        @Override
        public String format(final int value)
        {
            return String.format("%.1f",(float)value / 10);
        }
    }
}
