/*
 * Robolectric tests point the app's broadcast address at one local socket and bind four more as
 * devices, then drive OnlineDeviceActivity and the Devices tab of FragmentTabActivity. await()
 * returns the next datagram a socket received while idling the main looper. On the broadcast
 * socket it also records the searcher's address, so reply() can answer with a 12-byte MAC. until()
 * polls the UI. Known devices live in SharePersistent under "online_devices", seeded in setUp and
 * read back through stored().
 */
package com.raltanor.fancyhome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.common.uitl.SharePersistent;
import com.ixtavia.ledhome.R;
import com.ixtavia.wifi.bean.LedDeviceBean;
import com.raltanor.fancyhome.activity.FragmentTabActivity;
import com.raltanor.fancyhome.activity.OnlineDeviceActivity;
import com.raltanor.fancyhome.view.customlistview.TotiPotentListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

/** The device picker and the Devices tab against controllers on 127.0.4.x:5000. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /**
     * Twelve-character MACs; reply() sends exactly their 12 bytes.
     */
    static final String A = "ACCF23000001", B = "ACCF23000002", C = "ACCF23000003", D = "ACCF23000004";
    /**
     * The exact frames expected, compared byte for byte with assertArrayEquals.
     */
    static final byte[] SEARCH = bytes(0x7E, 0x07, 0x09, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xEF);
    static final byte[] OFFLINE = bytes(0x7E, 0x03, 0x10, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xEF);
    final Context app = RuntimeEnvironment.getApplication();
    DatagramSocket bcast, devA, devB, devC, devD;
    /**
     * Address the last search came from, taken in await(bcast); replies are sent back to it.
     */
    SocketAddress searcher;

    @Before
    public void setUp() throws Exception {
        // The app sends its search to this address, so the bcast socket receives it.
        Constant.BROADCAST_ADDRESS = "127.0.4.1";
        bcast = udp("127.0.4.1");
        devA = udp("127.0.4.2");
        devB = udp("127.0.4.3");
        devC = udp("127.0.4.4");
        devD = udp("127.0.4.5");
        HashMap<String, LedDeviceBean> stored = new HashMap<>();
        // A is stored with the name "Lamp" and B with none; both start online.
        stored.put(A, new LedDeviceBean("Lamp", A, "127.0.4.2", true));
        stored.put(B, new LedDeviceBean(null, B, "127.0.4.3", true));
        SharePersistent.setObjectValue(app, "online_devices", stored);
        SharePersistent.saveBoolean(app, "isFirst", false);
    }

    @After
    public void tearDown() {
        for (DatagramSocket s : new DatagramSocket[] { bcast, devA, devB, devC, devD }) if (s != null) s.close();
    }

    /** Stored devices listed and marked offline, search + progress, replies, pick, exist, OK. */
    @Test
    public void pickerSearchesAndReturnsPickedDevice() throws Exception {
        HashMap<String, LedDeviceBean> exist = new HashMap<>();
        exist.put(A, new LedDeviceBean("Lamp", A, "127.0.4.2", true));
        Intent in = new Intent(app, OnlineDeviceActivity.class).putExtra("online_device", "Bedroom").putExtra("exist", exist);
        OnlineDeviceActivity act = Robolectric.buildActivity(OnlineDeviceActivity.class, in).setup().get();
        ListView lv = ((TotiPotentListView) act.findViewById(R.id.listView)).getLoadMoreListView();
        assertEquals("Bedroom", text(act, R.id.textViewNavLeft));
        // Before any reply, the two stored devices are listed.
        assertEquals(2, lv.getCount());
        assertArrayEquals(SEARCH, await(bcast));
        until(() -> act.getmProgressDialog().isShowing());
        assertEquals(act.getString(R.string.msg_sending_online), shadowOf(act.getmProgressDialog()).getMessage().toString());
        // Starting the search marks both stored devices offline in storage.
        assertFalse(stored().get(A).isOnline() || stored().get(B).isOnline());

        reply(devB, B);
        // The first reply replaces the stored list, so only B, the responder, is listed.
        until(() -> lv.getCount() == 1);
        assertFalse(act.getmProgressDialog().isShowing());
        assertEquals("IP:127.0.4.3", text(row(lv, 0), R.id.tvIp));
        tap(lv, 0);
        // B is not in the "exist" map, so tapping it picks it without a toast, and its mark shows
        // with empty text.
        assertNull(ShadowToast.getTextOfLatestToast());
        TextView mark = row(lv, 0).findViewById(R.id.ivWifi);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals("", mark.getText().toString());

        reply(devA, A);
        until(() -> lv.getCount() == 2);
        // A, already in "exist", is listed first with the text_exist label, and tapping it only
        // shows a toast.
        assertEquals(act.getString(R.string.text_exist), text(row(lv, 0), R.id.ivWifi));
        tap(lv, 0);
        assertEquals(act.getString(R.string.device_exist), ShadowToast.getTextOfLatestToast());

        act.findViewById(R.id.textViewNavRight).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        LedDeviceBean picked = (LedDeviceBean) shadowOf(act).getResultIntent().getSerializableExtra("online");
        // The result is B; tapping A did not change the pick.
        assertEquals(B, picked.getMac());
        assertEquals("127.0.4.3", picked.getIp());
    }

    /** Picker rules: a scene device that is offline can be picked; no reply closes the progress and ends the search after 5 s; left cancels. */
    @Test
    public void offlineSceneDeviceIsPickableAndSearchTimesOut() throws Exception {
        HashMap<String, LedDeviceBean> exist = new HashMap<>();
        // A is in "exist" here but marked offline.
        exist.put(A, new LedDeviceBean("Lamp", A, "127.0.4.2", false));
        Intent in = new Intent(app, OnlineDeviceActivity.class).putExtra("online_device", "Bedroom").putExtra("exist", exist);
        OnlineDeviceActivity act = Robolectric.buildActivity(OnlineDeviceActivity.class, in).setup().get();
        ListView lv = ((TotiPotentListView) act.findViewById(R.id.listView)).getLoadMoreListView();
        await(bcast);
        until(() -> act.getmProgressDialog().isShowing());
        // Idling 4.9 s keeps the progress open, and 0.2 s more closes it, so the timeout falls
        // between 4.9 and 5.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(act.getmProgressDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(act.getmProgressDialog().isShowing());

        // With no replies, the stored rows stay listed; tapping row 0 picks it without a toast.
        tap(lv, 0);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.ivWifi).getVisibility());
        act.findViewById(R.id.textViewNavLeft).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
        assertTrue(act.isFinishing());
        // Waits past the 5 s search limit, after which no thread of the
        // JKSocketManager$SearchThread class may be left.
        Thread.sleep(5500);
        for (Thread t : Thread.getAllStackTraces().keySet())
            assertFalse(t.getClass().getName().endsWith("JKSocketManager$SearchThread"));
    }

    /** Search on resume and refresh, all replies listed, rename, Offline over UDP to listed rows only, then drop and search. */
    @Test
    public void devicesTabRenamesAndTakesDevicesOffline() throws Exception {
        FragmentTabActivity home = Robolectric.buildActivity(FragmentTabActivity.class).setup().get();
        // Creating the home screen sends one search; it is read off here so the next await sees
        // the tab's own search.
        await(bcast);
        home.findViewById(R.id.tab_rb_device).performClick();
        assertArrayEquals(SEARCH, await(bcast));
        ListView lv = (ListView) home.findViewById(R.id.listView);
        home.findViewById(R.id.btnNavLeft).performClick();
        // With no devices listed, the left button only shows the text_noonline toast.
        assertEquals(home.getString(R.string.text_noonline), ShadowToast.getTextOfLatestToast());
        reply(devB, B);
        until(() -> lv.getCount() == 1);
        // An unnamed device shows as "Mac:" followed by its MAC.
        assertEquals("Mac:" + B, text(row(lv, 0), R.id.tvName));

        tap(lv, 0);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.etName)).setText("Desk");
        // niftyButton1 confirms, and the new name goes to both storage and the row.
        rename.findViewById(R.id.niftyButton1).performClick();
        assertEquals("Desk", stored().get(B).getName());
        assertEquals("Desk", text(row(lv, 0), R.id.tvName));

        home.findViewById(R.id.imageViewNavRight).performClick();
        // Refresh clears the list before searching again.
        assertEquals(0, lv.getCount());
        await(bcast);
        // Holding the queue's monitor holds back posts to the main looper, so all four replies are
        // sent before the list can change.
        synchronized (Looper.getMainLooper().getQueue()) { // the search thread takes one reply, the rest wait in its socket
            reply(devA, A);
            reply(devB, B);
            reply(devC, C);
            reply(devD, D);
            Thread.sleep(100);
        }
        // All four replies are listed, not just the first one taken, and A shows its stored name
        // "Lamp".
        until(() -> lv.getCount() == 4);
        assertEquals("Lamp", text(row(lv, 0), R.id.tvName));

        home.findViewById(R.id.btnNavLeft).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.text_is_offline), text(ask, R.id.tvWarmingMessage));
        // Confirming sends the offline frame to each listed device's own address, followed by a
        // new search.
        ask.findViewById(R.id.btnWarmingOk).performClick();
        assertArrayEquals(OFFLINE, await(devA));
        assertArrayEquals(OFFLINE, await(devB));
        assertArrayEquals(OFFLINE, await(devC));
        assertArrayEquals(OFFLINE, await(devD));
        assertArrayEquals(SEARCH, await(bcast));
        assertTrue(stored().isEmpty());
        assertEquals(0, lv.getCount());
    }

    /** Devices tab rule: renaming to an empty or the same name stores nothing. */
    @Test
    public void renameToEmptyOrSameNameIsIgnored() throws Exception {
        FragmentTabActivity home = Robolectric.buildActivity(FragmentTabActivity.class).setup().get();
        await(bcast);
        home.findViewById(R.id.tab_rb_device).performClick();
        await(bcast);
        ListView lv = (ListView) home.findViewById(R.id.listView);
        reply(devA, A);
        until(() -> lv.getCount() == 1);
        // Storage is cleared, so any write by the rename dialog would show up as a non-null value.
        SharePersistent.setObjectValue(app, "online_devices", null);
        // null keeps the prefilled name, which is the same name, while "" submits an empty one.
        for (String name : new String[] { null, "" }) {
            tap(lv, 0);
            Dialog rename = ShadowDialog.getLatestDialog();
            EditText et = rename.findViewById(R.id.etName);
            // The dialog is prefilled with the current name each time it opens.
            assertEquals("Lamp", et.getText().toString());
            if (name != null) et.setText(name);
            rename.findViewById(R.id.niftyButton1).performClick();
        }
        assertNull(SharePersistent.getObjectValue(app, "online_devices"));
        assertEquals("Lamp", text(row(lv, 0), R.id.tvName));
    }

    // ---- helpers

    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        // Each int keeps its low 8 bits, so 0xFF becomes -1.
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    static DatagramSocket udp(String ip) throws Exception {
        DatagramSocket s = new DatagramSocket(new InetSocketAddress(ip, 5000));
        // The 20 ms timeout lets await() idle the main looper between short reads.
        s.setSoTimeout(20);
        return s;
    }

    @SuppressWarnings("unchecked")
    HashMap<String, LedDeviceBean> stored() {
        // Returns null when nothing is stored.
        return (HashMap<String, LedDeviceBean>) SharePersistent.getObjectValue(app, "online_devices");
    }

    /** Next datagram on s (the main looper keeps running meanwhile); a search remembers its sender. */
    byte[] await(DatagramSocket s) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[64], 64);
        // 5 s deadline; each 20 ms read timeout is followed by another idle of the main looper, so
        // the app's posted work keeps running while the socket waits.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                s.receive(p);
                // Only the broadcast socket's sender is kept, so reply() needs an earlier
                // await(bcast).
                if (s == bcast) searcher = p.getSocketAddress();
                return Arrays.copyOf(p.getData(), p.getLength());
            } catch (java.net.SocketTimeoutException e) {
                // keep waiting
            }
        }
        throw new AssertionError("nothing received");
    }

    void reply(DatagramSocket dev, String mac) throws Exception {
        dev.send(new DatagramPacket(mac.getBytes("UTF-8"), 12, searcher));
    }

    static void until(Callable<Boolean> c) throws Exception {
        // Checks first, then idles the looper every 20 ms, and fails after 5 s.
        for (long end = System.currentTimeMillis() + 5000; !c.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static View row(ListView lv, int i) {
        // Builds a new row view from the adapter instead of reading the one on screen, so it
        // reflects the current data.
        return lv.getAdapter().getView(i, null, lv);
    }

    static void tap(ListView lv, int i) {
        // Idling afterwards runs anything the click posted, such as a dialog or a toast.
        lv.performItemClick(row(lv, i), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Object parent, int id) {
        // Activity, Dialog and View each have their own findViewById, so the parent's type decides
        // which one is called.
        View v = parent instanceof Activity ? ((Activity) parent).findViewById(id)
                : parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }
}
