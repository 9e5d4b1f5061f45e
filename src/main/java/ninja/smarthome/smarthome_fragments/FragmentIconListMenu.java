package ninja.smarthome.smarthome_fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that lists the elements of the current icon as a scrollable column of controls. These
 * are relay and fet toggles, fet and PCA seekbars, temperature and humidity readings, and macro
 * and custom command buttons. Every control sends its command string through MainActivity.send,
 * and a long press on any of them asks whether to delete it.
 */
public class FragmentIconListMenu extends Fragment {

	private int actualServer=0;
	private int actualIcon=0;

	List<String> elementList = new ArrayList<String>();
	FragmentIconListMenu frag = this;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	/**
	 * Builds the whole view from scratch from elementList on every call, since no element view
	 * comes from XML. The children of screen are added in this order: title, the row with the add
	 * and exit buttons, then the scroll view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		//Setto i riferimenti rapidi
		final MainActivity mainActivity = ((MainActivity) getActivity());
		// The flag is set to true every time the view is built; the add and exit buttons clear it
		// before leaving.
		mainActivity.setBoolean("fragmentIconListMenuActive",true);
		actualServer=mainActivity.getInt("actualServer");
		actualIcon=mainActivity.getInt("actualIcon");	
		elementList = mainActivity.getElementList();
		
		//Ricavo le dimensioni del display
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;
		int height = displaymetrics.heightPixels;
		// densityDpi is an int, and keeping it as a float makes the divisions below keep their
		// fraction.
		float densityDPI = displaymetrics.densityDpi;
		// Width in inches is pixels divided by dots per inch, so 1080 pixels at 480 dpi gives 2.25
		// and takes the narrow branch below.
		float _screenWidth = width / densityDPI;
		float _screenHeight = height / densityDPI;

		// Recupero il fragment xml layout_menu
		View view = inflater.inflate(R.layout.fragment_icon_list_menu, container,false);
		ViewGroup _principalContainer = (ViewGroup)view;
		
		//Dichiaro variabili locali
		int _element_type;
		
		//Dichiaro i layout:
		LinearLayout screen; //Layout principale
		LinearLayout scrollViewContainer; //Layout che contiene lo scrollview
		ScrollView scrollView; //ScrollView
		LinearLayout scrollViewContent; //Layout che contiene tutti i bottoni
		LinearLayout _firstRow; //Layout che contiene la prima riga con gli elementi aggiungi icona e exit

		//Dichiaro i parametri Layout:
		LinearLayout.LayoutParams matchWrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams matchMatchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				
		//Inizializzo i layout:
		screen = new LinearLayout(getActivity());
		scrollViewContainer = new LinearLayout(getActivity());
		scrollView = new ScrollView(getActivity());
		// A ScrollView can hold only one direct child, so every element view goes into
		// scrollViewContent, which is added to the scroll view after the loop.
		scrollViewContent = new LinearLayout(getActivity());
		_firstRow =  new LinearLayout(getActivity());
		
		//Setto i layout con i parametri di default:
		screen.setLayoutParams(matchMatchParams);
		screen.setOrientation(LinearLayout.VERTICAL);
		scrollViewContainer.setLayoutParams(matchMatchParams);
		scrollView.setLayoutParams(matchWrapParams);
		scrollView.setForegroundGravity(Gravity.CENTER_VERTICAL);
		scrollViewContent.setLayoutParams(matchWrapParams);
		scrollViewContent.setOrientation(LinearLayout.VERTICAL);
		scrollViewContent.setGravity(Gravity.CENTER_VERTICAL);
		
		//CREAZIONE TITOLO
		TextView _title = new TextView(getActivity());
		_title.setLayoutParams(matchWrapParams);
		_title.setGravity(Gravity.CENTER);
		_title.setBackgroundColor(getResources().getColor(R.color.menu_background_light));
		_title.setTextColor(Color.parseColor("#ffffff"));
		_title.setPadding(0,10,0,10);
		_title.setTextSize(20);
		_title.setText(mainActivity.GetIconsName());
		_title.setTextSize(20);
		
		//Aggiungo il listener per rinominare il gruppo
		 _title.setOnLongClickListener(new View.OnLongClickListener() {
			 
	           // A long press on the title opens a dialog to rename the group. Ok stores the text
	           // as typed, empty included, and refreshes the page; Cancel changes nothing.
	           @Override
	           public boolean onLongClick(View v) {
	        	   //Recupero il riferimento dell'activity
	   			final MainActivity mainActivity = ((MainActivity) getActivity());

	        	//Creo il dialogo:
	   	        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
	   	        builder.setTitle(R.string.group_name);
	   	        LinearLayout layout = new LinearLayout(getActivity());
	   	        layout.setGravity(Gravity.CENTER_HORIZONTAL);	
	   			final EditText _iconsName = new EditText(getActivity());
	   			_iconsName.setText(mainActivity.GetIconsName());
	   			_iconsName.setSingleLine();
	   			layout.addView(_iconsName);
	   	        
	   	     builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                 @Override
	                 public void onClick(DialogInterface dialog, int which) {
	                	 mainActivity.SetIconsName(_iconsName.getText().toString());
	                	 mainActivity.RefreshPage();
	                 }
	                 });
	           builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	              @Override
	              public void onClick(DialogInterface dialog, int which) {
	                 // Do nothing
	              }
	           }
	        );
	        AlertDialog aDialog=builder.create();
	        aDialog.setView(layout);
	        aDialog.show();
	           return false;
	           }

	           });		
		screen.addView(_title);
		
		//CREAZIONE FIRST ROW, ovvero riga con il "+" e "x"
		_firstRow.setLayoutParams(matchWrapParams);
		_firstRow.setGravity(Gravity.RIGHT);
		
		//Icona di AGGIUNTA ELEMENTO
        final ImageButton __iconPlus = new ImageButton(getActivity());
        __iconPlus.setImageResource(R.drawable.icon_plus);
        __iconPlus.setScaleType(ImageView.ScaleType.FIT_CENTER);
        __iconPlus.setBackgroundColor(Color.parseColor("#00000000"));
        //Dimensione icona:
        //if we have a narrow screen
        if(_screenWidth<=3){
		// The 150 by 150 size is replaced straight away by the dimension resources: the _1 pair
		// applies up to 3 inches wide, the _2 pair above that.
		__iconPlus.setLayoutParams(new LinearLayout.LayoutParams(150,150));
		__iconPlus.getLayoutParams().height = (int)getResources().getDimension(R.dimen.icon_plus_height_1);
		__iconPlus.getLayoutParams().width = (int)getResources().getDimension(R.dimen.icon_plus_width_1);
        }else{
        //if we have a wider screen
           	__iconPlus.setLayoutParams(new LinearLayout.LayoutParams(150,150));
            __iconPlus.getLayoutParams().height = (int)getResources().getDimension(R.dimen.icon_plus_height_2);
            __iconPlus.getLayoutParams().width = (int)getResources().getDimension(R.dimen.icon_plus_width_2);                        
        }
        __iconPlus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			   	MainActivity mainActivity = (MainActivity) FragmentIconListMenu.this.getActivity(); //Get object reference
			   	// Cleared before handing over to the add-element screen, matching the true set
			   	// when the view was built.
			   	mainActivity.setBoolean("fragmentIconListMenuActive",false);
				mainActivity.callAddElement2ListFragment();				
			}
		});
        _firstRow.addView(__iconPlus);
        
        //Icona di EXIT
        final ImageButton __exitButton = new ImageButton(getActivity());
        __exitButton.setImageResource(R.drawable.icon_close);
        __exitButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        __exitButton.setBackgroundColor(Color.parseColor("#00000000"));
        //Dimensione icona:
        //if we have a narrow screen
        if(_screenWidth<=3){
        	// Sized with the same dimension resources as the add button, so both icons match.
        	__exitButton.setLayoutParams(new LinearLayout.LayoutParams(150,150));
        	__exitButton.getLayoutParams().height = (int)getResources().getDimension(R.dimen.icon_plus_height_1);
        	__exitButton.getLayoutParams().width = (int)getResources().getDimension(R.dimen.icon_plus_width_1);
        }else{
        //if we have a wider screen
        	__exitButton.setLayoutParams(new LinearLayout.LayoutParams(150,150));
        	__exitButton.getLayoutParams().height = (int)getResources().getDimension(R.dimen.icon_plus_height_2);
        	__exitButton.getLayoutParams().width = (int)getResources().getDimension(R.dimen.icon_plus_width_2);                        
        }
        __exitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			   	MainActivity mainActivity = (MainActivity) FragmentIconListMenu.this.getActivity(); //Get object reference
			   	mainActivity.setBoolean("fragmentIconListMenuActive",false);
				// frag is this fragment, so detaching it removes this menu; the flag is cleared
				// first.
				mainActivity.getFragmentManager().beginTransaction().detach(frag).commit();	
			}
		});
        _firstRow.addView(__exitButton);
        
        //Aggiungo _firstRow in "screen"
        screen.addView(_firstRow);
        
        //AGGIUNTA ROW E BOTTONI AL SCROLLVIEW
		for (int i = 0; i <elementList.size(); i++) {
			//inserisco una copia di i da poter essere resa final.
			final int __i = i;
			char[] _temp_char_array = elementList.get(i).toCharArray();
			
			//Recupero il tipo di elemento:
			_element_type = Integer.parseInt(new String("" +  _temp_char_array[0] +  _temp_char_array[1]));
			
			//RELE INVERTER
			if(_element_type == 1){
				//Ricavo il numero di relè:
				final int __relay_number = Integer.parseInt(new String("" +  _temp_char_array[2] +  _temp_char_array[3]));
				
				//Creo il bottone
		        final ToggleButton relayButton = new ToggleButton(getActivity());
		        // The relay number in the element string is zero-based. getRelay takes it as it
		        // is, while the description array and the r_INV command use it plus one, so
		        // element number 00 sends "r_INV=1\n?R". The same message is sent whether the
		        // relay is shown on or off.
		        relayButton.setLayoutParams(matchWrapParams);
		        relayButton.setTextOn(mainActivity.getStringFromArray("relayDescription",__relay_number + 1));
		        relayButton.setTextOff(mainActivity.getStringFromArray("relayDescription",__relay_number + 1));
		        relayButton.setContentDescription("r_INV=" + (__relay_number+1) + "\n?R");
		        // Clearing the transformation method drops the default all-caps display, so the
		        // text shows as stored.
		        relayButton.setTransformationMethod(null);
				// '0' or 'r' shows the relay off and '1' or 'R' shows it on. Any other state
				// leaves the default look, unchecked.
				if (mainActivity.getRelay(__relay_number) == '0' || mainActivity.getRelay(__relay_number) == 'r'){ //Se è spento metto il bottone spento:
					relayButton.setTextColor(Color.WHITE);
					relayButton.getBackground().setColorFilter(getResources().getColor(R.color.menu_background_dark), PorterDuff.Mode.MULTIPLY);
					relayButton.setChecked(false);
				}else if (mainActivity.getRelay(__relay_number) == '1' || mainActivity.getRelay(__relay_number) == 'R') { //Se è acceso metto il bottone acceso:
					relayButton.getBackground().setColorFilter(getResources().getColor(R.color.menu_background_light), PorterDuff.Mode.MULTIPLY);
					relayButton.setChecked(true);
				}
				
				// Aggiungo il listener
				relayButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						 
						//Prendo la stringa di messaggio dalla descrizione e la invio al server
						final String _message = relayButton.getContentDescription().toString();
			           	MainActivity mainActivity = (MainActivity) FragmentIconListMenu.this.getActivity(); //Get object reference
						mainActivity.send(_message);
					}
				});
		        
		      //Aggiungo il listener per l'eliminazione dell'elemento
		        relayButton.setOnLongClickListener(new View.OnLongClickListener() {
		        	 
		            @Override
		            public boolean onLongClick(View v) {
		         	   //Reference:
		       			MainActivity mainActivity = ((MainActivity) getActivity());
		                new AlertDialog.Builder(mainActivity)
		                .setTitle(R.string.Delete_icon)
		                .setMessage(R.string.Are_You_Sure_Delete_Icon)
		                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
					           	MainActivity mainActivity = ((MainActivity) FragmentIconListMenu.this.getActivity());

		                    	//Elimino proprio l'elemento selezionato, ovvero quello in i: 
		            			Log.d("deleteElement", "deleteElement: " + __i);
		            			// __i is the position this element had in elementList when the
		            			// view was built. The view must be rebuilt after each deletion
		            			// before any other stored index is used, which RefreshPage is
		            			// called for.
		            			mainActivity.deleteElement(__i); 
		            			// Only the relay branch detaches this fragment before refreshing;
		            			// the other types call RefreshPage alone.
		            			mainActivity.getFragmentManager().beginTransaction().detach(frag).commit();	
								mainActivity.RefreshPage();	
		                    }
		                })
		                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		                	@Override
		                	public void onClick(DialogInterface dialog, int which) {
		                		// do nothing
		                    }
		                })
		                .setIcon(android.R.drawable.ic_dialog_alert)
		                .show();
		                return true;
		            }
		  
		            });	
				//Aggiungo il bottone alla vista scrollviewContent
		        scrollViewContent.addView(relayButton);
			}
			//Fine RELE INVERTER
			//FET INVERTER
			else if(_element_type == 2){
				
				//Ricavo il numero di fet:
				final int __fet_number = Integer.parseInt(new String("" +  _temp_char_array[2] +  _temp_char_array[3]));
				final int fet;
				final LinearLayout line;
				
				//Setto il layout per la linea
				line = new LinearLayout(getActivity());
				
				//Creo il bottone
				final ToggleButton fetButton = new ToggleButton(getActivity());
				// Positions 1, 2 and 3 of the fet state hold hundreds, tens and units, so '1',
				// '2', '8' gives 128. An 'X' in position 1 means no state is loaded yet and gives
				// 0. Any other non-digit makes parseInt throw.
				if(mainActivity.getFet(__fet_number,1) != 'X') //Se è stato caricato aggiungo il valore di fet alla seekbar
					fet = Integer.parseInt(String.valueOf(mainActivity.getFet(__fet_number,3))) + Integer.parseInt(String.valueOf(mainActivity.getFet(__fet_number,2)))*10 + Integer.parseInt(String.valueOf(mainActivity.getFet(__fet_number,1)))*100; //Valore della seekbar.
				else
					fet = 0;
				// Zero width with weight 1 on both the button and the seekbar splits the row into
				// equal halves.
				LinearLayout.LayoutParams fetButtonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				fetButton.setLayoutParams(fetButtonParams);
				fetButton.setTextOn(mainActivity.getStringFromArray("fetDescription",__fet_number + 1));
				fetButton.setTextOff(mainActivity.getStringFromArray("fetDescription",__fet_number + 1));
				fetButton.setTransformationMethod(null);
				
				// The button counts as off when the value is "000" or when no state is loaded. Any
				// other value shows it on.
				if ((mainActivity.getFet(__fet_number,1) == '0' && mainActivity.getFet(__fet_number,2) == '0' && mainActivity.getFet(__fet_number,3) == '0') || mainActivity.getFet(__fet_number,1) == 'X'){ //Se è spento metto il bottone spento:
					fetButton.setTextColor(Color.WHITE);
					fetButton.getBackground().setColorFilter(getResources().getColor(R.color.menu_background_dark), PorterDuff.Mode.MULTIPLY);
					fetButton.setChecked(false);
				}else { //Se è acceso metto il bottone acceso:
					fetButton.getBackground().setColorFilter(getResources().getColor(R.color.menu_background_light), PorterDuff.Mode.MULTIPLY);
					fetButton.setChecked(true);
				}
	        
				//AGGIUNTA DELLA DESCRIZIONE DEL PULSANTE:

				//UN NORMALE PULSANTE CHE COMUNICA Il SUO STATO AL SERVER:
				//1. METTO LA DESCRIZIONE A SECONDA DEL VALORE DELLO STATO:
				if (fetButton.isChecked())
					fetButton.setContentDescription("f_OFF="+(__fet_number+1)+"\n?F"); //__fet_number + 1 perchè il primo fet è f1
				else
					fetButton.setContentDescription("f_ON="+(__fet_number+1)+"\n?F");
				//DEFINISCO IL LISTENER
				fetButton.setOnClickListener(new View.OnClickListener() {
					// The message is fixed when the view is built. A button shown on sends f_OFF
					// and one shown off sends f_ON, both followed by ?F to ask for the fet states.
					// Clicking does not change the stored message; only a rebuild of the view
					// does.
					@Override
					public void onClick(View v) {
						//Prendo la stringa di messaggio dalla descrizione e la invio al server
						final String _message = fetButton.getContentDescription().toString();
			           	MainActivity mainActivity = (MainActivity) FragmentIconListMenu.this.getActivity(); //Get object reference
						mainActivity.send(_message);
					}
				});
				//Aggiungo il listener per l'eliminazione dell'elemento
				fetButton.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						//Reference:
						MainActivity mainActivity = ((MainActivity) getActivity());
						new AlertDialog.Builder(mainActivity)
						.setTitle(R.string.Delete_icon)
						.setMessage(R.string.Are_You_Sure_Delete_Icon)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MainActivity mainActivity = ((MainActivity) FragmentIconListMenu.this.getActivity());

								//Elimino l'elemento:
								Log.d("deleteElement", "deleteElement: " + __i);
								mainActivity.deleteElement(__i); 
								mainActivity.RefreshPage();	
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// do nothing
							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
						return true;
					}

				});	
				
	            //Creo l'elemento
	            final SeekBar fetSeekBar = new SeekBar(getActivity());
	            // Three stored digits allow values up to 999, but the SeekBar clamps progress to
	            // this maximum of 255.
	            fetSeekBar.setMax(255);
	            // The progress is set before the change listener is attached, so building the view
	            // sends nothing. After that, every change sends a command, because fromUser is not
	            // checked.
	            fetSeekBar.setProgress(fet);
	            fetSeekBar.setVisibility(SeekBar.VISIBLE);
	            fetSeekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.menu_background_light), PorterDuff.Mode.MULTIPLY);
				LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				seekBarParams.gravity = Gravity.CENTER_VERTICAL;
				fetSeekBar.setLayoutParams(seekBarParams);
	            //Aggiungo il listener alla seekbar
	            fetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	            	@Override
	            	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	            		// The fet number is zero-based in the element string and one-based in the
	            		// command, so element number 04 sends "fet*5=" followed by the progress.
	            		// mainActivity here is the activity captured when the view was built, not
	            		// one read again through getActivity().
	            		mainActivity.send("fet*" + String.valueOf(__fet_number+1) + "=" + String.valueOf(progress));
	            	}

	            	@Override
	            	public void onStartTrackingTouch(SeekBar seekBar) {
	            		mainActivity.setBoolean("disableRefresh",true); //Disabilito il refresh finchè l'utente interagisce con la seekBar
	            		// The timer is stopped together with the flag and restarted only in
	            		// onStopTrackingTouch, so the two calls must stay paired.
	            		mainActivity.StopTimer();
	            	}
	            	@Override
	            	public void onStopTrackingTouch(SeekBar seekBar) {
	            		mainActivity.setBoolean("disableRefresh",false); //Abilito nuovamente il refresh dello monitor
	            		mainActivity.StartTimer();	
	            		mainActivity.send("!\n?F"); //Richiedo immediatamente al server lo stato dei fet
	            	}
	            });				

				//Aggiungo il pulsante alla riga
				line.addView(fetButton);
				line.addView(fetSeekBar);
				scrollViewContent.addView(line);
			}
			//Fine FET INVERTER
			//SENSORI TEMPERATURA 
			else if(_element_type == 3){
			//Ricavo il numero di sensore della temperatura:
			final int __sensor_number = Integer.parseInt(new String("" +  _temp_char_array[2] +  _temp_char_array[3]));
			
			//Definisco il layout per il sensore temperatura:
			final LinearLayout sensorButton = new LinearLayout(getActivity());
			TextView sensorDescription = new TextView(getActivity());
			TextView sensorValue = new TextView(getActivity());
			sensorButton.setLayoutParams(matchWrapParams);
			sensorButton.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams sensorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			sensorParams.gravity = Gravity.CENTER_HORIZONTAL;	
			
			//Setto la descrizione del sensore di temperatura:
			sensorDescription.setPadding(0,10,0,0);
	        sensorDescription.setLayoutParams(sensorParams);
			// Unlike relays and fets, the sensor number goes to the description array without
			// adding 1.
			sensorDescription.setText(mainActivity.getStringFromArray("thermoSensorDescription",__sensor_number));
			sensorDescription.setTextSize(15);

			//Setto il valore del sensore di temperatura:
			sensorValue.setLayoutParams(sensorParams);
			sensorValue.setText(String.valueOf(mainActivity.getThermoSensor(__sensor_number)) + " C°");
			sensorValue.setTextSize(20);
		
			//Proprietà del bottone
			sensorDescription.setTransformationMethod(null);
			sensorValue.setTransformationMethod(null);
           sensorButton.addView(sensorDescription); //Aggiungo la descrizione al bottone:
           sensorButton.addView(sensorValue); //Aggiungo il valore del sensore di temperatura:
			sensorButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Temperature sensors are stored under their plain number; humidity sensors use
				// the same key offset by 100.
				mainActivity.setInt("actualSensor", __sensor_number); //Imposto il sensore attualmente selezionato
	    		mainActivity.callControlledRelays(); //Chiamo il fragment per controllare i relè				
			}
			});	
			
			//Aggiungo il listener per l'eliminazione dell'elemento
			sensorButton.setOnLongClickListener(new View.OnLongClickListener() {
	        	 
	            @Override
	            public boolean onLongClick(View v) {
					MainActivity mainActivity = ((MainActivity) FragmentIconListMenu.this.getActivity()); //Reference
	            	
	                new AlertDialog.Builder(mainActivity)
	                .setTitle(R.string.Delete_icon)
	                .setMessage(R.string.Are_You_Sure_Delete_Icon)
	                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	    					
	                    	//Elimino proprio l'elemento selezionato, ovvero quello in i: 
		        			MainActivity mainActivity = ((MainActivity) FragmentIconListMenu.this.getActivity()); //Reference
	            			mainActivity.deleteElement(__i); 
	            			mainActivity.RefreshPage();	
	                    }
	                })
	                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	                	@Override
	                	public void onClick(DialogInterface dialog, int which) {
	                		// do nothing
	                    }
	                })
	                .setIcon(android.R.drawable.ic_dialog_alert)
	                .show();
	                return true;
	            }
	  
	            });

			//Aggiungo il bottone
			scrollViewContent.addView(sensorButton);
			} //Fine SENSORI TEMPERATURA 
			//INIZIO SENSORI UMIDITA'
			else if(_element_type == 4){
			//Ricavo il numero di sensore dell'umidità:
			final int __sensor_number = Integer.parseInt(new String("" +  _temp_char_array[2] +  _temp_char_array[3]));
			
			//Definisco il layout per il sensore umidità:
			final LinearLayout sensorButton = new LinearLayout(getActivity());
			TextView sensorDescription = new TextView(getActivity());
			TextView sensorValue = new TextView(getActivity());
			sensorButton.setLayoutParams(matchWrapParams);
			sensorButton.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams sensorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			sensorParams.gravity = Gravity.CENTER_HORIZONTAL;	
			
			//Setto la descrizione del sensore di umidità:
			sensorDescription.setPadding(0,10,0,0);
	        sensorDescription.setLayoutParams(sensorParams);
			sensorDescription.setText(mainActivity.getStringFromArray("humiditySensorDescription",__sensor_number));
			sensorDescription.setTextSize(15);

			//Setto il valore del sensore di umidità:
			sensorValue.setLayoutParams(sensorParams);
			sensorValue.setText(String.valueOf(mainActivity.getHumiditySensor(__sensor_number)) + " %");
			sensorValue.setTextSize(20);
		
			//Proprietà del bottone
			sensorDescription.setTransformationMethod(null);
			sensorValue.setTransformationMethod(null);
           sensorButton.addView(sensorDescription); //Aggiungo la descrizione al bottone:
           sensorButton.addView(sensorValue); //Aggiungo il valore del sensore di umidità:
			sensorButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Element numbers have two digits, so temperature sensors take 0 to 99 and
				// humidity sensors 100 to 199, and the two ranges never overlap.
				mainActivity.setInt("actualSensor", __sensor_number + 100); //Imposto il sensore attualmente selezionato
	    		mainActivity.callControlledRelays(); //Chiamo il fragment per controllare i relè				
			}
			});	
			
			//Aggiungo il listener per l'eliminazione dell'elemento
			sensorButton.setOnLongClickListener(new View.OnLongClickListener() {
	        	 
	            @Override
	            public boolean onLongClick(View v) {
					MainActivity mainActivity = ((MainActivity) FragmentIconListMenu.this.getActivity()); //Reference
	                new AlertDialog.Builder(mainActivity)
		                .setTitle(R.string.Delete_icon)
		                .setMessage(R.string.Are_You_Sure_Delete_Icon)
		                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
	                    	//Elimino proprio l'elemento selezionato, ovvero quello in i: 
		        			MainActivity mainActivity = ((MainActivity) FragmentIconListMenu.this.getActivity()); //Reference
	            			mainActivity.deleteElement(__i); 
	            			mainActivity.RefreshPage();	
		                    }
		                })
		                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		                	@Override
		                	public void onClick(DialogInterface dialog, int which) {
		                		// do nothing
		                    }
		                })
		                .setIcon(android.R.drawable.ic_dialog_alert)
		                .show();
	                return true;
	            }
	  
	            });

			//Aggiungo il bottone
			scrollViewContent.addView(sensorButton);
			} //FINE SENSORI UMIDITA'
			//INIZIO BOTTONE MACRO
			else if(_element_type == 5){
				//Setto il layout per il bottone:
				final Button chainButton = new Button(getActivity());
				String _chainString = new String(); //contiene l'intera macro.
				
				//Carico _chainString con la macro
				_chainString = new String(_temp_char_array);
				String contentDescription = new String(); //Contiene i comandi della macro
				//Definisco _index
				int _index = 2; //Il nome della macro inizia dopo i due caratteri del tipo
				// A macro string is the two type digits, the name, a semicolon, then two-digit
				// relay numbers, each ended by a semicolon. "05Luci;03;07;" gives the name "Luci"
				// and the message "r_ON=4\nr_ON=8\n\n?R". With no semicolon after the name,
				// indexOf returns -1 and substring throws.
				int _indexOfNextSemicolon = _chainString.indexOf(';',_index);
				//Ricavo il nome della macro:
				String chainName = _chainString.substring(_index,_indexOfNextSemicolon);
				//Proseguo con la definizione della macro (COMPLETA):
				if(_indexOfNextSemicolon != _chainString.lastIndexOf(';')){ //Se ci sono altri elementi dopo il nome:
					// The loop stops at the last semicolon, so a relay number with no semicolon
					// after it is never sent. Only the first two characters after each semicolon
					// are read, and they must be digits or parseInt throws.
					while(_indexOfNextSemicolon != _chainString.lastIndexOf(';')){ //Per ogni elemento della catena di comandi e il ";" associato.
						_index = _indexOfNextSemicolon + 1;
						_indexOfNextSemicolon = _chainString.indexOf(';',_index); //Parte dalla posizione _indexOfNextSemicolon
						contentDescription += "r_ON=" + (Integer.parseInt(_chainString.substring(_index,_index+2))+1) + "\n"; //Numero del relè a due cifre; +1 perchè il primo relè è r1
					}
				}
				// Appended even when the macro has no relays, so a macro holding only a name sends
				// just "\n?R".
				contentDescription += "\n?R"; //Richiedo lo stato di tutti i relè
				//Definisco lo stile del bottone:
		        chainButton.setContentDescription(contentDescription);
		        chainButton.setLayoutParams(matchWrapParams);
		        // Macro and custom command buttons always use the dark tint, since they have no on
		        // or off state.
		        chainButton.getBackground().setColorFilter(getResources().getColor(R.color.menu_background_dark), PorterDuff.Mode.MULTIPLY);
		        chainButton.setText(chainName);
		        chainButton.setTransformationMethod(null);
				
			  //Aggiungo il listener per l'invio della macro
				chainButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
		            	final String _message = chainButton.getContentDescription().toString();
		           	    MainActivity mainActivity = (MainActivity) FragmentIconListMenu.this.getActivity(); //Get object reference
		           	    mainActivity.send(_message);
					}
				});
					
				//Aggiungo il listener per l'eliminazione dell'elemento
				chainButton.setOnLongClickListener(new View.OnLongClickListener() {
			        	 
		            @Override
		            public boolean onLongClick(View v) {
						MainActivity mainActivity = ((MainActivity) FragmentIconListMenu.this.getActivity()); //Reference

		            	new AlertDialog.Builder(mainActivity)
		                .setTitle(R.string.Delete_icon)
		                .setMessage(R.string.Are_You_Sure_Delete_Icon)
		                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		        			MainActivity mainActivity = ((MainActivity) FragmentIconListMenu.this.getActivity()); //Reference

		                    	//Elimino proprio l'elemento selezionato, ovvero quello in i: 
		            			mainActivity.deleteElement(__i); 
		            			mainActivity.RefreshPage();	
		                    }
		                })
		                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		                	@Override
		                	public void onClick(DialogInterface dialog, int which) {
		                		// do nothing
		                    }
		                })
		                .setIcon(android.R.drawable.ic_dialog_alert)
		                .show();
		                return true;
		            }
		  
		            });
				//Aggiungo il bottone:
				scrollViewContent.addView(chainButton);
			}
			//FINE BOTTONE MACRO
			
			//INIZIO BOTTONE COMANDO PERSONALIZZATO
			else if(_element_type == 6){
				//Setto il layout per il bottone:
				final Button customCommandButton = new Button(getActivity());
				String _commandString = new String(); //contiene l'intero comando.
				
				//Carico _commandString con il comando
				_commandString = new String(_temp_char_array);
				String contentDescription = new String(); //Contiene il comando da inviare
				//Definisco _index
				int _index = 2; //Il nome del comando inizia dopo i due caratteri del tipo
				// A custom command string is the two type digits, the name, a semicolon, then the
				// command. Everything after the first semicolon is sent as it is, further
				// semicolons included, with a newline added: "06Reset;A1;B2" shows "Reset" and
				// sends "A1;B2\n".
				int _indexOfNextSemicolon = _commandString.indexOf(';',_index);
				//Ricavo il nome del comando personalizzato:
				String customCommandName = _commandString.substring(_index,_indexOfNextSemicolon);
				//Proseguo con la definizione del comando personalizzato:				
				_index = _indexOfNextSemicolon + 1;
				contentDescription += _commandString.substring(_index);
				//Definisco lo stile del bottone:
				customCommandButton.setContentDescription(contentDescription + "\n");
				customCommandButton.setLayoutParams(matchWrapParams);
				customCommandButton.getBackground().setColorFilter(getResources().getColor(R.color.menu_background_dark), PorterDuff.Mode.MULTIPLY);
				customCommandButton.setText(customCommandName);
				customCommandButton.setTransformationMethod(null);

				//Aggiungo il listener per l'invio del comando
				customCommandButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final String _message = customCommandButton.getContentDescription().toString();
						MainActivity mainActivity = (MainActivity) FragmentIconListMenu.this.getActivity(); //Get object reference
						mainActivity.send(_message);
					}
				});

				//Aggiungo il listener per l'eliminazione dell'elemento
				customCommandButton.setOnLongClickListener(new View.OnLongClickListener() {
			        	 
		            @Override
		            public boolean onLongClick(View v) {
						MainActivity mainActivity = ((MainActivity) FragmentIconListMenu.this.getActivity()); //Reference

		            	new AlertDialog.Builder(mainActivity)
		                .setTitle(R.string.Delete_icon)
		                .setMessage(R.string.Are_You_Sure_Delete_Icon)
		                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		        			MainActivity mainActivity = ((MainActivity) FragmentIconListMenu.this.getActivity()); //Reference

		                    	//Elimino proprio l'elemento selezionato, ovvero quello in i: 
		            			mainActivity.deleteElement(__i); 
		            			mainActivity.RefreshPage();	
		                    }
		                })
		                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		                	@Override
		                	public void onClick(DialogInterface dialog, int which) {
		                		// do nothing
		                    }
		                })
		                .setIcon(android.R.drawable.ic_dialog_alert)
		                .show();
		                return true;
		            }
		  
		            });
				//Aggiungo il bottone:
				scrollViewContent.addView(customCommandButton);
			}
			//FINE BOTTONE COMANDO PERSONALIZZATO
			//INIZIO PCA9685 CON LED DIMMERABILI INCLUSI 
			else if(_element_type == 7){
			//Ricavo il numero di PCA9685:
			final int __pca_number = Integer.parseInt(new String("" +  _temp_char_array[2] +  _temp_char_array[3] +  _temp_char_array[4]));
			// The PCA number has three digits and is one-based. getPCA takes it minus one, while
			// the description array and the PCA_ON, PCA_OFF and PCA* commands use it as it is.
			// Element number 012 reads getPCA(11, ...) and its seekbar sends "PCA*12=".
			final int pca;
			final LinearLayout line;
			
			//Setto il layout per la linea
			line = new LinearLayout(getActivity());
			
			//Creo il bottone
			final ToggleButton pcaButton = new ToggleButton(getActivity());
			// Same three-digit decoding as for the fet: positions 1 to 3 are hundreds, tens and
			// units, and 'X' in position 1 means not loaded and gives 0.
			if(mainActivity.getPCA(__pca_number - 1,1) != 'X') //Se è stato caricato aggiungo il valore del PCA alla seekbar
				pca = Integer.parseInt(String.valueOf(mainActivity.getPCA(__pca_number -1,3))) + Integer.parseInt(String.valueOf(mainActivity.getPCA(__pca_number - 1,2)))*10 + Integer.parseInt(String.valueOf(mainActivity.getPCA(__pca_number - 1,1)))*100; //Valore della seekbar.
			else
				pca = 0;
			LinearLayout.LayoutParams pcaButtonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			pcaButton.setLayoutParams(pcaButtonParams);
			//Descrizione parziale ON/OFF
			pcaButton.setTextOn(mainActivity.getStringFromArray("pcaDescription",__pca_number));
			pcaButton.setTextOff(mainActivity.getStringFromArray("pcaDescription",__pca_number));
			pcaButton.setTransformationMethod(null);
			
			if ((mainActivity.getPCA(__pca_number - 1,1) == '0' && mainActivity.getPCA(__pca_number - 1,2) == '0' && mainActivity.getPCA(__pca_number - 1,3) == '0') || mainActivity.getPCA(__pca_number - 1,1) == 'X'){ //Se è spento metto il bottone spento:
				pcaButton.setTextColor(Color.WHITE);
				pcaButton.getBackground().setColorFilter(getResources().getColor(R.color.menu_background_dark), PorterDuff.Mode.MULTIPLY);
				pcaButton.setChecked(false);
			}else { //Se è acceso metto il bottone acceso:
				pcaButton.getBackground().setColorFilter(getResources().getColor(R.color.menu_background_light), PorterDuff.Mode.MULTIPLY);
				pcaButton.setChecked(true);
			}
        
			//AGGIUNTA DELLA DESCRIZIONE DEL PULSANTE:(sarà dopo il check)

			//UN NORMALE PULSANTE CHE COMUNICA Il SUO STATO AL SERVER: (PCA_ON per accendere, PCA_OFF per spegnere)
			//1. METTO LA DESCRIZIONE A SECONDA DEL VALORE DELLO STATO:
			if (pcaButton.isChecked())
				pcaButton.setContentDescription("PCA_OFF="+(__pca_number)+"\n?P");
			else
				pcaButton.setContentDescription("PCA_ON="+(__pca_number)+"\n?P");
			//DEFINISCO IL LISTENER
			pcaButton.setOnClickListener(new View.OnClickListener() {
				// As with the fet, the message is fixed at build time: a button shown on sends
				// PCA_OFF and one shown off sends PCA_ON, each followed by ?P.
				@Override
				public void onClick(View v) {
					//Prendo la stringa di messaggio dalla descrizione e la invio al server
					final String _message = pcaButton.getContentDescription().toString();
		           	MainActivity mainActivity = (MainActivity) FragmentIconListMenu.this.getActivity(); //Get object reference
					mainActivity.send(_message);
				}
			});
			//Aggiungo il listener per l'eliminazione dell'elemento
			pcaButton.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					//Reference:
					MainActivity mainActivity = ((MainActivity) getActivity());
					new AlertDialog.Builder(mainActivity)
					.setTitle(R.string.Delete_icon)
					.setMessage(R.string.Are_You_Sure_Delete_Icon)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						MainActivity mainActivity = ((MainActivity) FragmentIconListMenu.this.getActivity()); //Reference

							//Elimino proprio l'elemento selezionato, ovvero quello in i: 
							mainActivity.deleteElement(__i); 
							mainActivity.RefreshPage();	
						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// do nothing
						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
					return true;
				}

			});	
			
			//Definisco lo SEEKBAR PER IL PCA (aggiunto solo se si tratta di un canale dimmerato):
            //Creo l'elemento
            final SeekBar pcaSeekBar = new SeekBar(getActivity());
            pcaSeekBar.setMax(255);
            pcaSeekBar.setProgress(pca);
            pcaSeekBar.setVisibility(SeekBar.VISIBLE);
            pcaSeekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.menu_background_light), PorterDuff.Mode.MULTIPLY);
			LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			seekBarParams.gravity = Gravity.CENTER_VERTICAL;
			pcaSeekBar.setLayoutParams(seekBarParams);
            //Aggiungo il listener alla seekbar
            pcaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            	@Override
            	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            		mainActivity.send("PCA*" + String.valueOf(__pca_number) + "=" + String.valueOf(progress));
            	}

            	@Override
            	public void onStartTrackingTouch(SeekBar seekBar) {
            		mainActivity.setBoolean("disableRefresh",true); //Disabilito il refresh finchè l'utente interagisce con la seekBar
            		mainActivity.StopTimer();
            	}
            	@Override
            	public void onStopTrackingTouch(SeekBar seekBar) {
            		mainActivity.setBoolean("disableRefresh",false); //Abilito nuovamente il refresh dello monitor
            		mainActivity.StartTimer();	
            		mainActivity.send("!\n?P"); //Richiedo immediatamente al server lo stato dei PCA
            	}
            });	
            
			//Aggiungo il pulsante alla riga
			line.addView(pcaButton);
			// Position 0 of the PCA state decides the layout, and only 'W' shows the seekbar. The
			// listener is attached either way, but a seekbar that is not added to the row cannot
			// be moved.
			if (mainActivity.getPCA(__pca_number -1,0) == 'W') //Aggiungo la seekbar se e solo se c'è un canale dimmerato.
				line.addView(pcaSeekBar);
			scrollViewContent.addView(line);

			} //Fine PCA9685 CON LED DIMMERABILI INCLUSI 
		} //Fine ciclo for per elementi nella lista
		
		
		//SETUP finale del contenuto principale dello scrollview:
        scrollView.addView(scrollViewContent); //Aggiungo lo scrollViewContent nello scrollView
        scrollViewContainer.addView(scrollView);
        screen.addView(scrollViewContainer);
        
		_principalContainer.addView(screen);
		return view;
	}	
	
	
}
