/*
 * Builds a screen for picking a new element to add to the home icon list that MainActivity holds.
 * The inflated layout gets a vertical column built in code: a title, a close button, then one
 * button per element kind. The relay, PCA, dimmer and sensor buttons appear only when the matching
 * MainActivity flag is true; the chain relay and custom command buttons are always added. Each
 * kind button opens a dialog whose choices come from MainActivity's description arrays, and
 * confirming it passes a string starting with a two-digit kind code to addElement, saves the list,
 * detaches this fragment and calls callIconListMenuFragment. The close button does only the last
 * two steps.
 */
package ninja.smarthome.smarthome_fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Fragment that has no adapter or list state of its own; every choice is handed straight to
 * MainActivity from inside click listeners.
 */
public class FragmentAddElement2List extends Fragment {
	//private buffer variables to hold icon position and server number
	private int actualServer = 0, actualIcon = 0;
	/**
	 * Inside the anonymous listeners below, this means the listener object, so this field keeps a
	 * reference to the fragment for the detach(frag) calls.
	 */
	FragmentAddElement2List frag = this;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		
		// Nothing is set up here; all views and listeners are created in onCreateView, so they are
		// rebuilt each time the view is created.
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		// The cast needs the host activity to be a MainActivity, or it throws ClassCastException.
		// It is final so every listener below can capture it and call addElement,
		// saveHomeIconsArrayList and the description getters.
		final MainActivity mainActivity = (MainActivity) getActivity();
		// Both buffer values are copied from MainActivity again each time the view is created, so
		// they reflect its state at that moment.
		actualServer = mainActivity.getInt("actualServer");
		actualIcon = mainActivity.getInt("actualIcon");

		// attachToRoot is false because the framework attaches the returned view itself; the built
		// column is added to this root at the end of the method.
		View view = inflater.inflate(R.layout.fragment_add_element_2_list,
				container, false);

		// This cast needs the root element of fragment_add_element_2_list to be a ViewGroup so the
		// screen can be appended to it.
		ViewGroup viewGroup = (ViewGroup) view;

		// Screen (LinearLayout)
		LinearLayout screen = new LinearLayout(getActivity());
		// One LayoutParams object is shared by the label, the close row and every kind button;
		// none of them changes it later, so all get full width and wrap height.
		LayoutParams matchWrapParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams matchMatchParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// The screen fills its parent and stacks vertically, so each kind button takes its own
		// full-width row, in the order the blocks below add them.
		screen.setLayoutParams(matchMatchParams);
		screen.setOrientation(LinearLayout.VERTICAL);
		TextView label = new TextView(getActivity());
		label.setLayoutParams(matchWrapParams);
		label.setGravity(Gravity.CENTER);
		label.setBackgroundColor(Color.parseColor("#191919"));
		label.setTextColor(Color.parseColor("#ffffff"));
		label.setPadding(0, 10, 0, 10);
		label.setTextSize(20);
		label.setText(R.string.Add_element);
		label.setTextSize(20);
		screen.addView(label);

		// Create first row (exit button only)
		LinearLayout _firstRow = new LinearLayout(getActivity());
		_firstRow.setLayoutParams(matchWrapParams);
		// Right gravity pushes the single close button to the right edge of its full-width row.
		_firstRow.setGravity((Gravity.RIGHT));
		ImageButton __exitButton = new ImageButton(getActivity());
		__exitButton.setImageResource(R.drawable.icon_close);
		__exitButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		__exitButton.setBackgroundColor(Color.parseColor("#00000000"));
		// The fixed 150 by 150 pixel params are only a starting point: the next two statements
		// replace height and width with dimension resources, which getDimension gives as float
		// pixels. The int cast truncates, so 48.7 becomes 48.
		LinearLayout.LayoutParams __exitButtonparam = new LinearLayout.LayoutParams(
				150, 150);
		__exitButton.setLayoutParams(__exitButtonparam);
		__exitButton.getLayoutParams().height = (int) getResources()
				.getDimension(R.dimen.icon_plus_height_1);
		__exitButton.getLayoutParams().width = (int) getResources()
				.getDimension(R.dimen.icon_plus_width_1);

