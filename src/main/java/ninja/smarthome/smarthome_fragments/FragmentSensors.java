/*
 * Builds a sensor readout screen in code: up to 100 temperature sensors (indices 1-100) and 10
 * humidity sensors (indices 1-10), read from MainActivity. Each sensor becomes a tappable tile
 * showing its description and value, with tiles in rows of two or three inside one vertical scroll
 * view. Each group gets a section label when it has sensors, or a "searching" message when it has
 * none. A reading of 255 marks a sensor as absent. Tapping a tile stores a sensor number under
 * "actualSensor" and calls mainActivity.callControlledRelays. The scroll offset lives only in the
 * static scrollYSensors, saved in onPause and reapplied by a posted scrollBy.
 */
package ninja.smarthome.smarthome_fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class FragmentSensors extends Fragment {
    /**
     * Created in onViewCreated; onPause reads its offset, so it relies on the view having been
     * built.
     */
    ScrollView scrollViewSensors;

    /**
     * Static, shared by all instances, and kept only in memory; unlike the relay screen it is not
     * written to the activity.
     */
    public static int scrollYSensors = 0;

    public static final FragmentSensors newInstance() {
        return new FragmentSensors();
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

        // onViewCreated casts this root to ViewGroup, so the fragment_index root must be a
        // ViewGroup.
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        // An active alarm tints the fragment background red, as on the relay screen.
        final MainActivity mainActivity = ((MainActivity)getActivity());
        if(mainActivity.getBoolean("_alarmActive"))
            view.setBackgroundColor(Color.parseColor("#aa2233"));

        final LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                                                    );

        // Sized 101 so sensor numbers 1-100 index directly; slot 0 is never filled.
        final LinearLayout[] sensorButtons = new LinearLayout[101];
        final TextView[] sensorDescription = new TextView[101];
        final TextView[] sensorValue = new TextView[101];

        int numberOfSensorButtonsInRow;
        // Integer division: true only when width >= height, giving 3 tiles per row in landscape
        // and 2 in portrait.
        if(width/height >= 1)
            numberOfSensorButtonsInRow = 3;
        else
            numberOfSensorButtonsInRow = 2;

        //NUMBER OF ACTIVATED SENSORS
        int numberOfEnabledSensorButton = 0;
        // A reading of 255 means the sensor is absent; everything else counts as present.
        for(int i = 1; i < 101; i++)
            if (mainActivity.getThermoSensor(i) != 255)
                numberOfEnabledSensorButton++;

        // Ceiling division: 5 sensors at 2 per row gives 2 rows, plus 1 for the remainder, so 3.
        // Zero sensors gives zero rows.
        int numberOfSensorsRows = numberOfEnabledSensorButton / numberOfSensorButtonsInRow; //get number of rows of buttons

        if(numberOfEnabledSensorButton % numberOfSensorButtonsInRow != 0)
            numberOfSensorsRows++;

        /***MAKE BUTTONS (1<->100) */
        for(int i = 1; i < 101; i++){
            sensorButtons[i] = new LinearLayout(getActivity());
            sensorDescription[i] = new TextView(getActivity());
            sensorValue[i] = new TextView(getActivity());

            //SENSOR BUTTON PROPERTIES
            LinearLayout.LayoutParams sensorButtonParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            sensorButtons[i].setLayoutParams(sensorButtonParams);
            sensorButtons[i].setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams sensorParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // One params object is shared by the description and the value, centring both
            // horizontally in the tile.
            sensorParams.gravity = Gravity.CENTER_HORIZONTAL;

            sensorDescription[i].setPadding(0, 10, 0, 0);
            sensorDescription[i].setLayoutParams(sensorParams);
            sensorDescription[i].setText(mainActivity.getStringFromArray("thermoSensorDescription",i));
            sensorDescription[i].setTextSize(15);

            sensorValue[i].setLayoutParams(sensorParams);
            // Shown as the raw reading plus a unit suffix: a reading of 21 becomes "21 C°".
            sensorValue[i].setText(String.valueOf(mainActivity.getThermoSensor(i)) + " C\u00b0");
            sensorValue[i].setTextSize(20);

            sensorDescription[i].setTransformationMethod(null);
            sensorValue[i].setTransformationMethod(null);

            /***ADD elements to the buttons **/
            sensorButtons[i].addView(sensorDescription[i]);
            sensorButtons[i].addView(sensorValue[i]);

            //Set onClick to view all relay states which is controlled by sensor
            final int _i = i;
            sensorButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sensor number is stored before callControlledRelays is invoked;
                    // temperature sensors use their own index, 1-100.
                    mainActivity.setInt("actualSensor", _i);
                    mainActivity.callControlledRelays();
                }
            });

        }

      /** Sensors screen layout */
        ViewGroup viewGroup = (ViewGroup) view;
        final LinearLayout screen = new LinearLayout(getActivity());
        LinearLayout.LayoutParams screenParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        screen.setLayoutParams(screenParams);
        screen.setOrientation(LinearLayout.VERTICAL);

        scrollViewSensors = new ScrollView(getActivity());

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        scrollViewSensors.setLayoutParams(layoutParams);

        LinearLayout linearLayoutSensors = new LinearLayout(getActivity());
        LinearLayout.LayoutParams sensorParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        linearLayoutSensors.setLayoutParams(sensorParams);
        linearLayoutSensors.setOrientation(LinearLayout.VERTICAL);

        /***LAYOUTS  for ROW of sensors button*****/
        final LinearLayout linearLayoutSensorsRow[] = new LinearLayout[numberOfSensorsRows];
        // Shared by every temperature row and reused below for the humidity rows.
        LinearLayout.LayoutParams paramsSensorsRow = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        for(int i = 0; i < numberOfSensorsRows; i++){
            linearLayoutSensorsRow[i] = new LinearLayout(getActivity());
            linearLayoutSensorsRow[i].setLayoutParams(paramsSensorsRow);
            linearLayoutSensorsRow[i].setOrientation(LinearLayout.HORIZONTAL);
        }

        /***Add Sensors buttons to ROW layouts **/

        if (numberOfEnabledSensorButton != 0) {
            // The label is added to the scroll content before any rows, so it heads the
            // temperature tiles.
            final TextView thermoLabel = new TextView(getActivity());
            thermoLabel.setLayoutParams(labelParams);
            thermoLabel.setGravity(Gravity.CENTER);
            thermoLabel.setBackgroundColor(Color.parseColor("#191919"));
            thermoLabel.setPadding(0, 10, 0, 10);
            thermoLabel.setTextSize(20);
            thermoLabel.setText(R.string.Thermo_Sensors);
            thermoLabel.setTextSize(20);

            linearLayoutSensors.addView(thermoLabel);

            // Counts only present sensors, so the row index buttonCounter /
            // numberOfSensorButtonsInRow stays within the rows sized from the same 255 test.
            int buttonCounter = 0;
            for(int i = 1; i < 101; i++) {
                if(mainActivity.getThermoSensor(i) != 255) {
                    linearLayoutSensorsRow[buttonCounter/numberOfSensorButtonsInRow].addView(sensorButtons[i]);
                    buttonCounter++;
                }
            }
        }

        for(int i = 0; i < numberOfSensorsRows; i++){
            linearLayoutSensors.addView(linearLayoutSensorsRow[i]);
        }

        final TextView noThermoSensors = new TextView(getActivity());
        // Width matches the parent and height wraps the text; used by both the temperature and the
        // humidity placeholder messages.
        LinearLayout.LayoutParams noRelaysParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // With no temperature sensors there are zero rows, and this message takes their place in
        // the scroll content.
        if(numberOfEnabledSensorButton == 0) {
            noThermoSensors.setLayoutParams(noRelaysParams);
            noThermoSensors.setGravity(Gravity.CENTER);
            noThermoSensors.setBackgroundColor(Color.parseColor("#111111"));
            noThermoSensors.setPadding(0, 10, 0, 10);
            noThermoSensors.setTextSize(20);
            noThermoSensors.setText(R.string.Searching4ThermoSensors);
            noThermoSensors.setTextSize(20);

            linearLayoutSensors.addView(noThermoSensors);
        }


        //SENSOR HUMIDITY

        final LinearLayout[] humSensorButtons = new LinearLayout[11];
        final TextView[] humSensorDescription = new TextView[11];
        final TextView[] humSensorValue = new TextView[11];

        //NUMBER OF ACTIVATED SENSORS
        int numberOfEnabledHumSensorButton = 0;
        for(int i = 1; i < 11; i++)
            if (mainActivity.getHumiditySensor(i) != 255)
                numberOfEnabledHumSensorButton++;

        int numberOfHumSensorsRows;
        // Humidity rows never drop below one. With 0 up to the per-row count of sensors there is 1
        // row, and an empty row is added even when no sensor is present. With 5 sensors at 2 per
        // row there are 2 + 1 = 3 rows.
        if(numberOfEnabledHumSensorButton > numberOfSensorButtonsInRow) {
            numberOfHumSensorsRows = numberOfEnabledHumSensorButton / numberOfSensorButtonsInRow; //get number of rows of buttons
            if (numberOfEnabledHumSensorButton % numberOfSensorButtonsInRow != 0)
                numberOfHumSensorsRows++;
        }else
            numberOfHumSensorsRows = 1;

        /***MAKE BUTTONS (1<->10) */
        for(int i = 1; i < 11; i++){
            humSensorButtons[i] = new LinearLayout(getActivity());
            humSensorDescription[i] = new TextView(getActivity());
            humSensorValue[i] = new TextView(getActivity());

            //SENSOR BUTTON PROPERTIES
            LinearLayout.LayoutParams sensorButtonParams = new LinearLayout.LayoutParams(
                                                       0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

            humSensorButtons[i].setLayoutParams(sensorButtonParams);
            humSensorButtons[i].setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams humSensorParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            humSensorParams.gravity = Gravity.CENTER_HORIZONTAL;
            humSensorDescription[i].setPadding(0, 10, 0, 0);
            humSensorDescription[i].setLayoutParams(humSensorParams);
            humSensorDescription[i].setText(mainActivity.getStringFromArray("humiditySensorDescription",i));
            humSensorDescription[i].setTextSize(15);

            humSensorValue[i].setLayoutParams(humSensorParams);
            humSensorValue[i].setText(String.valueOf(mainActivity.getHumiditySensor(i)) + " %");
            humSensorValue[i].setTextSize(20);

            humSensorDescription[i].setTransformationMethod(null);
            humSensorValue[i].setTransformationMethod(null);

            /***ADD elements to the buttons **/
            humSensorButtons[i].addView(humSensorDescription[i]);
            humSensorButtons[i].addView(humSensorValue[i]);

            //Set onClick to view all relay states which is controlled by sensor
            final int _i = i;
            humSensorButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adding 100 maps humidity sensors 1-10 to 101-110, keeping them apart from
                    // temperature sensors 1-100 in "actualSensor".
                    mainActivity.setInt("actualSensor", _i+100);
                    mainActivity.callControlledRelays();
                }
            });

        }


        final LinearLayout linearLayoutHumSensorsRow[] = new LinearLayout[numberOfHumSensorsRows];

        for(int i = 0; i < numberOfHumSensorsRows; i++){
            linearLayoutHumSensorsRow[i] = new LinearLayout(getActivity());
            linearLayoutHumSensorsRow[i].setLayoutParams(paramsSensorsRow);
            linearLayoutHumSensorsRow[i].setOrientation(LinearLayout.HORIZONTAL);
        }

        /***Add Sensors buttons to ROW layouts **/
        if(numberOfEnabledHumSensorButton != 0) {
            // The humidity label goes into the same scroll content, after the temperature section.
            final TextView humidityLabel = new TextView(getActivity());
            humidityLabel.setLayoutParams(labelParams);
            humidityLabel.setGravity(Gravity.CENTER);
            humidityLabel.setBackgroundColor(Color.parseColor("#191919"));
            humidityLabel.setPadding(0, 10, 0, 10);
            humidityLabel.setTextSize(20);
            humidityLabel.setPadding(0, 10, 0, 10);
            humidityLabel.setText(R.string.Humidity_Sensors);

            linearLayoutSensors.addView(humidityLabel);

            int buttonCounter = 0;
            for(int i = 1; i < 11; i++) {
                if(mainActivity.getHumiditySensor(i) != 255) {
                    // Same row arithmetic as the temperature tiles: with 3 per row, the fourth
                    // present sensor (counter 3) lands in row 1.
                    linearLayoutHumSensorsRow[buttonCounter/numberOfSensorButtonsInRow].addView(humSensorButtons[i]);
                    buttonCounter++;
                }
            }
        }

        for(int i = 0; i < numberOfHumSensorsRows; i++){
            linearLayoutSensors.addView(linearLayoutHumSensorsRow[i]);
        }


        final TextView noHumiditySensors = new TextView(getActivity());
        // With no humidity sensors, this message follows the single empty row built above.
        if(numberOfEnabledHumSensorButton == 0) {
            noHumiditySensors.setLayoutParams(noRelaysParams);
            noHumiditySensors.setGravity(Gravity.CENTER);
            noHumiditySensors.setBackgroundColor(Color.parseColor("#111111"));
            noHumiditySensors.setPadding(0, 10, 0, 10);
            noHumiditySensors.setTextSize(20);
            noHumiditySensors.setText(R.string.Searching4Humidity);
            noHumiditySensors.setTextSize(20);

            linearLayoutSensors.addView(noHumiditySensors);
        }



        /**ADD content to SCROLL */
        scrollViewSensors.addView(linearLayoutSensors);
        // Posting delays the scroll until after layout. The scroll view is new, so it starts at 0
        // and scrollBy ends exactly at scrollYSensors.
        scrollViewSensors.post(new Runnable() {
            @Override
            public void run() {
                scrollViewSensors.scrollBy(0, scrollYSensors);
            }
        });

        /** **CONTENT SCROLL END**/

        screen.addView(scrollViewSensors);
        viewGroup.addView(screen);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the current offset even when it is 0, so returning to the top is remembered here,
        // unlike on the relay screen.
        scrollYSensors = scrollViewSensors.getScrollY();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
