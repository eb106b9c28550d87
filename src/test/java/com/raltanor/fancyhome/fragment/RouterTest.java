package com.raltanor.fancyhome.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.common.uitl.SharePersistent;
import com.ixtavia.ledhome.R;
import com.ixtavia.wifi.activity.MainTabActivity;
import com.raltanor.fancyhome.Constant;
import com.raltanor.fancyhome.activity.FragmentTabActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The Router tab (SetRouteFragment) against a controller on 127.0.4.1:5000 (TCP). */
@RunWith(RobolectricTestRunner.class)
public class RouterTest {
    /**
     * Shared by every helper for system services and preferences.
     */
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every Wi-Fi fact the app reads in these tests is set on this one shadow.
     */
    final ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
    /**
     * The fake controller stays null in tests that never call listen(), and tearDown allows for
     * that.
     */
    ServerSocket ctrl;
    /**
     * Set by openTab(); join() and text() use it.
     */
    FragmentTabActivity home;

    @Before
    public void setUp() {
        Constant.BROADCAST_ADDRESS = "127.0.4.1";
        // A later launch, so home shows no first-launch Wi-Fi dialog that would cover the Router
        // tab.
        SharePersistent.saveBoolean(app, "isFirst", false);
    }

    @After
    public void tearDown() throws Exception {
        if (ctrl != null) ctrl.close();
    }

