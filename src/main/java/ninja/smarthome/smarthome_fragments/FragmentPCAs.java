/*
 * Builds a screen of toggle buttons, and optional brightness sliders, for up to 256 PCA channels
 * whose state is read from MainActivity, and sends text commands back through MainActivity.send.
 * onViewCreated works in stages: it parses each channel's level, counts the enabled channels, and
 * builds a button and a slider for all 256. It then places the enabled ones into cells, the cells
 * into rows of two or three, and the rows into a scroll view. The static scrollYPCAs is saved in
 * onPause and restored on the next build, so the scroll position survives the view being
 * recreated. A slider drag stops the activity's timer and disables refresh until the finger lifts.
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

public class FragmentPCAs extends Fragment {

	ScrollView scrollViewPCAs;
	/**
	 * Static, so the saved offset is shared by every instance and outlives a single fragment.
	 */
	public static int scrollYPCAs=0;
	
	public static final FragmentPCAs newInstance()
    {
		return new FragmentPCAs();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated layout only serves as the root; all content is added to it in code at the
		// end of onViewCreated.
		View view = inflater.inflate(R.layout.fragment_index, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d("PCA","PCA Fragment create");
		
		// Get Screen size
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		final int height = displaymetrics.heightPixels;
        final int width = displaymetrics.widthPixels;
		
		final MainActivity mainActivity = (MainActivity)getActivity();
		
		final String speechText=mainActivity.getString("speechText");
	    final boolean speechTurnedOn = mainActivity.getBoolean("speechTurnedOn");

		// When an alarm is active, the whole background is tinted instead of the normal colour.
		if (mainActivity.getBoolean("_alarmActive") == true){
			view.setBackgroundColor(Color.parseColor("#aa2233"));
		}

		final boolean __debugable = mainActivity.getBoolean("__debugable");
		
	    // App screen 		
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);  
	    LinearLayout.LayoutParams matchWrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);  
	    LinearLayout.LayoutParams wrapMatchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

	    final SeekBar pcaSeekBar[] = new SeekBar[256];
	    // Holds each channel's level from 0 to 255; it stays 0 when character 3 is 'X'.
	    final int pcas [] = new int[256];
	    for(int i=0;i<256;i++){
		if(mainActivity.getPCA(i,3)!='X'){
	    		// Characters 1 to 3 of a channel form a three-digit decimal level, built from the
	    		// ones digit upward, e.g. '1','2','8' gives 8 + 2*10 + 1*100 = 128.
	    		pcas[i]=Integer.parseInt(String.valueOf(mainActivity.getPCA(i,3)));
	    		pcas[i]=pcas[i]+Integer.parseInt(String.valueOf(mainActivity.getPCA(i,2))) * 10;
	    		pcas[i]=pcas[i]+Integer.parseInt(String.valueOf(mainActivity.getPCA(i,1))) * 100;
		}
	    }
	    
	    final ToggleButton pcaButtons[] = new ToggleButton[256];
	    int numberOfPCAButtonsInRow;
	    
		// Integer division picks the layout: 1920/1080 = 1 gives three cells per row (landscape),
		// while 1080/1920 = 0 gives two (portrait).
		if(width/height>=1){
			numberOfPCAButtonsInRow=3;
		}
		else{
			numberOfPCAButtonsInRow=2;
		}

		int numberOfEnabledPCAButton=0;

		for(int i=0;i<256;i++){
			// A channel is shown when character 0 or 1 is not 'X' and its description is not "-";
			// descriptions are indexed from 1, hence i+1.
			if ((mainActivity.getPCA(i,0)!='X' || mainActivity.getPCA(i,1)!='X')  &&  !"-".equals(mainActivity.getStringFromArray("pcaDescription", i+1))){
				numberOfEnabledPCAButton++;
			}
		}

		Log.d("PCA","numberOfEnabledPCAButton:" + numberOfEnabledPCAButton);

		int numberOfPCARows;
		// Ceiling division: 7 buttons at 3 per row gives 2 rows, and the remainder of 1 adds a
		// third.
		numberOfPCARows = numberOfEnabledPCAButton / numberOfPCAButtonsInRow;
		if (numberOfEnabledPCAButton % numberOfPCAButtonsInRow != 0){
			numberOfPCARows++;
		}

	    LinearLayout.LayoutParams PCAButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    LinearLayout.LayoutParams PCAButtonParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

	    // Controls are built for all 256 channels, even hidden ones, so later code can index them
	    // by channel number.
	    for(int i=0;i<256;i++){
	    	pcaButtons[i] = new ToggleButton(getActivity());
	    	pcaButtons[i].setLayoutParams(PCAButtonParams);
	    	pcaButtons[i].setTextOn(mainActivity.getStringFromArray("pcaDescription", i+1));
	    	pcaButtons[i].setTextOff(mainActivity.getStringFromArray("pcaDescription", i+1));
			pcaButtons[i].setTransformationMethod(null);

		// A channel counts as off when its level is 000 or character 1 is 'X'; any other level
		// shows it as on.
		if((mainActivity.getPCA(i,1)=='0' && mainActivity.getPCA(i,2)=='0' && mainActivity.getPCA(i,3)=='0') || mainActivity.getPCA(i,1)=='X'){
				pcaButtons[i].setTextColor(0xFFFFFFFF); // ALPHA, RED, GREEN, BLUE
				pcaButtons[i].getBackground().setColorFilter(getResources().getColor(R.color.menu_background_dark), PorterDuff.Mode.MULTIPLY);
				pcaButtons[i].setChecked(false);
			}
			else{
				pcaButtons[i].getBackground().setColorFilter(getResources().getColor(R.color.menu_background_light), PorterDuff.Mode.MULTIPLY);
				pcaButtons[i].setChecked(true);
		    	}
			
			// The click command is fixed here from the build-time state: a checked button carries
			// PCA_OFF and an unchecked one PCA_ON, with the 1-based channel number, followed by a
			// "?P" line.
			if(pcaButtons[i].isChecked()){
				pcaButtons[i].setContentDescription("PCA_OFF="+(i+1)+"\n"+"?P");
			}
			else{
				pcaButtons[i].setContentDescription("PCA_ON="+(i+1)+"\n"+"?P");
			}
			
			final int _i=i;
			
			pcaButtons[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {               		
					// The listener sends the stored content description rather than deriving a
					// command from the toggle's new state.
					String _message=pcaButtons[_i].getContentDescription().toString();
					MainActivity mainActivity = (MainActivity)getActivity();
					mainActivity.send(_message);
				}
			});
			
		    pcaSeekBar[i] = new SeekBar(getActivity());
		    // A maximum of 255 matches the largest three-digit level the parser above yields in
		    // practice.
		    pcaSeekBar[i].setMax(255);
		    // Progress is set before the change listener is attached, so this initial value sends
		    // no command.
		    pcaSeekBar[i].setProgress(pcas[i]);
		    pcaSeekBar[i].setVisibility(View.VISIBLE);
		    pcaSeekBar[i].getProgressDrawable().setColorFilter(getResources().getColor(R.color.menu_background_light), PorterDuff.Mode.MULTIPLY);
		    LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    seekBarParams.gravity = Gravity.CENTER_VERTICAL;
		    seekBarParams.setMargins(0, 0, 0, 10);
		    pcaSeekBar[i].setLayoutParams(seekBarParams);
		    pcaSeekBar[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
		    	@Override
		    	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
		    		// Runs on every progress step, not only on user moves, and sends PCA*n=value
		    		// for the 1-based channel each time.
		    		mainActivity.send("PCA*"+String.valueOf(_i+1)+"="+String.valueOf(progress));
		    		if(__debugable) Log.d("SeekBar","onProgressChanged PCA*"+String.valueOf(_i+1)+"="+String.valueOf(progress));		    			
		    	}
		    	@Override
		    	public void onStartTrackingTouch(SeekBar seekBar){
		    		// For the length of a drag, refresh is disabled and the timer stopped;
		    		// onStopTrackingTouch restores both and sends "!" followed by "?P".
		    		mainActivity.setBoolean("disableRefresh", true);
		    		mainActivity.StopTimer();
				}
				@Override
			    public void onStopTrackingTouch(SeekBar seekBar) {
					mainActivity.setBoolean("disableRefresh", false);
					mainActivity.StartTimer();
					mainActivity.send("!"+"\n"+"?P");
				}
			});
	    }
	    
	 // Global screen
	    ViewGroup viewGroup = (ViewGroup) view;
	    LinearLayout screen = new LinearLayout(getActivity());
	    LinearLayout.LayoutParams screenParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	    screen.setLayoutParams(screenParams);
	    screen.setOrientation(LinearLayout.VERTICAL);
	    
	    // PCA button container
	    LinearLayout.LayoutParams pcaButtonParams  = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);  
	    LinearLayout pcaContainer [] = new LinearLayout[numberOfEnabledPCAButton];
	    for(int i=0;i<numberOfEnabledPCAButton;i++){
	    	pcaContainer[i] = new LinearLayout(getActivity());
	    	pcaContainer[i].setLayoutParams(pcaButtonParams);
	    	pcaContainer[i].setOrientation(LinearLayout.VERTICAL);
	    }
	    
	    // Scroll view
	    scrollViewPCAs = new ScrollView(getActivity());
	    scrollViewPCAs.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	    LinearLayout linearLayoutPCAs = new LinearLayout(getActivity());
	    LinearLayout.LayoutParams pcasParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	    linearLayoutPCAs.setLayoutParams(pcasParams);
	    linearLayoutPCAs.setOrientation(LinearLayout.VERTICAL);
	    
	    // PCA button layout for rows
	    LinearLayout linearLayoutPCAButtonContainer[] = new LinearLayout[numberOfEnabledPCAButton];
	    // A zero width with weight 1.0 makes the cells of a row share its width equally, so a
	    // short last row stretches its cells.
	    LinearLayout.LayoutParams PCAButtonContainer = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,1.0f);
	    PCAButtonContainer.setMargins(5, 5, 5, 5);
	    for(int i=0;i<numberOfEnabledPCAButton;i++){
	    	linearLayoutPCAButtonContainer[i]= new LinearLayout(getActivity());
	    	linearLayoutPCAButtonContainer[i].setLayoutParams(PCAButtonContainer);
	    	linearLayoutPCAButtonContainer[i].setOrientation(LinearLayout.VERTICAL);
	    }

	    // This loop must use the same test as the counting loop, otherwise buttonCounter would run
	    // past the end of the cell array.
	    if(numberOfEnabledPCAButton!=0){
	    	int buttonCounter = 0;
			for(int i=0;i<256;i++) {
				if((mainActivity.getPCA(i,0)!='X' || mainActivity.getPCA(i,1)!='X')  &&  !"-".equals(mainActivity.getStringFromArray("pcaDescription", i+1))){
					linearLayoutPCAButtonContainer[buttonCounter].addView(pcaButtons[i]);
					// Only channels marked 'W' in character 0 get a slider under the button; for
					// the others the button fills the whole cell.
					if(mainActivity.getPCA(i,0)=='W'){
						linearLayoutPCAButtonContainer[buttonCounter].addView(pcaSeekBar[i]);
					}
					else{
						pcaButtons[i].setLayoutParams(PCAButtonParams2);
					}
					linearLayoutPCAButtonContainer[buttonCounter].setBackgroundColor(getResources().getColor(R.color.menu_background_dark));
					buttonCounter++;
				}
			}
	    }
	    
	    // PCAs row layout
	    LinearLayout linearLayoutPCARow [] = new LinearLayout[numberOfPCARows];
	    LinearLayout.LayoutParams paramsPCAsRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	    for(int i=0;i<numberOfPCARows;i++){
	    	linearLayoutPCARow[i] = new LinearLayout(getActivity());
	    	linearLayoutPCARow[i].setLayoutParams(paramsPCAsRow);
	    	linearLayoutPCARow[i].setOrientation(LinearLayout.HORIZONTAL);
	    }
	    
	    // Add PCA button to rows
	    for(int i=0;i<numberOfEnabledPCAButton;i++) linearLayoutPCARow[i/numberOfPCAButtonsInRow].addView(linearLayoutPCAButtonContainer[i]);
	    for(int i=0;i<numberOfPCARows;i++) linearLayoutPCAs.addView(linearLayoutPCARow[i]);

	    // Join to scroll view
	    scrollViewPCAs.addView(linearLayoutPCAs);
	    // The scroll is posted so it runs after the content has been laid out; scrolling earlier
	    // could be clamped before the content has any height.
	    scrollViewPCAs.post(new Runnable() {
	        public void run() {
	        	scrollViewPCAs.scrollTo(0, scrollYPCAs);
	        }
	    });
	    
	    // App title 
	    TextView PCALabel = new TextView(getActivity());  
	    PCALabel.setLayoutParams(labelParams);
	    PCALabel.setGravity(Gravity.CENTER);
	    PCALabel.setBackgroundColor(Color.parseColor("#191919"));
	    PCALabel.setPadding(0, 10, 0, 10);
	    PCALabel.setTextSize(20); 
	    PCALabel.setText("Output");
	    PCALabel.setTextSize(20);
	    screen.addView(PCALabel);
	    
	    // Add Speech row
	    if(speechTurnedOn){
	    	// row 
	    	LinearLayout _speechRow = new LinearLayout(getActivity());  // ROW LAYOUT
	    	_speechRow.setBackgroundColor(getResources().getColor(R.color.menu_background_mid));
	    	_speechRow.setLayoutParams(matchWrapParams);
	    	
	    	// text
	        TextView _Speech = new TextView(getActivity());
	        _Speech.setLayoutParams(matchWrapParams);
	        _Speech.setId(R.id.speechText);
	        _Speech.setText(speechText);
	        _Speech.setTextSize(20);
	        _Speech.setBackgroundColor(getResources().getColor(R.color.menu_background_mid));

	        // mic ICON
	        ImageView _Microphone = new ImageView(getActivity());
	        _Microphone.setLayoutParams(wrapMatchParams);
	        if(mainActivity.getBoolean("speeching")==true)
	        	_Microphone.setBackgroundColor(getResources().getColor(R.color.menu_background_light));
	        else 
	        	_Microphone.setBackgroundColor(getResources().getColor(R.color.menu_background_mid));
	        _Microphone.setImageResource(R.drawable.ic_mic_none_white_40dp);
	        _Microphone.setId(R.id.speechMic);
	        _Microphone.setPadding(10, 10, 10, 10);
	        _Microphone.getLayoutParams().height = 150;	        
	        _Microphone.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	((MainActivity) getActivity()).setBoolean("micButton", true);					            	
	            }
	        });

			// add mic ICON and text to Speech row
			_speechRow.addView(_Microphone);
			_speechRow.addView(_Speech); 
			
			// add Speech row to screen
			screen.addView(_speechRow);
		}
	    
	    // No dimmer message
	    TextView noRelays = new TextView(getActivity());
	    LinearLayout.LayoutParams noRelaysParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);  	    
	    // With no enabled channel, a message replaces the scroll view, so the empty grid is never
	    // shown.
	    if(numberOfEnabledPCAButton==0){  
	    	noRelays.setLayoutParams(noRelaysParams);
	    	noRelays.setGravity(Gravity.CENTER);
	    	noRelays.setBackgroundColor(Color.parseColor("#222222"));
	    	noRelays.setPadding(0, 10, 0, 10);
	    	noRelays.setTextSize(20); 
	    	noRelays.setText("Sorry!\nYou don't have permission\n to any dimmer!");
	    	noRelays.setTextSize(20);
	    	screen.addView(noRelays);
	    }
	    else screen.addView(scrollViewPCAs);	// Add scroll view to screen
	    
	    // The inflated root is cast to ViewGroup, so fragment_index must have a ViewGroup as its
	    // root.
	    viewGroup.addView(screen);
	}
	
	@Override
	public void onPause(){
		super.onPause();		
		// Saves the current offset so the next onViewCreated can restore it through the posted
		// scrollTo.
		scrollYPCAs=scrollViewPCAs.getScrollY();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
