/*
 * Runs an RFCOMM Bluetooth server that receives fixed-size input packets from remote clients and
 * passes the decoded values to an InputForwardingListener. The static init creates the instance,
 * and its constructor starts an accept thread. Each accepted connection gets its own reader thread
 * that runs updateFromStream. The volatile mRunning flag is shared by all these threads:
 * stopServer clears it and closes the server socket, and each loop checks it before its next
 * accept or packet. Listener callbacks are invoked on those reader threads, not on the thread that
 * called init.
 */
package com.lorletix.bluetooth.inputreceiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

public class InputForwarding {
    private static final String TAG = "BluetoothInputForwarding";
    
    /**
     * Values of the first packet byte that choose how updateFromStream decodes the other eight
     * bytes; a packet with any other value is read and then ignored.
     */
    private static final byte COMMAND_TYPE_SENSOR = 0;
    private static final byte COMMAND_TYPE_TOUCH  = 1;
    private static final byte COMMAND_TYPE_EVENT  = 2;
    
    /**
     * NAME and this UUID go into the service record, and a client has to connect with the same
     * UUID to reach this server.
     */
    private static final UUID APP_UUID = UUID.fromString("003828c4-9e52-494d-9721-cb3e1e0bc514");
    private static final String NAME = "com.lorletix.bluetooth.Controller";

    /**
     * Instance held between init and destroy.
     */
    private static InputForwarding mInputForwarding;

    /**
     * The constructor starts the accept thread, so it is already running when init returns.
     */
    public static void init(InputForwardingListener listener) {
        mInputForwarding = new InputForwarding(listener);
    }
    
    /**
     * Does nothing when no instance exists, so calls after the first have no effect.
     */
    public static void destroy() {
        if (mInputForwarding != null) {
            mInputForwarding.stopServer();
            mInputForwarding = null;
        }
    }
    
    private InputForwardingListener mListener;    
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Written by the accept thread and read by stopServer on another thread, hence volatile; it
     * stays null until the accept thread has opened it.
     */
    private volatile BluetoothServerSocket mSocket;
    private volatile boolean mRunning = false;
    
    public InputForwarding(InputForwardingListener listener) {
        mListener = listener;
        startServer();
    }
    
    public void stopServer() {
        mRunning = false;
        try {
            // Closing the server socket makes a blocked accept throw, which ends the accept
            // thread. If the thread has not yet opened the socket, it sees mRunning cleared and
            // closes the socket itself.
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startServer() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();         
        // Set before the thread starts so the accept loop does not exit on its first check.
        mRunning = true;
        new Thread(new Runnable() {            
            @Override
            public void run() {
                try {
                    mSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(NAME, APP_UUID);

                    while(mRunning) {
                        Log.v(TAG, "startServer() : wait for client");
                        // accept blocks until a client connects. Each connection is handed to its
                        // own thread, so the loop can accept the next client while earlier ones
                        // are still being read.
                        serverSide(mSocket.accept());
                    }                        

                    mSocket.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    
    /**
     * Reads one client connection on a new thread until the stream ends, a read fails or the
     * server stops, then closes the input stream.
     */
    private void serverSide(BluetoothSocket socket) {
        final BluetoothSocket s = socket;
        new Thread(new Runnable() {            
            @Override
            public void run() {
                Log.v(TAG, "serverSide() : connected");
                InputStream is = null;
                try {
                    is = s.getInputStream();                    
                    updateFromStream(is);                    
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    // Each packet is 9 bytes: a command byte followed by its big-endian payload.
    protected void updateFromStream(InputStream is) {
        final byte[] buffer = new byte[9];

        int len, read, command;
        int rotation_x, rotation_y, rotation_z, rotation_w;
        float touch_x, touch_y;

        while (mRunning) {
            try {
                // A single read may return fewer than 9 bytes, so reads repeat until the packet
                // is whole or the stream ends.
                len = 0;
                while (len < buffer.length
                        && (read = is.read(buffer, len, buffer.length - len)) != -1) {
                    len += read;
                }

                // Fewer than 9 bytes means the stream ended before or in the middle of a packet,
                // so this connection is finished.
                if (len == buffer.length) {
                    command = buffer[0];

                    if (command == COMMAND_TYPE_SENSOR) {
                        // Bytes 1 to 8 hold four signed big-endian 16-bit values that are passed
                        // on unscaled; for example, bytes 0x03 0xE8 give 1000.
                        rotation_x = ByteBuffer.wrap(buffer, 1, 2).getShort();
                        rotation_y = ByteBuffer.wrap(buffer, 3, 2).getShort();
                        rotation_z = ByteBuffer.wrap(buffer, 5, 2).getShort();
                        rotation_w = ByteBuffer.wrap(buffer, 7, 2).getShort();
                        mListener.onSensor(rotation_x, rotation_y, rotation_z, rotation_w);

                    } else if (command == COMMAND_TYPE_EVENT) {
                        // Reuses command for the event code, which is bytes 1 to 4 read as a
                        // signed big-endian int; bytes 5 to 8 are ignored.
                        command = ByteBuffer.wrap(buffer, 1, 4).getInt();                        
                        mListener.onEvent(command);

                    } else if (command == COMMAND_TYPE_TOUCH) {
                         // Bytes 1 to 4 hold two signed shorts in thousandths; for example, 0x05
                         // 0xDC is 1500 and becomes 1.5. Bytes 5 to 8 are ignored.
                         touch_x = ByteBuffer.wrap(buffer, 1, 2).getShort();
                         touch_y = ByteBuffer.wrap(buffer, 3, 2).getShort();
                         touch_x /= 1000f;
                         touch_y /= 1000f;
                         mListener.onTouch(touch_x, touch_y);
                    }
                    
                } else {
                    break;
                }
            } catch (IOException e) {
                // A read error ends the loop for this connection, and serverSide then closes the
                // stream.
                e.printStackTrace();
                break;
            }
        }
    }
}