    /** SSID shown and re-read, join dialog, empty SSID refused, SSID + password sent, router added, progress until on it. */
    @Test
    public void joinSendsRouterToLedController() throws Exception {
        // The controller must be listening before the join connects.
        listen();
        scan("LED_01", "MyRouter", "Office");
        // A saved SSID and password pair, which the join dialog fills in.
        SharePersistent.setObjectValue(app, "is_set_device", new String[] { "MyRouter", "old" });
        openTab("Home");
        // The Router tab shows the SSID connected at start and reads it again only when the
        // nav-right button is pressed.
        assertEquals("Home", text(R.id.tvDevice));
        ssid("LED_01");
        home.findViewById(R.id.imageViewNavRight).performClick();
        assertEquals("LED_01", text(R.id.tvDevice));
        gateway(0x0104007F);

        Dialog d = join();
        AutoCompleteTextView et = d.findViewById(R.id.etSSID);
        assertEquals("MyRouter", et.getText().toString());
        assertEquals("old", ((TextView) d.findViewById(R.id.etPassword)).getText().toString());
        // Typing "o" leaves exactly MyRouter and Office in the dropdown and drops LED_01; the
        // filter runs later, so the test waits for it.
        et.setText("o");
        until(() -> et.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("MyRouter", "Office"), Arrays.asList(et.getAdapter().getItem(0), et.getAdapter().getItem(1)));
        et.setText("");
        // With an empty SSID nothing is sent and the text_connection_wifi2 alert appears.
        d.findViewById(R.id.btnWarmingOk).performClick();
        assertEquals(home.getString(R.string.text_connection_wifi2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A new dialog is filled with MyRouter again; only the password is replaced.
        d = join();
        ((TextView) d.findViewById(R.id.etPassword)).setText("pw123");
        d.findViewById(R.id.btnWarmingOk).performClick();
        // The new pair is saved when OK is pressed.
        assertArrayEquals(new String[] { "MyRouter", "pw123" }, (String[]) SharePersistent.getObjectValue(app, "is_set_device"));
        // Accepts the connection opened by the join and compares every byte it sends.
        assertArrayEquals(ROUTE, received(ctrl.accept()));
        until(() -> home.getString(R.string.send_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(configured("MyRouter"));
        // The progress dialog stays up for at least 4 s while the phone is still on LED_01, and it
        // closes within a second of the SSID becoming the router's.
        assertTrue(home.getmProgressDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(home.getmProgressDialog().isShowing());
        ssid("MyRouter");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(home.getmProgressDialog().isShowing());
        assertEquals("MyRouter", text(R.id.tvDevice));
    }

    /** Router branches: off LED Wi-Fi an LED network is added, or with none Settings opens; a failed link toasts send_fail. */
    @Test
    public void joinOffLedWifiOrWithoutControllerFails() throws Exception {
        // Starting off LED Wi-Fi with an LED network in the scan, the join adds a configuration
        // for that network.
        scan("MyRouter", "LED_07");
        openTab("Home");
        join();
        assertTrue(configured("LED_07"));

        // With no LED network in the scan, the join asks to open the Wi-Fi settings, and the OK
        // button opens them.
        scan("MyRouter");
        join();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.text_connection_wifi), shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        ssid("LED_01");
        gateway(0x0904007F); // 127.0.4.9: nothing listens
        Dialog d = join();
        ((TextView) d.findViewById(R.id.etSSID)).setText("MyRouter");
        d.findViewById(R.id.btnWarmingOk).performClick();
        // The failed connection to the unused gateway ends with the send_fail toast and the
        // progress dialog closed.
        until(() -> home.getString(R.string.send_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(home.getmProgressDialog().isShowing());
    }

    /** In the light screen, the settings sub-tab's join button runs the same flow over MainTabActivity's TCP mode, then the screen closes. */
    @Test
    public void timerTabJoinSendsRouter() throws Exception {
        // MainTabActivity in TCP mode connects to the same gateway, so the controller must be
        // listening before setup.
        listen();
        ssid("LED_01");
        gateway(0x0104007F);
        scan("MyRouter");
        Intent in = new Intent(app, MainTabActivity.class).putExtra("udp", false);
        ActivityController<MainTabActivity> screen = Robolectric.buildActivity(MainTabActivity.class, in).setup();
        MainTabActivity main = screen.get();
        // This first accepted socket is MainTabActivity's control link and stays open until the
        // test ends; the join then opens the second connection, accepted at the assertion below.
        try (Socket link = ctrl.accept()) {
            until(() -> main.getString(R.string.connect_success).equals(ShadowToast.getTextOfLatestToast()));
            // The tab bar is the first child of linearLayoutTab, and index 4 is its fifth button.
            ViewGroup bar = (ViewGroup) ((ViewGroup) main.findViewById(R.id.linearLayoutTab)).getChildAt(0);
            bar.getChildAt(4).performClick();
            main.findViewById(R.id.btnJoinRouter).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            ((TextView) d.findViewById(R.id.etSSID)).setText("MyRouter");
            ((TextView) d.findViewById(R.id.etPassword)).setText("pw123");
            d.findViewById(R.id.btnWarmingOk).performClick();
            assertArrayEquals(ROUTE, received(ctrl.accept()));
            until(() -> main.getString(R.string.send_success).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(configured("MyRouter"));
            // Once the send succeeds, the screen finishes by itself.
            assertTrue(main.isFinishing());
            screen.pause().stop().destroy();
            WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            // Wi-Fi is switched off and then 5 s of looper time pass; it stays off, so nothing
            // left over from the destroyed screen turns it back on.
            wm.setWifiEnabled(false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertFalse(wm.isWifiEnabled()); // the finished screen's router polling ended
        }
    }

    // ---- helpers

    /** SSID-start, SSID "MyRouter", password-start, password "pw123". */
    static final byte[] ROUTE = bytes(0x7E, 0x03, 0x11, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xEF,
            0x7E, 0x0B, 0x12, 'M', 'y', 'R', 'o', 'u', 't', 'e', 'r', 0xEF,
            0x7E, 0x03, 0x13, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xEF,
            0x7E, 0x08, 0x14, 'p', 'w', '1', '2', '3', 0xEF);

    /** The route frames as the controller reads them. */
    static byte[] received(Socket c) throws Exception {
        // Takes ownership of the accepted socket and closes it; readFully needs exactly
        // ROUTE.length bytes, which is 9 + 12 + 9 + 9 = 39, and the 5 s timeout fails a short send
        // instead of hanging.
        try (Socket s = c) {
            s.setSoTimeout(5000);
            byte[] got = new byte[ROUTE.length];
            new DataInputStream(s.getInputStream()).readFully(got);
            return got;
        }
    }

    /**
     * Reuse-address lets the bind succeed right after the previous test closed the port, and the
     * accept timeout stops a test from waiting forever.
     */
    void listen() throws Exception {
        ctrl = new ServerSocket();
        ctrl.setReuseAddress(true);
        ctrl.bind(new InetSocketAddress("127.0.4.1", 5000));
        ctrl.setSoTimeout(5000);
    }

    /**
     * Sets the SSID before building home, which reads it while starting, then switches to the
     * Router tab behind tab_rb_help.
     */
    void openTab(String ssid) {
        ssid(ssid);
        home = Robolectric.buildActivity(FragmentTabActivity.class).setup().get();
        home.findViewById(R.id.tab_rb_help).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns whatever dialog the button raised last: the join dialog or an alert, depending on
     * the branch.
     */
    Dialog join() {
        home.findViewById(R.id.btnJoinRouter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    void ssid(String ssid) {
        // Replaces the connection info with one whose SSID comes from the string's bytes.
        wifi.setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes()).build());
    }

    /**
     * The gateway is a little-endian IPv4 int, as in 0x0104007F for 127.0.4.1.
     */
    void gateway(int gw) {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = gw;
        wifi.setDhcpInfo(dhcp);
    }

    /**
     * Replaces the whole scan list; each result has only its SSID set.
     */
    void scan(String... ssids) {
        ArrayList<ScanResult> list = new ArrayList<>();
        for (String s : ssids) {
            ScanResult r = new ScanResult();
            r.SSID = s;
            list.add(r);
        }
        wifi.setScanResults(list);
    }

    boolean configured(String ssid) {
        // Configured SSIDs are stored in quotes, so MyRouter is matched as "\"MyRouter\"".
        for (WifiConfiguration c : ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks())
            if (("\"" + ssid + "\"").equals(c.SSID)) return true;
        return false;
    }

    String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Keeps the low 8 bits of each int, so 0xEF becomes -17 and a char such as 'M' becomes its
     * code 77.
     */
    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    /**
     * Checks the condition before each wait, so one already true returns at once; otherwise it
     * waits 20 ms, drains the looper and checks again, for about 5 s before throwing
     * AssertionError.
     */
    static void until(Callable<Boolean> c) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !c.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
