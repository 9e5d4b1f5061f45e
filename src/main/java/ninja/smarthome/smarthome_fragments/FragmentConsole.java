/*
 * Provides a console screen whose buttons pass work to MainActivity: Ping triggers its Ping
 * method, Send passes the edit text to send, Refresh copies the stored "inComing" string into the
 * message view, and Exit calls StartTimer and then detaches the fragment. The views come from the
 * fragment_console layout by id.
 */
package ninja.smarthome.smarthome_fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

public class FragmentConsole extends Fragment {

    EditText editText;
    /**
     * Static, so one reference is shared by every instance of this class; each onCreateView
     * replaces it with the newest layout's view.
     */
    static TextView txtMessagesReceived;
    ScrollView scrollView;

    FragmentConsole frag = this;			//used by the exit listener to detach this fragment


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_console, container, false);

        txtMessagesReceived = (TextView) view.findViewById(R.id.txtMessagesReceived);
        editText = (EditText) view.findViewById(R.id.editText);

        Button _pingButton = (Button) view.findViewById(R.id.ping);
        _pingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.Ping();

            }
        });

        Button _sendButton = (Button) view.findViewById(R.id.button_console_send);
        _sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MainActivity mainActivity = (MainActivity) getActivity();
                // Sends the text exactly as typed, including an empty string; the field is not
                // cleared afterwards.
                mainActivity.send(editText.getText().toString());

            }
        });

        Button _refreshButton = (Button) view.findViewById(R.id.button_console_refresh);
        _refreshButton.setTextSize(12);
        _refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MainActivity mainActivity = (MainActivity) getActivity();
                // Replaces the whole display with the stored string rather than adding to it.
                txtMessagesReceived.setText(mainActivity.getString("inComing"));

            }
        });

        Button _exitButton = (Button) view.findViewById(R.id.button_console_exit);
        _exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MainActivity mainActivity = ((MainActivity) getActivity());
                // StartTimer is called before the detach is committed; frag is needed because
                // "this" here is the listener.
                mainActivity.StartTimer();
                mainActivity.getFragmentManager().beginTransaction().detach(frag).commit();       // FragmentConsole frag

            }
        });

        return view;
    }


}
