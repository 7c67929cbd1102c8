/*
 * Shows the values received by InputForwarding in on-screen fields. onCreate registers a listener.
 * Sensor and touch callbacks store the latest values in fields and post one shared Runnable to the
 * UI thread, which writes all six values into EditTexts. Event callbacks append a line to a text
 * log and scroll it to the end. onDestroy stops the server through InputForwarding.destroy.
 */
package com.lorletix.bluetooth.inputreceiver;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

public class TestActivity extends Activity {
    
    /**
     * Indexed by the event code from onEvent; codes outside 0 to 11 map to EVENT_UNKNOWN.
     */
    private static final String[] EVENT_READABLE = new String[] {
        "EVENT_DOWN",
        "EVENT_UP",
        "EVENT_GESTURE_TAP",
        "EVENT_GESTURE_LEFT",
        "EVENT_GESTURE_RIGHT",
        "EVENT_GESTURE_UP",
        "EVENT_GESTURE_DOWN",
        "EVENT_GESTURE_TAP_LONG",
        "EVENT_GESTURE_LEFT_LONG",
        "EVENT_GESTURE_RIGHT_LONG",
        "EVENT_GESTURE_UP_LONG",
        "EVENT_GESTURE_DOWN_LONG"
    };        

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        InputForwarding.init(new InputForwardingListener() {            
            @Override
            public void onSensor(int x, int y, int z, int w) {
                // Raw shorts are divided by 1000, so 707 becomes 0.707; this matches the scaling
                // InputForwarding already applies to touch values.
                mLatestRotationX = x / 1000f;
                mLatestRotationY = y / 1000f;
                mLatestRotationZ = z / 1000f;
                mLatestRotationW = w / 1000f;
                // Callbacks arrive on a Bluetooth reader thread, so view updates are posted to the
                // UI thread.
                runOnUiThread(mUpdater);
            }
            
            @Override
            public void onEvent(final int type) {
                runOnUiThread(new Runnable() {                    
                    @Override
                    public void run() {                        
                        TextView view = (TextView) findViewById(R.id.tv_events);
                        // Appends to the existing text, so the log grows with every event; for
                        // example, code 2 adds "[2] EVENT_GESTURE_TAP".
                        view.setText(view.getText() + "\n" + "[" + type + "] " + getReadableEvent(type));                        
                    }
                });

                final ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
                // Scrolls 50 ms later to the bottom of the scroll view's child, so the newest line
                // comes into view once the text has grown.
                scrollView.postDelayed(new Runnable() {                    
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, scrollView.getChildAt(0).getBottom());
                    }
                }, 50);
            }
            
            @Override
            public void onTouch(float x, float y) {
                mLatestTouchX = x;
                mLatestTouchY = y;
                runOnUiThread(mUpdater);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the server and its accept thread when the activity is destroyed.
        InputForwarding.destroy();
    }
    
    /**
     * Rejects both negative codes and codes past the table, so 12 and -1 both give EVENT_UNKNOWN.
     */
    private String getReadableEvent(int event) {
        if (event < 0 || event >= EVENT_READABLE.length) {
            return "EVENT_UNKNOWN";
        }
        return EVENT_READABLE[event];
    }
    
    /**
     * Written by the listener on the Bluetooth reader thread and read by mUpdater on the UI
     * thread.
     */
    private float mLatestTouchX, mLatestTouchY;
    private float mLatestRotationX, mLatestRotationY, mLatestRotationZ, mLatestRotationW;
    private Runnable mUpdater = new Runnable() {        
        // Reuses the same buffers so updating the fields allocates no new strings.
        private void setText(EditText view, float value) {
            mStringBuffer.setLength(0);
            mStringBuffer.append(value);            
            // Copies the digits into the char array so setText can take a slice of it; the array
            // has 16 slots, which is also the builder's initial capacity.
            mStringBuffer.getChars(0, mStringBuffer.length(), mChars, 0);            
            view.setText(mChars, 0, mStringBuffer.length());
        }
        
        private final char mChars[] = new char[16];
        private final StringBuilder mStringBuffer = new StringBuilder(mChars.length);
        
        @Override
        public void run() {
            // Refreshes all six fields on each run, so a touch update also rewrites the rotation
            // fields, and a sensor update rewrites the touch fields.
            EditText view = (EditText)findViewById(R.id.touch_x);
            setText(view, mLatestTouchX);
            view = (EditText)findViewById(R.id.touch_y);
            setText(view, mLatestTouchY);

            view = (EditText)findViewById(R.id.rotation_x);
            setText(view, mLatestRotationX);
            view = (EditText)findViewById(R.id.rotation_y);
            setText(view, mLatestRotationY);
            view = (EditText)findViewById(R.id.rotation_z);
            setText(view, mLatestRotationZ);
            view = (EditText)findViewById(R.id.rotation_w);
            setText(view, mLatestRotationW);
        }
    };
}
