/*
 * Tests the background UDP device search run by FancyHomeService, and MainTabActivity's TCP and
 * UDP modes, against sockets the test binds on 127.0.1.x port 5000. Each test uses its own
 * addresses, and every socket is recorded in sockets and closed after the test. Replies and
 * connections are handled off the main thread, so waitFor polls while draining the main looper and
 * fails after about 5 s. The search address, the DhcpInfo gateway and the "ips" extra decide which
 * socket the app contacts.
 */
package com.raltanor.fancyhome.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.common.uitl.SharePersistent;
import com.ixtavia.ledhome.R;
import com.ixtavia.wifi.activity.MainTabActivity;
import com.ixtavia.wifi.bean.LedDeviceBean;
import com.ixtavia.wifi.bean.SceneBean;
import com.raltanor.fancyhome.Constant;
import com.raltanor.fancyhome.activity.FragmentTabActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The background search (FancyHomeService + FancyHomeReceiver) and MainTabActivity connecting, against loopback sockets. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndConnectTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every socket opened through udp() or server(), plus sockets accepted by hand, goes here so
     * closeSockets releases it even after a failed assertion.
     */
    private final List<Closeable> sockets = new ArrayList<Closeable>();

    @After
    public void closeSockets() throws Exception {
        for (Closeable c : sockets) {
            c.close();
        }
    }

    /**
     * Up to 250 rounds of 20 ms, about 5 s, each draining the main looper; the final assertTrue
     * turns a timeout into a test failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * True once the latest toast shows the given string resource.
     */
    private BooleanSupplier toast(int res) {
        return () -> app.getString(res).equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Parses two hex digits per byte, for example "7E07" to {0x7E, 0x07}; a trailing odd digit is
     * dropped by the integer division.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * The 3 s receive timeout makes a missing datagram fail the test rather than hang it.
     */
    private DatagramSocket udp(String ip) throws Exception {
        DatagramSocket s = new DatagramSocket(new InetSocketAddress(ip, 5000));
        s.setSoTimeout(3000);
        sockets.add(s);
        return s;
    }

    /**
     * Datagrams longer than 64 bytes would be cut short; the frames checked here are shorter.
     */
    private static DatagramPacket receive(DatagramSocket s) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[64], 64);
        s.receive(p);
        return p;
    }

    private static byte[] bytes(DatagramPacket p) {
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    /**
     * Binds port 5000 on the given loopback IP with a backlog of 5 and a 3 s accept timeout.
     */
    private ServerSocket server(String ip) throws Exception {
        ServerSocket s = new ServerSocket(5000, 5, InetAddress.getByName(ip));
        s.setSoTimeout(3000);
        sockets.add(s);
        return s;
    }

    /**
     * Reads the ACCF23A1B2C3 entry from the stored device map.
     */
    private LedDeviceBean stored() {
        return (LedDeviceBean) ((HashMap<?, ?>) SharePersistent.getObjectValue(app, "online_devices")).get("ACCF23A1B2C3");
    }

    /** TCP mode as FragmentTabActivity starts it, the Wi-Fi gateway being 127.0.1.last. */
    private MainTabActivity launchTcp(int last) {
        DhcpInfo dhcp = new DhcpInfo();
        // Builds the address low byte first: last = 2 gives 127 + 65536 + (2 << 24) = 0x0201007F,
        // bytes 7F 00 01 02, so the gateway is 127.0.1.2.
        dhcp.gateway = 127 | 1 << 16 | last << 24;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        Intent intent = new Intent(app, MainTabActivity.class).putExtra("udp", false);
        return Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
    }

    /** Home starts the service; every search reply reaches the manifest receiver, which stores it (known MAC: new IP, online, name kept); a search ends, so the next start is served. */
    @Test
    public void serviceSearchReplyIsStoredByManifestReceiver() throws Exception {
        DatagramSocket device = udp("127.0.1.1");
        Constant.BROADCAST_ADDRESS = "127.0.1.1";
        HashMap<String, LedDeviceBean> known = new HashMap<String, LedDeviceBean>();
        // The known device is stored offline at an old IP, so a reply must update both the IP and
        // the online flag.
        known.put("ACCF23A1B2C3", new LedDeviceBean("Hall", "ACCF23A1B2C3", "127.0.1.9", false));
        SharePersistent.setObjectValue(app, "online_devices", known);

        // Robolectric records the service start instead of running it, so the test builds the
        // service from the recorded intent with startId 1.
        Intent started = shadowOf(Robolectric.buildActivity(FragmentTabActivity.class).setup().get()).getNextStartedService();
        assertEquals(FancyHomeService.class.getName(), started.getComponent().getClassName());
        FancyHomeService service = Robolectric.buildService(FancyHomeService.class, started).create().startCommand(0, 1).get();
        DatagramPacket search = receive(device);
        assertArrayEquals(hex("7E0709FFFFFFFFFFEF"), bytes(search));
        DatagramSocket[] devices = { device, udp("127.0.1.6"), udp("127.0.1.7"), udp("127.0.1.8") };
        synchronized (Looper.getMainLooper().getQueue()) { // the service takes one reply, the rest wait in its socket
            for (int i = 0; i < 4; i++) {
                // Sends MACs ACCF23A1B2C3 to ACCF23A1B2C6, each 12 ASCII bytes, all while this
                // thread holds the main looper queue's lock; the 100 ms sleep gives every datagram
                // time to arrive first.
                devices[i].send(new DatagramPacket(("ACCF23A1B2C" + (3 + i)).getBytes("US-ASCII"), 12, search.getSocketAddress()));
            }
            Thread.sleep(100);
        }

        // Four entries means the known C3 entry plus new entries for C4, C5 and C6.
        waitFor(() -> ((HashMap<?, ?>) SharePersistent.getObjectValue(app, "online_devices")).size() == 4);
        LedDeviceBean d = stored();
        assertTrue(d.isOnline());
        assertEquals("127.0.1.1", d.getIp());
        // A reply keeps the stored name and replaces the IP with the address it came from.
        assertEquals("Hall", d.getName());

        service.onStartCommand(started, 0, 2); // served once the first search has heard nothing for 5 s
        // The timeout is raised to 8 s so it covers that quiet period before the second search.
        device.setSoTimeout(8000);
        assertArrayEquals(hex("7E0709FFFFFFFFFFEF"), bytes(receive(device)));
    }

    /** TCP success toasts and sends power-on, then music off (colour tab); other keys pass on; Back (panel hidden) asks text_close, OK finishes and closes the socket. */
    @Test
    public void tcpConnectSendsPowerOnAndBackAsksToClose() throws Exception {
        ServerSocket server = server("127.0.1.2");
        MainTabActivity activity = launchTcp(2);
        // The accepted connection is registered so it is closed after the test.
        Socket device = server.accept();
        sockets.add(device);
        device.setSoTimeout(3000);
        waitFor(toast(R.string.connect_success));
        byte[] frame = new byte[18];
        // Reads both frames, in order, as one 18-byte block.
        new DataInputStream(device.getInputStream()).readFully(frame);
        assertArrayEquals(hex("7E040401FFFFFF00EF7E040B00FFFFFFFFEF"), frame);
        // On success the retry panel stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.wifisChoseDialog).getVisibility());

        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Back goes through dispatchKeyEvent, the way a real key press would reach the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_close), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Reading -1 (end of stream) shows the activity closed its end of the socket.
        assertEquals(-1, device.getInputStream().read());
    }

    /** No controller: can_not_connect and the panel, which Back hides; Retry with none toasts connect_fail, with one hides the panel. */
    @Test
    public void tcpFailureShowsPanelAndRetryReconnects() throws Exception {
        MainTabActivity activity = launchTcp(3);
        waitFor(toast(R.string.can_not_connect));
        // The extra second lets the panel's show animation finish before its visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View panel = activity.findViewById(R.id.wifisChoseDialog);
        assertEquals(View.VISIBLE, panel.getVisibility());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, panel.getVisibility());
        // The latest alert is still a ProgressDialog, so this Back raised no text_close alert.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);
        // The panel is shown again so the Retry button can be reached.
        activity.showWifiListDialogAnimation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View retry = activity.findViewById(R.id.buttonRetry);
        retry.performClick();
        waitFor(toast(R.string.connect_fail));
        // A controller now listens on the gateway address, so the second Retry connects.
        server("127.0.1.3");
        retry.performClick();
        waitFor(toast(R.string.connect_success));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, panel.getVisibility());
    }

    /** UDP mode as SceneDetailActivity starts it: a colour from the colour tab reaches every IP. */
    @Test
    public void udpModeSendsColourToEveryIp() throws Exception {
        DatagramSocket one = udp("127.0.1.4");
        DatagramSocket two = udp("127.0.1.5");
        Intent intent = new Intent(app, MainTabActivity.class).putExtra("udp", true)
                .putExtra("scene", new SceneBean("Hall", null, 0))
                .putStringArrayListExtra("ips", new ArrayList<String>(Arrays.asList("127.0.1.4", "127.0.1.5")));
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
        // Waits until the latest dialog, shown during setup, has closed.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // Each IP gets the same opening frame by UDP.
        assertArrayEquals(hex("7E040B00FFFFFFFFEF"), bytes(receive(one)));
        assertArrayEquals(hex("7E040B00FFFFFFFFEF"), bytes(receive(two)));
        ((SeekBar) activity.findViewById(R.id.seekBarRed)).setProgress(200);
        // Moving red to 200 sends a frame holding 200 as the byte C8 to both IPs.
        assertArrayEquals(hex("7E0601C80000FFFFEF"), bytes(receive(one)));
        assertArrayEquals(hex("7E0601C80000FFFFEF"), bytes(receive(two)));
    }
}
