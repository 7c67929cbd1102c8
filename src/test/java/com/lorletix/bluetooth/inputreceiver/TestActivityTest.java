/*
 * Robolectric tests that drive TestActivity through its Bluetooth input server. Setup builds the
 * activity and waits for the forwarding thread to open its server socket. Each test then connects
 * simulated clients through the shadow server socket and writes 9-byte packets into each client's
 * input feeder. It then runs the main looper until the text views show what was expected.
 * Controller, activity and server socket are shared per test, and teardown destroys the activity
 * unless the test already did.
 */
package com.lorletix.bluetooth.inputreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    private ActivityController<TestActivity> mController;
    private TestActivity mActivity;
    private BluetoothServerSocket mServerSocket;

    @Before
    public void startActivity() throws Exception {
        // setup() takes the activity through create, start and resume, which starts the Bluetooth
        // server.
        mController = Robolectric.buildActivity(TestActivity.class).setup();
        mActivity = mController.get();
        // The server socket is opened on InputForwarding's own thread.
        waitFor(() -> serverSocket() != null);
        // Kept so connect() can add clients and destroyStopsTheServer can probe the socket after
        // destroy.
        mServerSocket = serverSocket();
    }

    @After
    public void destroyActivity() {
        // destroyStopsTheServer destroys the activity itself, so teardown only destroys activities
        // still alive.
        if (!mActivity.isDestroyed()) {
            mController.destroy();
        }
    }

    @Test
    public void startOpensTheScreenAndServesAClientsTouch() throws Exception {
        // Every view the tests read must exist in the layout after setup.
        for (int id : new int[] {R.id.touch_x, R.id.touch_y, R.id.rotation_x, R.id.rotation_y,
                R.id.rotation_z, R.id.rotation_w, R.id.scroll_view, R.id.tv_events}) {
            assertNotNull(mActivity.findViewById(id));
        }
        // Command 1 carries touch x and y in thousandths, so 1500 and 250 should show as 1.5 and
        // 0.25.
        send(connect(), packet(1, 1500, 250));
        waitFor(() -> text(R.id.touch_y).equals("0.25"));
        assertEquals("1.5", text(R.id.touch_x));
    }

    @Test
    public void sensorShowsEachRotationInThousandths() throws Exception {
        // Command 0 carries rotation x, y, z and w, each divided by 1000: 707 gives 0.707, -500
        // gives -0.5, 0 gives 0.0.
        send(connect(), packet(0, 707, -500, 0, 1000));
        assertRotation("0.707", "-0.5", "0.0", "1.0");
    }

    @Test
    public void eventsAreLoggedInOrderByName() throws Exception {
        BluetoothSocket client = connect();
        for (int type : new int[] {3, 0, 11, -1, 12}) {
            // Command byte 2 followed by a 4-byte int type; the remaining four bytes stay zero.
            send(client, ByteBuffer.allocate(9).put((byte) 2).putInt(type).array());
        }
        // Each entry begins with a newline, and types -1 and 12 both fall outside the named set
        // and log as EVENT_UNKNOWN.
        String log = "\n[3] EVENT_GESTURE_LEFT\n[0] EVENT_DOWN\n[11] EVENT_GESTURE_DOWN_LONG"
                + "\n[-1] EVENT_UNKNOWN\n[12] EVENT_UNKNOWN";
        // Waits only for enough text, then compares exactly, so a missing, extra or reordered
        // entry fails.
        waitFor(() -> text(R.id.tv_events).length() >= log.length());
        assertEquals(log, text(R.id.tv_events));
    }

    @Test
    public void unknownCommandChangesNothing() throws Exception {
        BluetoothSocket client = connect();
        // The same stream is read in order, so once the following event is logged, this command 7
        // packet has been consumed.
        send(client, packet(7, 1000, 1000, 1000, 1000));
        // With no value bytes the type reads as 0, which logs as EVENT_DOWN.
        send(client, packet(2));
        waitFor(() -> text(R.id.tv_events).length() > 0);
        assertEquals("\n[0] EVENT_DOWN", text(R.id.tv_events));
        assertEquals("", text(R.id.touch_x));
        assertEquals("", text(R.id.rotation_x));
    }

    @Test
    public void clientsAreServedAtOnceAndEachEndsOnlyItsOwnConnection() throws Exception {
        BluetoothSocket first = connect();
        BluetoothSocket second = connect();
        send(second, packet(1, 2000));
        send(first, packet(0, 3000));
        waitFor(() -> text(R.id.touch_x).equals("2.0") && text(R.id.rotation_x).equals("3.0"));
        // Closing the first client's feeder ends only that stream; the second client must still be
        // served and new clients still accepted.
        shadowOf(first).getInputStreamFeeder().close();
        send(second, packet(1, 4000));
        waitFor(() -> text(R.id.touch_x).equals("4.0"));
        send(connect(), packet(0, 5000));
        waitFor(() -> text(R.id.rotation_x).equals("5.0"));
    }

    @Test
    public void packetSplitAcrossReadsShowsItsValues() throws Exception {
        BluetoothSocket client = connect();
        byte[] packet = packet(0, 300, 200, 100, 10);
        send(client, Arrays.copyOf(packet, 3));
        // Waits until the server has read the first 3 bytes, so the packet really arrives in two
        // reads.
        waitFor(() -> client.getInputStream().available() == 0);
        send(client, Arrays.copyOfRange(packet, 3, 9));
        assertRotation("0.3", "0.2", "0.1", "0.01");
    }

    @Test
    public void eventLogScrollsToItsNewestLine() throws Exception {
        BluetoothSocket client = connect();
        for (int i = 0; i < 150; i++) {
            send(client, packet(2));
        }
        // 150 events give 151 parts because the log starts with a newline and split keeps the
        // empty leading element.
        waitFor(() -> text(R.id.tv_events).split("\n").length == 151);
        // Gives any delayed scroll post on the main looper time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ScrollView scrollView = mActivity.findViewById(R.id.scroll_view);
        // The furthest scroll is content height minus viewport height; the assertion below makes
        // sure the log really overflows the view.
        int end = scrollView.getChildAt(0).getHeight() - scrollView.getHeight();
        assertTrue(end > scrollView.getBottom());
        assertEquals(end, scrollView.getScrollY());
    }

    @Test
    @Config(shadows = HeldBluetoothAdapter.class)
    public void destroyStopsTheServer() throws Exception {
        mController.destroy();
        // Robolectric's server socket says "Socket closed" once closed, "Timeout occurred" if not.
        assertEquals("Socket closed",
                assertThrows(IOException.class, () -> mServerSocket.accept(100)).getMessage());

        // Destroyed while the server thread is still opening its socket.
        HeldBluetoothAdapter.sOpen = new CountDownLatch(1);
        // Cleared so the wait below sees the thread of the new activity, not an earlier one.
        HeldBluetoothAdapter.sOpener = null;
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        // The server thread is now blocked inside listenUsingRfcommWithServiceRecord, waiting on
        // sOpen.
        waitFor(() -> HeldBluetoothAdapter.sOpener != null);
        controller.destroy();
        // Lets the socket open only after destroy, so the thread must notice the destroy and exit
        // within the join timeout.
        HeldBluetoothAdapter.sOpen.countDown();
        HeldBluetoothAdapter.sOpener.join(10000);
        assertFalse(HeldBluetoothAdapter.sOpener.isAlive());
    }

    /** Opens the server socket only once sOpen counts down, as a slow Bluetooth stack would. */
    @Implements(BluetoothAdapter.class)
    public static class HeldBluetoothAdapter extends ShadowBluetoothAdapter {
        /**
         * A zero count never blocks, so listening proceeds at once unless a test swaps in a
         * counting latch.
         */
        static volatile CountDownLatch sOpen = new CountDownLatch(0);
        static volatile Thread sOpener;

        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid)
                throws IOException {
            // Recorded before blocking so the test can wait for, then join, the thread that opens
            // the socket.
            sOpener = Thread.currentThread();
            try {
                sOpen.await();
            } catch (InterruptedException e) {
                // The method may only throw IOException, so an interrupt is wrapped in one.
                throw new IOException(e);
            }
            return super.listenUsingRfcommWithServiceRecord(name, uuid);
        }
    }

    private BluetoothServerSocket serverSocket() {
        // Reflection reads the static forwarding instance; its mSocket stays null until the server
        // thread has opened it.
        Object forwarding = ReflectionHelpers.getStaticField(InputForwarding.class, "mInputForwarding");
        return ReflectionHelpers.getField(forwarding, "mSocket");
    }

    /** Connects a new client to the server and returns the server's side of its socket. */
    private BluetoothSocket connect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Each call yields a new server-side socket for a client at this address.
        return shadowOf(mServerSocket).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
    }

    /** A 9-byte packet: the command byte, then each value as a big-endian short. */
    private static byte[] packet(int command, int... shorts) {
        // Bytes not written stay zero; for example packet(1, 1500, 250) is 01 05DC 00FA followed
        // by four zero bytes.
        ByteBuffer buffer = ByteBuffer.allocate(9).put((byte) command);
        for (int value : shorts) {
            buffer.putShort((short) value);
        }
        return buffer.array();
    }

    /** Writes the bytes as the client, to be read from the socket's input stream. */
    private static void send(BluetoothSocket client, byte[] bytes) throws IOException {
        // Bytes written to the feeder become readable from the socket's input stream on the server
        // side.
        OutputStream out = shadowOf(client).getInputStreamFeeder();
        out.write(bytes);
        out.flush();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /** Waits for rotation w to show w, then checks x, y and z. */
    private void assertRotation(String x, String y, String z, String w) throws Exception {
        waitFor(() -> text(R.id.rotation_w).equals(w));
        assertEquals(x, text(R.id.rotation_x));
        assertEquals(y, text(R.id.rotation_y));
        assertEquals(z, text(R.id.rotation_z));
    }

    /** Runs the main looper, delayed posts included, until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Fails the test after 10 seconds instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor advances the looper clock so delayed posts run, and the sleep gives
            // background threads time to read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
