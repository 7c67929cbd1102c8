package com.lorletix.bluetooth.inputreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    private ActivityController<TestActivity> mController;
    private TestActivity mActivity;
    private BluetoothServerSocket mServerSocket;

    @Before
    public void startActivity() {
        mController = Robolectric.buildActivity(TestActivity.class).setup();
        mActivity = mController.get();
        // The server socket is opened on InputForwarding's own thread.
        waitFor(() -> serverSocket() != null);
        mServerSocket = serverSocket();
    }

    @After
    public void destroyActivity() {
        if (!mActivity.isDestroyed()) {
            mController.destroy();
        }
    }

    @Test
    public void startOpensTheScreenAndServesAClientsTouch() throws IOException {
        for (int id : new int[] {R.id.touch_x, R.id.touch_y, R.id.rotation_x, R.id.rotation_y,
                R.id.rotation_z, R.id.rotation_w, R.id.scroll_view, R.id.tv_events}) {
            assertNotNull(mActivity.findViewById(id));
        }
        send(connect(), packet(1, 1500, 250));
        waitFor(() -> text(R.id.touch_y).equals("0.25"));
        assertEquals("1.5", text(R.id.touch_x));
    }

    private BluetoothServerSocket serverSocket() {
        Object forwarding = ReflectionHelpers.getStaticField(InputForwarding.class, "mInputForwarding");
        return ReflectionHelpers.getField(forwarding, "mSocket");
    }

    /** Connects a new client to the server; what is written to the returned stream reaches it. */
    private OutputStream connect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return shadowOf(shadowOf(mServerSocket).deviceConnected(
                adapter.getRemoteDevice("00:11:22:33:44:55"))).getInputStreamFeeder();
    }

    /** A 9-byte packet: the command byte, then each value as a big-endian short. */
    private static byte[] packet(int command, int... shorts) {
        ByteBuffer buffer = ByteBuffer.allocate(9).put((byte) command);
        for (int value : shorts) {
            buffer.putShort((short) value);
        }
        return buffer.array();
    }

    private static void send(OutputStream client, byte[] bytes) throws IOException {
        client.write(bytes);
        client.flush();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper, delayed posts included, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