		__exitButton.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// The close button adds nothing; it detaches this fragment, whose commit runs
				// asynchronously, and asks MainActivity to show the icon list menu. Every Ok
				// handler below ends with the same two steps.
				mainActivity.getFragmentManager().beginTransaction()
						.detach(frag).commit();
				mainActivity.callIconListMenuFragment();

			}
		});
		_firstRow.addView(__exitButton);
		screen.addView(_firstRow);
		
		
		{
			//Relay button
			if (mainActivity.getBoolean("_Relay_page")) {

			// This relay block is created only when MainActivity reports the _Relay_page flag as
			// true; otherwise no relay button exists on the screen.
			Button relayButtons = new Button(getActivity());
			relayButtons.setLayoutParams(matchWrapParams);
			// MULTIPLY tints the default button background channel by channel with
			// menu_background_dark, which darkens it but keeps its shape and states.
			relayButtons.getBackground().setColorFilter(
					getResources().getColor(R.color.menu_background_dark),
					PorterDuff.Mode.MULTIPLY);
			relayButtons.setText(R.string.relay_button);
			// A null transformation shows the text exactly as the string resource has it, without
			// a theme's all-caps transform.
			relayButtons.setTransformationMethod(null); 
			relayButtons.setOnClickListener(new OnClickListener() {
				
				public void onClick(final View v) {
					// The dialog and its choices are rebuilt on every click, so the list shows the
					// relay descriptions as MainActivity holds them at that moment.
					AlertDialog.Builder builder = new AlertDialog.Builder(v
							.getContext());
					builder.setTitle(R.string.Choose_relay);
					LinearLayout layout = new LinearLayout(getActivity());
					layout.setGravity(Gravity.CENTER_HORIZONTAL);
					
					final Spinner spinner = new Spinner(getActivity());
					ArrayList<String> spinnerArray = new ArrayList<String>();
					
					// Scans 64 relay slots and looks up the description with i+1, but labels the
					// entry with i padded to two digits. With "Lamp" at description index 4, i is
					// 3 and the entry is "03 Lamp"; at i 12 there is no padding. Empty and "-"
					// descriptions are skipped.
					for (int i = 0; i < 64; i++) {
						
						String _tempString = mainActivity.getStringFromArray("relayDescription", i+1);
						if (!"".equals(_tempString) && !"-".equals(_tempString)) {
							if (i < 10) {
								spinnerArray.add("0" + i + " " + _tempString);
							} else {
								spinnerArray.add(i + " " + _tempString);
							}
						}
					}
					ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
							v.getContext(),
							android.R.layout.simple_spinner_item, spinnerArray);
					// A spinner with items starts on its first entry, so Ok adds the first listed
					// relay unless the user picks another one.
					spinner.setAdapter(spinnerArrayAdapter);
					layout.addView(spinner);

					builder.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog,
										int which) {
									// When no relay has a description the list is empty and
									// getSelectedItem returns null, so this return leaves the home
									// list unchanged while the dialog still closes.
									if (spinner.getSelectedItem() == null) return; // nothing described: nothing to add
									// The stored element is the kind code followed by the visible
									// label, so picking "03 Lamp" stores "0103 Lamp".
									mainActivity.addElement("01"
											+ spinner.getSelectedItem()
													.toString());
									Log.d("chain", "01"
											+ spinner.getSelectedItem().toString());
									// Saving comes after addElement so the stored list already
									// holds the new element before the screen is left.
									mainActivity.saveHomeIconsArrayList();

									mainActivity.getFragmentManager()
											.beginTransaction().detach(frag)
											.commit();
					
									mainActivity.callIconListMenuFragment();
								

								}
							});
					 
					// The cancel handler is empty; the dialog's own dismissal on a button press is
					// the only effect, and nothing is added.
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					AlertDialog aDialog = builder.create();
					// The content view is set on the created dialog before show, so the spinner
					// appears under the title.
					aDialog.setView(layout);
					aDialog.show();
				}
			});
			screen.addView(relayButtons);
			}
		}
		{
			//PCA button
			if (mainActivity.getBoolean("_PCA_page")) {

			// This PCA block is built only when the _PCA_page flag is true; it follows the same
			// dialog pattern as the relay block.
			Button pcaButtons = new Button(getActivity());
			pcaButtons.setLayoutParams(matchWrapParams);
			pcaButtons.getBackground().setColorFilter(
					getResources().getColor(R.color.menu_background_dark),
					PorterDuff.Mode.MULTIPLY);
			pcaButtons.setText(R.string.pca_button);
			pcaButtons.setTransformationMethod(null); 
			pcaButtons.setOnClickListener(new OnClickListener() {
				
				public void onClick(final View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(v
							.getContext());
					builder.setTitle(R.string.Choose_pca);
					LinearLayout layout = new LinearLayout(getActivity());
					layout.setGravity(Gravity.CENTER_HORIZONTAL);
					
					final Spinner spinner = new Spinner(getActivity());
					ArrayList<String> spinnerArray = new ArrayList<String>();
					
					// Unlike relays, PCA entries use i itself both for the description lookup and
					// for the label, padded to three digits for the 256 slots: 7 becomes "007", 42
					// becomes "042" and 200 stays "200".
					for (int i = 1; i <= 256; i++) {
						
						String _tempString = mainActivity.getStringFromArray("pcaDescription", i); 
						if (!"".equals(_tempString) && !"-".equals(_tempString)) {
							if (i < 10) {
								spinnerArray.add("00" + i + " " + _tempString);
							} else if (i < 100) {
								spinnerArray.add("0" + i + " " + _tempString);
							} else {
								spinnerArray.add(i + " " + _tempString);
							}
						}
					}
					ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
							v.getContext(),
							android.R.layout.simple_spinner_item, spinnerArray);
					spinner.setAdapter(spinnerArrayAdapter);
					layout.addView(spinner);

					builder.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog,
										int which) {
									if (spinner.getSelectedItem() == null) return; // nothing described: nothing to add
									// PCA elements use kind code "07", so choosing "042 Fan"
									// stores "07042 Fan".
									mainActivity.addElement("07"
											+ spinner.getSelectedItem()
													.toString());
									Log.d("PCA", "07"
											+ spinner.getSelectedItem().toString());
									mainActivity.saveHomeIconsArrayList();

									mainActivity.getFragmentManager()
											.beginTransaction().detach(frag)
											.commit();
					
									mainActivity.callIconListMenuFragment();
								

								}
							});
					 
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					AlertDialog aDialog = builder.create();
					aDialog.setView(layout);
					aDialog.show();
				}
			});
			screen.addView(pcaButtons);
			}
		}
		{
			// FET button (dimmers)
			if (mainActivity.getBoolean("_Fet_page")) {

				// This dimmer block appears only when the _Fet_page flag is true.
				Button fetButtons = new Button(getActivity());
				fetButtons.setLayoutParams(matchWrapParams);
				fetButtons.getBackground().setColorFilter(
						getResources().getColor(R.color.menu_background_dark),
						PorterDuff.Mode.MULTIPLY);
				fetButtons.setText(R.string.dimmer_button_slider);
				fetButtons.setTransformationMethod(null);
				fetButtons.setOnClickListener(new OnClickListener() {
					
					public void onClick(final View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								v.getContext());
						builder.setTitle(R.string.choose_dimmer);
						
						LinearLayout layout = new LinearLayout(getActivity());
						layout.setGravity(Gravity.CENTER_HORIZONTAL);

						final Spinner spinner = new Spinner(getActivity());
						ArrayList<String> spinnerArray = new ArrayList<String>();

						// The number of dimmer slots comes from MainActivity.__FetQuantity. As
						// with relays, the description is read at i+1 while the label shows i with
						// a two-digit pad.
						for (int i = 0; i < MainActivity.__FetQuantity; i++) {
							String _tempString = mainActivity
									.getStringFromArray("fetDescription", i + 1);
							if (!"".equals(_tempString) && !"-".equals(_tempString)) {
								if (i < 10) {
									spinnerArray.add("0" + i + " " + _tempString);
								} else {
									spinnerArray.add(i + " " + _tempString);
								}
							}
						}
						
						ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
								v.getContext(),
								android.R.layout.simple_spinner_item,
								spinnerArray);
						spinner.setAdapter(spinnerArrayAdapter);
						layout.addView(spinner);
						 
						builder.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialog,
											int which) {
										if (spinner.getSelectedItem() == null) return; // nothing described: nothing to add
										// Dimmer elements use kind code "02" in front of the
										// chosen label.
										mainActivity.addElement("02"
												+ spinner.getSelectedItem()
														.toString());
										mainActivity.saveHomeIconsArrayList();

										mainActivity.getFragmentManager()
												.beginTransaction()
												.detach(frag).commit();
										mainActivity.callIconListMenuFragment();
									}
								});
						builder.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});

						AlertDialog aDialog = builder.create();
						aDialog.setView(layout);
						aDialog.show();
					}
				});
				
				screen.addView(fetButtons);
			}
		}
		{
			//Sensor button
			if (mainActivity.getBoolean("_Sensor_page")) {

			// The thermo sensor button is shown only when the _Sensor_page flag is true.
			Button sensorButton = new Button(getActivity());
			sensorButton.setLayoutParams(matchWrapParams);
			sensorButton.getBackground().setColorFilter(
					getResources().getColor(R.color.menu_background_dark),
					PorterDuff.Mode.MULTIPLY);
			sensorButton.setText(R.string.Thermo_Sensors);
			sensorButton.setTransformationMethod(null); 
			sensorButton.setOnClickListener(new OnClickListener() {
				
				public void onClick(final View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(v
							.getContext());
					builder.setTitle(R.string.Choose_thermo_sensor);
					LinearLayout layout = new LinearLayout(getActivity());
					layout.setGravity(Gravity.CENTER_HORIZONTAL);
					
					final Spinner spinner = new Spinner(getActivity());
					ArrayList<String> spinnerArray = new ArrayList<String>();
					
					// Covers sensor numbers 1 to 100; the lookup and the label both use i. The
					// two-digit pad gives "07" for 7, and 100 is shown as "100".
					for (int i = 1; i < 101; i++) {
						float sensorValue= 0.0f;
						String _tempString = mainActivity.getStringFromArray("thermoSensorDescription", i);
						if (!"".equals(_tempString) && !"-".equals(_tempString)) {
							// A live reading is fetched only for sensors that have a description,
							// and it decides whether the entry is listed.
							sensorValue= mainActivity.getThermoSensor(i);
							// sensorValue is a float, and it is compared to the int 255 after
							// widening. Only a reading of exactly 255 is left out.
							if ( sensorValue != 255) { //check for sensor availability
									if (i < 10) {
										spinnerArray.add("0" + i + " " + _tempString);
									} else {
										spinnerArray.add(i + " " + _tempString);
									}
							}
						}
					}
					ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
							v.getContext(),
							android.R.layout.simple_spinner_item, spinnerArray);
					spinner.setAdapter(spinnerArrayAdapter);
					layout.addView(spinner);

					builder.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog,
										int which) {
									// This handler looks up the host activity again when Ok is
									// pressed instead of using the one captured when the view was
									// built; the local name hides the outer one.
									MainActivity mainActivity = ((MainActivity)getActivity());
									if (spinner.getSelectedItem() == null) return; // nothing described: nothing to add
									// Thermo sensor elements use kind code "03".
									mainActivity.addElement("03"
											+ spinner.getSelectedItem()
													.toString());
									mainActivity.saveHomeIconsArrayList();

									mainActivity.getFragmentManager()
											.beginTransaction().detach(frag)
											.commit();
										mainActivity.callIconListMenuFragment();
								}
							});
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					AlertDialog aDialog = builder.create();
					aDialog.setView(layout);
					aDialog.show();
				}
			});
			screen.addView(sensorButton);
			}
		}
		{
			//Humidity sensor button
			if (mainActivity.getBoolean("_Sensor_page")) {

			// The humidity button is gated by the same _Sensor_page flag as the thermo button, so
			// the two always appear or vanish together.
			Button humSensorButton = new Button(getActivity());
			humSensorButton.setLayoutParams(matchWrapParams);
			humSensorButton.getBackground().setColorFilter(
					getResources().getColor(R.color.menu_background_dark),
					PorterDuff.Mode.MULTIPLY);
			humSensorButton.setText(R.string.Humidity_Sensors);
			humSensorButton.setTransformationMethod(null); 
			humSensorButton.setOnClickListener(new OnClickListener() {
				
				public void onClick(final View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(v
							.getContext());
					builder.setTitle(R.string.Choose_humidity_sensor);
					LinearLayout layout = new LinearLayout(getActivity());
					layout.setGravity(Gravity.CENTER_HORIZONTAL);
					
					final Spinner spinner = new Spinner(getActivity());
					ArrayList<String> spinnerArray = new ArrayList<String>();
					
					// Covers humidity sensor numbers 1 to 10, where only 10 needs no leading zero,
					// e.g. "04" and "10".
					for (int i = 1; i < 11; i++) {
						float sensorValue= 0.0f;
						String _tempString = mainActivity.getStringFromArray("humiditySensorDescription", i);
						if (!"".equals(_tempString) && !"-".equals(_tempString)) {
							sensorValue = mainActivity.getHumiditySensor(i);
							// As with thermo sensors, a described sensor whose reading equals 255
							// is left out of the list.
							if ( sensorValue != 255) { //check for sensors availability
									if (i < 10) {
										spinnerArray.add("0" + i + " " + _tempString);
									} else {
										spinnerArray.add(i + " " + _tempString);
									}
							}
						}
					}
					ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
							v.getContext(),
							android.R.layout.simple_spinner_item, spinnerArray);
					spinner.setAdapter(spinnerArrayAdapter);
					layout.addView(spinner);

					builder.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog,
										int which) {
									MainActivity mainActivity = ((MainActivity)getActivity());
									if (spinner.getSelectedItem() == null) return; // nothing described: nothing to add
									// Humidity sensor elements use kind code "04".
									mainActivity.addElement("04"
											+ spinner.getSelectedItem()
													.toString());
									mainActivity.saveHomeIconsArrayList();

									mainActivity.getFragmentManager()
											.beginTransaction().detach(frag)
											.commit();
										mainActivity.callIconListMenuFragment();
								}
							});
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					AlertDialog aDialog = builder.create();
					aDialog.setView(layout);
					aDialog.show();
				}
			});
			screen.addView(humSensorButton);
			}
		}
		{
			//Chain relay Button
			

				Button chainRelayButton = new Button(getActivity());
				// The chain relay button has no flag check, so it is always on the screen.
				chainRelayButton.setLayoutParams(matchWrapParams);
				chainRelayButton.getBackground().setColorFilter(
						getResources().getColor(R.color.menu_background_dark),
						PorterDuff.Mode.MULTIPLY);
				chainRelayButton.setText(R.string.chain_relay_button);
				chainRelayButton.setTransformationMethod(null); 
				chainRelayButton.setOnClickListener(new OnClickListener() {
					
					public void onClick(final View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								v.getContext());
						builder.setTitle(R.string.Choose_relay);
						LinearLayout layout = new LinearLayout(getActivity());
						// Vertical orientation stacks the name field above the sixteen spinners in
						// one column.
						layout.setOrientation(LinearLayout.VERTICAL);
						layout.setGravity(Gravity.CENTER_HORIZONTAL);
						
						layout.setGravity(Gravity.CENTER_HORIZONTAL);
						final EditText _chainName = new EditText(getActivity());
						// The name field starts with the Button_Name text; whatever it holds on
						// Ok, even that default text, becomes the chain's name, kept to one line.
						_chainName.setText(R.string.Button_Name);
						_chainName.setSingleLine();
						layout.addView(_chainName);
					
						// Sixteen spinners allow up to sixteen relays in one chain, each chosen on
						// its own.
						final Spinner[] spinner = new Spinner[16];
						for (int i = 0; i < 16; i++) {
							spinner[i] = new Spinner(getActivity());
						}

						ArrayList<String> spinnerArray = new ArrayList<String>();
						// The "-" placeholder sits at position 0, so each spinner starts as an
						// empty slot. Real entries always begin with a number, so no relay entry
						// equals it.
						spinnerArray.add("-");
						for (int i = 0; i < 64; i++) {
											
							String _tempString = mainActivity.getStringFromArray("relayDescription", i+1);
							if (!"".equals(_tempString) && !"-".equals(_tempString)) {
								if (i < 10) {
									spinnerArray.add("0" + i + " " + _tempString);
								} else {
									spinnerArray.add(i + " " + _tempString);
								}
							}
						}
						ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
								v.getContext(),
								android.R.layout.simple_spinner_item, spinnerArray);
						
						for (int i = 0; i < 16; i++) {
							// All sixteen spinners share one adapter but each keeps its own
							// selection.
							spinner[i].setAdapter(spinnerArrayAdapter);
							
							layout.addView(spinner[i]);
						}

						builder.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialog,
											int which) {
										// Builds the chain from the name and each spinner not left
										// on "-", in spinner order and with a ";" after each part.
										// With name "Hall", spinner 1 on "03 Lamp", spinner 5 on
										// "12 Fan" and the rest on "-", the result is "05Hall;03
										// Lamp;12 Fan;".
										String _chainString = "05"+_chainName.getText()+";";
										for (int i = 0; i < 16; i++) {
											if (spinner[i].getSelectedItem().toString() != "-"){
												_chainString += (spinner[i].getSelectedItem().toString()+";");
											}
										}
										// There is no null check here, because the "-" entry means
										// every spinner always has a selection. With all spinners
										// left on "-" the element is just the name, e.g.
										// "05Hall;".
										mainActivity.addElement(_chainString);
										mainActivity.saveHomeIconsArrayList();

										mainActivity.getFragmentManager()
												.beginTransaction().detach(frag)
												.commit();
										mainActivity.callIconListMenuFragment();
									}
								});
						builder.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});

						AlertDialog aDialog = builder.create();
						aDialog.setView(layout);
						aDialog.show();
					}
				});
				screen.addView(chainRelayButton);
			
		}
		{
			//Custom command Button
			Button customCommandButton = new Button(getActivity());
			// The custom command button is also always shown, with no flag check.
			customCommandButton.setLayoutParams(matchWrapParams);
			customCommandButton.getBackground().setColorFilter(
					getResources().getColor(R.color.menu_background_dark),
					PorterDuff.Mode.MULTIPLY);
			customCommandButton.setText(R.string.Custom_Command);
			customCommandButton.setTransformationMethod(null); 
			customCommandButton.setOnClickListener(new OnClickListener() {
				
				public void onClick(final View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							v.getContext());
					builder.setTitle(R.string.Custom_Command);
					LinearLayout layout = new LinearLayout(getActivity());
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setGravity(Gravity.CENTER_HORIZONTAL);
					
					layout.setGravity(Gravity.CENTER_HORIZONTAL);
					final EditText _customCommandName = new EditText(getActivity());
					_customCommandName.setText(R.string.Button_Name);
					_customCommandName.setSingleLine();
					layout.addView(_customCommandName);
					
					// The command field starts with the Custom_Command text and, unlike the name
					// field, is not limited to a single line.
					final EditText _customCommand = new EditText(getActivity());
					_customCommand.setText(R.string.Custom_Command);
					
					layout.addView(_customCommand);
					builder.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog,
										int which) {
									// The element is the kind code, the name, one ";" and the
									// command text, so name "Gate" with command "open" gives
									// "06Gate;open".
									String _String = "06" + _customCommandName.getText() + ";" + _customCommand.getText();
									mainActivity.addElement(_String);
									mainActivity.saveHomeIconsArrayList();

									mainActivity.getFragmentManager()
											.beginTransaction().detach(frag)
											.commit();
									mainActivity.callIconListMenuFragment();

								}
							});
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

					AlertDialog aDialog = builder.create();
					aDialog.setView(layout);
					aDialog.show();
				}
			});
			screen.addView(customCommandButton);
		}
		// The built column goes after any children the inflated layout already has.
		viewGroup.addView(screen);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the menu_connection items to the options menu before passing it on to the
		// superclass.
		inflater.inflate(R.menu.menu_connection, menu);
		super.onCreateOptionsMenu(menu, inflater);


	}

}
