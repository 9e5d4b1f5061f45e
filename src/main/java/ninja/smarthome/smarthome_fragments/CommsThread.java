package ninja.smarthome.smarthome_fragments;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * Reads lines from a socket and forwards each line, and each end-of-transmission mark, to
 * MainActivity.UIupdater with what 0; write() sends raw bytes on the same socket.
 */
public class CommsThread extends Thread {

    static boolean __debugable = true;

    private final Socket socket;
    private InputStream inputStream = null;
    private final OutputStream outputStream;


    public CommsThread(Socket sock) {

        socket = sock;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // Get the input and output streams, using temp objects because the output stream member is final
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            if (__debugable) Log.d("Socket-e Chat", e.getLocalizedMessage());
        }

        // If getting either stream failed, that field stays null.
        inputStream = tmpIn;
        outputStream = tmpOut;
    }

    public void run() {

        // Get message from server
        int incomingByte = 0;
        byte lastByte;
        byte[] msgBuffer;
        int messageLength = 0; // message length in bytes (characters)

        byte[][] message = new byte[10][4096]; // 10 rows x 4096 bytes (characters)
        int row = 0; // row used to store messages in message[]

        while (true) {

            try {
                // read() below is only reached when bytes are already buffered, so it never blocks
                // waiting for data.
                if (inputStream.available() != 0) {

                    socket.setSoTimeout(2000); // 2 seconds
                    // lastByte starts at 0, so a '.' or '!' as the very first byte also counts as
                    // end of transmission.
                    lastByte = (byte) incomingByte; // remember previous

                    incomingByte = inputStream.read();
                    Log.d("inComingByte:", " " + (char) incomingByte);

                    // Transmission ends with character '.' or '!' received right after a newline (or a 0)
                    if ((incomingByte == '.' || incomingByte == '!') && (lastByte == '\n' || lastByte == 0)) {
                        // send EOS notification
                        msgBuffer = new byte[2];
                        // The second byte stays 0 and arg1 is 2, so the handler always gets a
                        // 2-byte buffer for this notice.
                        msgBuffer[0] = (byte) incomingByte;
                        MainActivity.UIupdater.obtainMessage(0, msgBuffer.length, -1,
                                msgBuffer).sendToTarget();
                        if (__debugable) Log.d("Sockets", "CommsThread Get EndOfCommunication....");
                    } else {
                        // regular char save in message
                        message[row][messageLength] = (byte) incomingByte;
                        messageLength++; // incremental index
                        // This fires after 4095 stored bytes, so index 4095 is never written and a
                        // line holds at most 4094 bytes plus '\n'.
                        if (messageLength == 4095) {  // overrun buffer, produce EOS
                            msgBuffer = new byte[2];
                            msgBuffer[0] = '.';
                            MainActivity.UIupdater.obtainMessage(0, msgBuffer.length, -1,
                                    msgBuffer).sendToTarget();
                            if (__debugable)
                                Log.d("Sockets", "CommsThread OVERRUN - EndOfCommunication....");
                            // drop the overlong line and start storing anew
                            messageLength = 0;

                        } else if (message[row][messageLength - 1] == '\n' && messageLength != 0 ) {
                            // message lines are separated by \n

                            // send a copy of the line (message): the row is reused for later lines
                            MainActivity.UIupdater.obtainMessage(0, messageLength, -1,
                                    message[row].clone()).sendToTarget();

                            // Drops the trailing '\n' and is used only for the log line.
                            String msg = new String(Arrays.copyOfRange(message[row],
                                    0, messageLength - 1));
                            if (__debugable) Log.d("Sockets", "CommsThread Get Message:" + msg);

                            // increase message row used for potential multiline message
                            row++;
                            // Only rows 0 to 8 are used, and each is reused in turn.
                            if (row == 9) row = 0;
                            // reset and start storing new message in message[][]
                            messageLength = 0;
                        }
                    }
                }

            } catch (IOException e) {
                // Any read error closes the socket and ends the thread.
                inputStream = null;
                if (__debugable) Log.d("Sockets-e", "-----CommsThread inputStream error....");
                if (__debugable) Log.d("Sockets-e", e.getLocalizedMessage());
                try {
                    socket.close();
                } catch (IOException eo) {
                    if (__debugable) Log.d("Sockets-e", "-----Socket.close error....");
                    if (__debugable) Log.d("Sockets-e", eo.getLocalizedMessage());
                }
                return;
            }
        }
    }

    public void write(byte[] buffer) {
        try {
            /*** WRITE data ********************************************/

            String msg = new String(buffer);
            if (__debugable)
            Log.d("Sockets", "CommsThread WRITE :" + msg);

            socket.setSoTimeout(1000);
            outputStream.write(buffer);

        } catch (IOException e) {
            if (__debugable) Log.d("Sockets-e", "CommsThread WRITE ERROR....");
            if (__debugable) Log.d("Sockets-e", e.getLocalizedMessage());
            // Closing the shared socket here also makes the reader loop's next call fail, so run()
            // ends too.
            cancel();
        }
    }

    public void cancel() {
        try {
            if (__debugable) Log.d("Sockets", "CommsThread cancel - SOCKET CLOSE");
            socket.close();
        } catch (IOException e) {
            if (__debugable) Log.d("Sockets-e", "CommsThread CANCEL ERROR....");
            if (__debugable) Log.d("Sockets-e", e.getLocalizedMessage());
        }
    }
}
