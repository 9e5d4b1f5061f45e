/*
 * Builds the server-selection screen in code from slot data that it reads from MainActivity, and
 * hands any choice the user makes back to MainActivity. onCreateView first copies each slot's
 * active flag and name into local arrays and counts the active slots. It then moves the selection
 * to an active slot if needed and builds one toggle button per slot, showing only the active ones.
 * Below them sit a log-out button and, while a slot is free, a new-server button. Clicks call
 * MainActivity's ChangeServerTo, setInt and callConnectionFragment rather than changing any state
 * here.
 */
package ninja.smarthome.smarthome_fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class FragmentServerSelector extends Fragment
{
    /**
     * Vertical scroll offset, applied to the list each time the view is built; this class only
     * reads it.
     */
    public static int scrollY = 0;
    ScrollView scrollView;
    private int serverSlotQuantity;
    /**
     * Fixed at ten entries, so the loops below assume serverSlotQuantity is at most 10.
     */
    private boolean[] _serverActive = new boolean[10];
    private String[] _serverName = new String[10];
    private int actualServer = 0;

    public static final  FragmentServerSelector newInstance()
    {
        return new FragmentServerSelector();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Counts the slots flagged active; it decides whether the new-server button is shown.
        int activeServerQuantity = 0;
        MainActivity mainActivity = (MainActivity)getActivity();
        serverSlotQuantity = mainActivity.getInt("serverSlotQuantity");
        actualServer = mainActivity.getInt("actualServer");
        for(int i = 0; i < serverSlotQuantity; i++)
        {
            _serverActive[i] = mainActivity.getBooleanFromArray("_serverActive",i);
            _serverName[i] = mainActivity.getStringFromArray("_serverName",i);
        }
        for(int i = 0; i < serverSlotQuantity; i++)
        {
            if(_serverActive[i]) activeServerQuantity++;
        }
        // With no active server, the connection fragment is requested, but building this view
        // still continues.
        if(activeServerQuantity == 0)
        {
            mainActivity.callConnectionFragment();
        }
        // If the stored selection is inactive, MainActivity switches to the lowest-numbered active
        // slot; for example, with flags {false, true, true} it switches to slot 1.
        if(!_serverActive[actualServer])
        {
            for(int i = 0; i < serverSlotQuantity; i++)
            {
                if(_serverActive[i])
                {
                    mainActivity.ChangeServerTo(i);
                    break;
                }
            }
        }
        // The root is cast to ViewGroup below, so fragment_index must have a ViewGroup at its
        // root.
        View view =  inflater.inflate(R.layout.fragment_index, container, false);
        if(mainActivity.getBoolean("_alarmActive")) view.setBackgroundColor(Color.parseColor("#aa2233"));
        ViewGroup viewGroup = (ViewGroup) view;
        LinearLayout screen = new LinearLayout(getActivity());
        LinearLayout.LayoutParams matchWrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams wrapWrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams matchMatchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        scrollView = new ScrollView(getActivity());
        scrollView.setLayoutParams(matchMatchParams);
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setLayoutParams(matchMatchParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Every slot gets a button so that indices line up with slots, but only active slots are
        // added to the layout later.
        final ToggleButton[] serverButtons = new ToggleButton[serverSlotQuantity];
        for(int i = 0; i < serverSlotQuantity; i++)
        {
            serverButtons[i] = new ToggleButton(getActivity());
            serverButtons[i].setLayoutParams(matchWrapParams);
            serverButtons[i].setTextOn(_serverName[i]);
            serverButtons[i].setTextOff(_serverName[i]);
            // A null transformation method shows server names as entered, with no all-caps
            // transformation.
            serverButtons[i].setTransformationMethod(null);
            if(actualServer == i)
            {
                serverButtons[i].setChecked(true);
                // MULTIPLY tints the default button background, so the selected slot is drawn
                // lighter than the others.
                serverButtons[i].getBackground().setColorFilter(getResources().getColor(R.color.menu_background_light), PorterDuff.Mode.MULTIPLY);
            }
            else
            {
                // White text for unselected buttons on the dark tint.
                serverButtons[i].setTextColor(Color.WHITE);
                serverButtons[i].getBackground().setColorFilter(getResources().getColor(R.color.menu_background_dark), PorterDuff.Mode.MULTIPLY);
                serverButtons[i].setChecked(false);
            }
            // A final copy of the loop index lets each listener capture its own slot number.
            final int serverIndex = i;
            serverButtons[i].setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    MainActivity mainActivity = (MainActivity)getActivity();
                    mainActivity.ChangeServerTo(serverIndex);
                }
            });
            // A long press selects this slot and opens the connection fragment for it.
            serverButtons[i].setOnLongClickListener(new View.OnLongClickListener()
            {
                public boolean onLongClick(View v)
                {
                    MainActivity mainActivity = (MainActivity)getActivity();
                    mainActivity.setInt("actualServer", serverIndex);
                    mainActivity.callConnectionFragment();
                    return false;
                }
            });
        }
        // Zero width with weight 1 lets the two bottom buttons split the row equally.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        buttonParams.gravity = Gravity.BOTTOM;
        Button _newSlotButton = new Button(getActivity());
        _newSlotButton.setLayoutParams(buttonParams);
        _newSlotButton.getBackground().setColorFilter(getResources().getColor(R.color.menu_background_light), PorterDuff.Mode.MULTIPLY);
        _newSlotButton.setText(R.string.New_Server);
        _newSlotButton.setTransformationMethod(null);
        _newSlotButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                MainActivity mainActivity = (MainActivity)getActivity();
                int i = 0;
                // Scans for the first inactive slot; for example, with three slots flagged {true,
                // false, true} it stops at 1. That slot is then made the current one and the
                // connection fragment is opened.
                for(; i <= serverSlotQuantity; i++)
                {
                    if(_serverActive[i] == false) break;
                }
                if(i != serverSlotQuantity)
                {
                    mainActivity.setInt("actualServer", i);
                    mainActivity.callConnectionFragment();
                }
            }
        });
        Button _logOutButton = new Button(getActivity());
        _logOutButton.setText(R.string.Log_out);
        _logOutButton.getBackground().setColorFilter(getResources().getColor(R.color.menu_background_light), PorterDuff.Mode.MULTIPLY);
        _logOutButton.setTransformationMethod(null);
        // Only a long press logs out; a short tap has no listener.
        _logOutButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            public boolean onLongClick(View v)
            {
                MainActivity mainActivity = (MainActivity)getActivity();
                // Clears the stored password of every slot and then saves, so the cleared
                // passwords are written to the settings.
                for(int i = 0; i < serverSlotQuantity; i++)
                {
                    mainActivity.setStringInArray("_password", i, null);
                }
                mainActivity.saveSettings();
                mainActivity.setInt("needRefresh", 254);
                mainActivity.CloseSocket();
                mainActivity.ClearVariables();
                Toast.makeText(getActivity(), R.string.You_are_logged_out, Toast.LENGTH_LONG).show();
                return false;
            }
        });
        // Only active slots appear, in slot order.
        for(int i = 0; i < serverSlotQuantity; i++)
        {
            if(_serverActive[i]) linearLayout.addView(serverButtons[i]);
        }
        LinearLayout LLbuttons = new LinearLayout(getActivity());
        LLbuttons.setLayoutParams(matchMatchParams);
        LLbuttons.setGravity(Gravity.BOTTOM);
        // When every slot is active, no free slot remains, so the log-out button fills the row
        // alone. Otherwise it shares the row with the new-server button.
        if(activeServerQuantity == serverSlotQuantity)
        {
            _logOutButton.setLayoutParams(matchWrapParams);
            LLbuttons.addView(_logOutButton);
        }
        else
        {
            _logOutButton.setLayoutParams(buttonParams);
            LLbuttons.addView(_logOutButton);
            LLbuttons.addView(_newSlotButton);
        }
        linearLayout.addView(LLbuttons);
        scrollView.setPadding(40, 10, 40, 10);
        scrollView.addView(linearLayout);
        // The scroll is posted so that it runs after layout; scrolling an unmeasured ScrollView
        // would have no effect.
        scrollView.post(new Runnable()
        {
            public void run()
            {
                scrollView.scrollBy(0, scrollY);
            }
        });
        // A fixed header drawn above the ScrollView, so it stays in place while the list scrolls.
        TextView serverListLabel = new TextView(getActivity());
        serverListLabel.setLayoutParams(matchWrapParams);
        serverListLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        serverListLabel.setBackgroundColor(Color.parseColor("#191919"));
        serverListLabel.setPadding(0, 10, 0, 10);
        serverListLabel.setTextSize(20);
        serverListLabel.setText(R.string.Server_list);
        serverListLabel.setTextSize(20);
        screen.setLayoutParams(matchMatchParams);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(serverListLabel);
        screen.addView(scrollView);
        viewGroup.addView(screen);
        return view;
    }
}
