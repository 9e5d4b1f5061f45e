/*
 * Shows and edits the connection settings of one server slot, reading them from MainActivity when
 * the view is built and writing them back when a button is pressed. onCreateView loads each value
 * into a field, builds a scrollable form of label and edit-text rows plus two status lines, and
 * wires three buttons: Ok and Apply store the edited values, while Log out clears only the
 * password. Ok, Log out and the menu's delete item each set "fragmentConnectionActive" to false
 * and then detach the fragment through frag. Apply keeps the screen open. The slot index
 * actualServer is read once, at view creation, and is used by every write of "_serverActive".
 */
package ninja.smarthome.smarthome_fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class FragmentConnection extends Fragment {

    FragmentConnection frag = this;											//used by the click listeners to detach this fragment
    String serverName, serverAddress, password, username;
    ScrollView scrollView;
    public static int scrollY = 0; //scroll position applied once the scrollView is laid out

    /**
     * Label views shown left of each edit field; they are fields so the width pass at the end of
     * onCreateView can give them all the same width.
     */
    TextView __serverAddress, __serverName, __port, __HTMLport, __refresh, __username, __password;
    /**
     * Values loaded in onCreateView and overwritten by the button handlers; actualServer is the
     * index passed to setBooleanInArray("_serverActive", ...).
     */
    int port, HTMLport, refresh, actualServer;

    public static final FragmentConnection newInstance() {		//factory method
        return new FragmentConnection();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {			//onCreate only necessary to inform framework about optionsmenu
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout for this fragment
        final MainActivity mainActivity = ((MainActivity) getActivity());
        // Every path that leaves this screen (Ok, Log out, delete) sets this flag back to false
        // before detaching; Apply leaves it true because the screen stays open.
        mainActivity.setBoolean("fragmentConnectionActive", true);
        actualServer = mainActivity.getInt("actualServer");

        View retView = inflater.inflate(R.layout.fragment_index, container, false);

        serverName = mainActivity.getString("serverName");
        serverAddress = mainActivity.getString("serverAddress");
        port = mainActivity.getInt("port");
        HTMLport = mainActivity.getInt("HTMLport");
        refresh = mainActivity.getInt("_refresh_timer");
        username = mainActivity.getString("username");
        password = mainActivity.getString("password");

        final LinearLayout.LayoutParams labelParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final LinearLayout.LayoutParams textParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final LinearLayout.LayoutParams editTextParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Assumes the root of fragment_index is a ViewGroup; the whole generated form is added to
        // it at the end, so a non-ViewGroup root would throw ClassCastException.
        ViewGroup viewGroup = (ViewGroup) retView; 					// already holding a layout


        LinearLayout screen = new LinearLayout(getActivity());
        LinearLayout.LayoutParams screenParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        screen.setLayoutParams(screenParams);
        screen.setOrientation(LinearLayout.VERTICAL);

        scrollView = new ScrollView(getActivity());
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout linearLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams linearLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        __serverName = new TextView(getActivity());
        __serverAddress = new TextView(getActivity());
        __port = new TextView(getActivity());
        __HTMLport = new TextView(getActivity());
        __refresh = new TextView(getActivity());
        __username = new TextView(getActivity());
        __password = new TextView(getActivity());

        __serverName.setLayoutParams(textParams);
        __serverAddress.setLayoutParams(textParams);
        __port.setLayoutParams(textParams);
        __HTMLport.setLayoutParams(textParams);
        __refresh.setLayoutParams(textParams);
        __username.setLayoutParams(textParams);
        __password.setLayoutParams(textParams);

        __serverName.setText(R.string.Server_name);
        __serverAddress.setText(R.string.serverAddress);
        __port.setText("Port");
        __HTMLport.setText("HTML Port");
        __refresh.setText(R.string.Refresh);
        __username.setText(R.string.username);
        __password.setText(R.string.password);

        final EditText _serverName = new EditText(getActivity());
        final EditText _serverAddress = new EditText(getActivity());
        final EditText _port = new EditText(getActivity());
        final EditText _HTMLport = new EditText(getActivity());
        final EditText _refresh = new EditText(getActivity());
        final EditText _username = new EditText(getActivity());
        final EditText _password = new EditText(getActivity());

        _serverName.setSingleLine();
        _serverAddress.setSingleLine();
        _port.setSingleLine();
        _HTMLport.setSingleLine();
        _refresh.setSingleLine();
        _username.setSingleLine();
        _password.setSingleLine();

        _serverName.setLayoutParams(editTextParams);
        _serverAddress.setLayoutParams(editTextParams);
        _port.setLayoutParams(editTextParams);
        _HTMLport.setLayoutParams(editTextParams);
        _refresh.setLayoutParams(editTextParams);
        _username.setLayoutParams(editTextParams);
        _password.setLayoutParams(editTextParams);

        // Number-only keyboards for the three numeric fields reduce, but do not rule out, text
        // that the Integer.valueOf parsing in the handlers would reject.
        _port.setInputType(InputType.TYPE_CLASS_NUMBER);
        _HTMLport.setInputType(InputType.TYPE_CLASS_NUMBER);
        _refresh.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The password variation must be combined with TYPE_CLASS_TEXT; it masks the typed
        // characters.
        _password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        _serverName.setText(serverName, TextView.BufferType.EDITABLE);
        _serverAddress.setText(serverAddress, TextView.BufferType.EDITABLE);
        _port.setText(String.valueOf(port), TextView.BufferType.EDITABLE);
        _HTMLport.setText(String.valueOf(HTMLport), TextView.BufferType.EDITABLE);
        _refresh.setText(String.valueOf(refresh), TextView.BufferType.EDITABLE);
        _username.setText(username, TextView.BufferType.EDITABLE);
        _password.setText(password, TextView.BufferType.EDITABLE);


        // Width 0 with weight 1.0 makes the three buttons split the row equally; the one params
        // object is shared by all three.
        LinearLayout.LayoutParams buttonParams =
                new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        final Button _okButton = new Button(getActivity());
        final Button _applyButton = new Button(getActivity());
        final Button _logOutButton = new Button(getActivity());


        _okButton.setLayoutParams(buttonParams);
        _okButton.setText("Ok");
        // Removing the transformation method shows the button text exactly as set, without the
        // theme's all-caps conversion.
        _okButton.setTransformationMethod(null);
        _okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The string fields are copied before the numbers are parsed, so a failed parse
                // leaves them changed in memory but not stored; for example port "8080" and HTML
                // port "" set port to 8080, then HTMLport throws and the handler returns with
                // nothing written to MainActivity.
                username = _username.getText().toString();
                password = _password.getText().toString();
                serverName = _serverName.getText().toString();
                serverAddress = _serverAddress.getText().toString();
                // An empty or non-numeric number field stores nothing and keeps the screen open.
                try {
                    port = Integer.valueOf(_port.getText().toString());
                    HTMLport = Integer.valueOf(_HTMLport.getText().toString());
                    refresh = Integer.valueOf(_refresh.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }

                // Stores every edited value under its settings key, then calls saveSettings and
                // ClearVariables only after all setters have run.
                final MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.setBooleanInArray("_serverActive", actualServer, true);      // could be a new entry in which this server data is saved
                mainActivity.setString("serverName", serverName);
                mainActivity.setString("serverAddress", serverAddress);
                mainActivity.setInt("port", port);
                mainActivity.setInt("HTMLport", HTMLport);
                mainActivity.setInt("_refresh_timer", refresh);
                mainActivity.setString("password", password);
                mainActivity.setString("username", username);
                mainActivity.setBoolean("ping", false);
                // Written only when it is currently false, so afterwards "hostAvailable" is true
                // either way.
                if (!mainActivity.getBoolean("hostAvailable")) mainActivity.setBoolean("hostAvailable", true);
                // Stores 254 under "needRefresh" and 0 under "_callDesc"; the Apply handler stores
                // the same values.
                mainActivity.setInt("needRefresh", 254);
                mainActivity.setInt("_callDesc", 0);
                mainActivity.saveSettings();
                mainActivity.ClearVariables();

                mainActivity.setBoolean("fragmentConnectionActive", false);
                // frag is used because inside this anonymous listener "this" is the listener, not
                // the fragment; the flag is cleared first, matching the other exit paths.
                mainActivity.getFragmentManager().beginTransaction().detach(frag).commit();


            }
        });

        _applyButton.setLayoutParams(buttonParams);
        _applyButton.setText(R.string.Apply);
        _applyButton.setTransformationMethod(null);
        // Runs the same parse-and-store sequence as Ok, including the early return on a bad
        // number, but does not clear "fragmentConnectionActive" or detach, so the form stays on
        // screen.
        _applyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                username = _username.getText().toString();
                password = _password.getText().toString();
                serverName = _serverName.getText().toString();
                serverAddress = _serverAddress.getText().toString();
                try {
                    port = Integer.valueOf(_port.getText().toString());
                    HTMLport = Integer.valueOf(_HTMLport.getText().toString());
                    refresh = Integer.valueOf(_refresh.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }

                final MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.setBooleanInArray("_serverActive", actualServer, true);
                mainActivity.setString("serverName", serverName);
                mainActivity.setString("serverAddress", serverAddress);
                mainActivity.setInt("port", port);
                mainActivity.setInt("HTMLport", HTMLport);
                mainActivity.setInt("_refresh_timer", refresh);
                mainActivity.setString("password", password);
                mainActivity.setString("username", username);
                mainActivity.setBoolean("ping", false);
                if (!mainActivity.getBoolean("hostAvailable")) mainActivity.setBoolean("hostAvailable", true);
                mainActivity.setInt("needRefresh", 254);
                mainActivity.setInt("_callDesc", 0);
                mainActivity.saveSettings();
                mainActivity.ClearVariables();


            }
        });

        _logOutButton.setLayoutParams(buttonParams);
        _logOutButton.setText(R.string.Log_out);
        _logOutButton.setTransformationMethod(null);
        _logOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Only the password is reset to an empty string; name, address, ports and username
                // stay stored.
                password = "";

                final MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.setString("password", password);
                mainActivity.saveSettings();
                // Unlike Ok and Apply, "needRefresh" becomes 0 and CloseSocket is called before
                // ClearVariables and the detach.
                mainActivity.setInt("needRefresh", 0);
                mainActivity.CloseSocket();
                mainActivity.ClearVariables();

                mainActivity.setBoolean("fragmentConnectionActive", false);
                mainActivity.getFragmentManager().beginTransaction().detach(frag).commit();

            }
        });


        // arrays initialized
        LinearLayout linearLayoutRow[] = {null, null, null, null, null, null, null, null};

        LinearLayout.LayoutParams linearLayoutRowParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        for (int i = 0; i < linearLayoutRow.length; i++) {
            linearLayoutRow[i] = new LinearLayout(getActivity());
            // One params object is shared by all rows, each filling the width and wrapping its
            // height.
            linearLayoutRow[i].setLayoutParams(linearLayoutRowParams);
            linearLayoutRow[i].setOrientation(LinearLayout.HORIZONTAL);
        }

        linearLayoutRow[0].addView(__serverName);
        linearLayoutRow[0].addView(_serverName);
        linearLayout.addView(linearLayoutRow[0]);

        linearLayoutRow[1].addView(__serverAddress);
        linearLayoutRow[1].addView(_serverAddress);
        linearLayout.addView(linearLayoutRow[1]);

        final TextView hostAvailable = new TextView(getActivity());
        hostAvailable.setLayoutParams(labelParams);
        hostAvailable.setGravity(Gravity.RIGHT);
        hostAvailable.setPadding(0, 0, 30, 0);
        hostAvailable.setTextSize(15);
        // The status text is chosen once from "hostAvailable" when the view is built; nothing in
        // this class updates it while the screen is open.
        if (mainActivity.getBoolean("hostAvailable"))
            hostAvailable.setText(R.string.Host_available);
        else
            hostAvailable.setText(R.string.Host_not_available);
        linearLayout.addView(hostAvailable);

        linearLayoutRow[2].addView(__port);
        linearLayoutRow[2].addView(_port);
        linearLayout.addView(linearLayoutRow[2]);

        linearLayoutRow[3].addView(__HTMLport);
        linearLayoutRow[3].addView(_HTMLport);
        linearLayout.addView(linearLayoutRow[3]);

        linearLayoutRow[4].addView(__refresh);
        linearLayoutRow[4].addView(_refresh);
        linearLayout.addView(linearLayoutRow[4]);

        final TextView ping = new TextView(getActivity());
        ping.setLayoutParams(labelParams);
        ping.setGravity(Gravity.RIGHT);
        ping.setPadding(0, 0, 30, 0);
        ping.setTextSize(15);
        if (mainActivity.getBoolean("ping"))
            ping.setText(R.string.Server_connected);
        else
            ping.setText(R.string.Port_not_responding);

        // The ping line appears only when the host is marked available, so a missing host shows
        // one status line instead of two.
        if (mainActivity.getBoolean("hostAvailable")) {
            linearLayout.addView(ping);
        }

        linearLayoutRow[5].addView(__username);
        linearLayoutRow[5].addView(_username);
        linearLayout.addView(linearLayoutRow[5]);

        linearLayoutRow[6].addView(__password);
        linearLayoutRow[6].addView(_password);
        linearLayout.addView(linearLayoutRow[6]);

        // Buttons appear left to right as Log out, Apply, Ok.
        linearLayoutRow[7].addView(_logOutButton);
        linearLayoutRow[7].addView(_applyButton);
        linearLayoutRow[7].addView(_okButton);
        linearLayout.addView(linearLayoutRow[7]);

        scrollView.setPadding(40, 10, 40, 10);
        scrollView.addView(linearLayout);

        // Posting defers the scroll until after layout, when the content has a height; scrollBy is
        // relative, and a newly built view starts at 0, so it ends at scrollY. scrollY is static,
        // so it is shared by all instances of this class.
        scrollView.post(new Runnable() {      // runs after the view has been laid out
            @Override
            public void run() {
                scrollView.scrollBy(0, scrollY);     // restore the saved scroll position
            }
        });

        TextView connectionLabel = new TextView(getActivity());
        connectionLabel.setLayoutParams(labelParams);
        connectionLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // The header gets a dark gray background.
        connectionLabel.setBackgroundColor(Color.parseColor("#222222"));
        connectionLabel.setPadding(0, 10, 0, 10);
        connectionLabel.setTextSize(20);
        connectionLabel.setText(R.string.Connection_details);
        connectionLabel.setTextSize(20);

        screen.addView(connectionLabel);
        screen.addView(scrollView);
        viewGroup.addView(screen);


        // width is in pixels
        int _width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
        __serverAddress.setWidth(_width);
        __serverName.setWidth(_width);
        __port.setWidth(_width);
        __HTMLport.setWidth(_width);
        __refresh.setWidth(_width);
        __username.setWidth(_width);
        __password.setWidth(_width);

        // Returns the inflated root, which now holds screen, the header and the scroll view.
        return retView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates menu_connection; this callback only runs because onCreate called
        // setHasOptionsMenu(true).
        inflater.inflate(R.menu.menu_connection, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 			//Handling click on delete symbol -> remove server from list
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.delete_slot:
                MainActivity mainActivity = (MainActivity) getActivity();
                // Marks the slot inactive, sets the four strings to null and resets the numbers to
                // port 843, HTML port 80 and refresh 5, then stores 1 under "needRefresh" before
                // detaching.
                mainActivity.setBooleanInArray("_serverActive", actualServer, false);
                mainActivity.setString("serverAddress", null);
                mainActivity.setString("serverName", null);
                mainActivity.setString("username", null);
                mainActivity.setString("password", null);
                mainActivity.setInt("port", 843);
                mainActivity.setInt("HTMLport", 80);
                mainActivity.setInt("_refresh_timer", 5);
                mainActivity.setInt("needRefresh", 1);
                mainActivity.setBoolean("fragmentConnectionActive", false);
                mainActivity.getFragmentManager().beginTransaction().detach(frag).commit();

                // Returning true reports the delete item as handled.
                return true;

            default:
                // Any other menu item goes to the framework's default handling.
                return super.onOptionsItemSelected(item);
        }
    }

}
