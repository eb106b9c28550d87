/*
 * Drives the app under Robolectric from the launcher through the tabbed home activity. It covers
 * the splash delay, tab titles, the Back-to-exit rule, routing by Wi-Fi SSID on first and later
 * launches, the UDP device search, the crash handler and a few static helpers. Wi-Fi state is
 * faked on the shadow WifiManager before each activity is built, because the home activity reads
 * the SSID while it starts. The SharePersistent keys "isFirst" and "online_devices" carry state
 * from one launch to the next within a test. Work posted to the main looper runs only when idle()
 * or idleFor advances it.
 */
package com.raltanor.fancyhome.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.TextView;

import com.common.uitl.SharePersistent;
import com.ixtavia.ledhome.R;
import com.ixtavia.wifi.activity.MainTabActivity;
import com.ixtavia.wifi.bean.LedDeviceBean;
import com.raltanor.fancyhome.Constant;
import com.raltanor.fancyhome.SubApp;
import com.raltanor.fancyhome.utils.CrashHandler;
import com.raltanor.fancyhome.utils.NetWorkUtil;
import com.raltanor.fancyhome.utils.ScreenUtils;
import com.raltanor.fancyhome.utils.WifiAdmin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Application context used by every test for system services and for SharePersistent reads and
     * writes.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs each task already due on the paused main looper; delayed tasks later than the current
     * clock stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Later getConnectionInfo() calls report this SSID, so call it before building any activity
     * that checks the SSID on start.
     */
    private void setSsid(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * Takes the activity through setup, then drains the looper so the dialogs and intents it posts
     * while starting exist before a test asserts on them.
     */
    private FragmentTabActivity home() {
        FragmentTabActivity home = Robolectric.buildActivity(FragmentTabActivity.class).setup().get();
        idle();
        return home;
    }

    /** Launcher intent, splash (left with Back, it opens nothing), then the three tabs, each setting the nav bar. */
    @Test
    public void launcherOpensHomeWithThreeTabs() {
        // The package's launcher intent is handed to the splash, so it starts the way the launcher
        // would start it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<WelComeActivity> left = Robolectric.buildActivity(WelComeActivity.class, launch).setup();
        // The first splash is left with Back and destroyed before its delay passes; one more
        // second of looper time then shows nothing was started, so leaving early stops the jump to
        // home.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, shadowOf(left.get()).getNextStartedActivity());
        WelComeActivity splash = Robolectric.buildActivity(WelComeActivity.class, launch).setup().get();
        // At 900 ms the splash is still open and 100 ms later it has started home and finished, so
        // its delay ends after 900 ms and no later than 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(FragmentTabActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Home is built from the intent the splash sent, so any extras it carries reach it.
        FragmentTabActivity home = Robolectric.buildActivity(FragmentTabActivity.class, next).setup().get();
        idle();
        TextView title = (TextView) home.findViewById(R.id.textViewNavCenter);
        // The scene tab is the one shown first, and each tab writes its own title into the shared
        // centre TextView.
        assertEquals(home.getString(R.string.main_tab_text_scene), title.getText().toString());
        ((RadioButton) home.findViewById(R.id.tab_rb_device)).performClick();
        idle();
        assertEquals(home.getString(R.string.main_tab_text_device), title.getText().toString());
        // Only the device tab is checked for the offline label in the left nav button.
        assertEquals(home.getString(R.string.text_offline), ((TextView) home.findViewById(R.id.btnNavLeft)).getText().toString());
        ((RadioButton) home.findViewById(R.id.tab_rb_help)).performClick();
        idle();
        // The tab_rb_help button shows the main_tab_text_route title.
        assertEquals(home.getString(R.string.main_tab_text_route), title.getText().toString());
        ((RadioButton) home.findViewById(R.id.tab_rb_scene)).performClick();
        idle();
        assertEquals(home.getString(R.string.main_tab_text_scene), title.getText().toString());
    }

    /** Back once hints, Back again within 2 s finishes; a second Back after 2 s only hints; other keys pass on. */
    @Test
    public void backTwiceWithinTwoSecondsExits() {
        FragmentTabActivity home = home();
        // A key other than Back returns false, so the system goes on to handle it.
        assertFalse(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first Back only shows the text_exit toast and records its time.
        assertEquals(home.getString(R.string.text_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // The previous Back now appears to be 2500 ms old, beyond the 2000 ms window, so the next
        // Back only hints again and starts a new window.
        home.mExitTime = System.currentTimeMillis() - 2500;
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(home.isFinishing());
        // This Back comes well within 2 s of the one before, so the activity finishes.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
    }

    /** First launch: off an LED Wi-Fi a dialog offers the Wi-Fi settings; on one, TCP control. */
    @Test
    public void firstLaunchRouting() {
        // No "isFirst" value is stored yet and the SSID does not start with LED, so the Wi-Fi
        // settings prompt appears.
        setSsid("HomeNet");
        FragmentTabActivity home = home();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.text_connection_wifi3), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        // "isFirst" is read with default true, so the false returned here proves the first launch
        // stored it.
        assertFalse(SharePersistent.getBoolean(app, "isFirst", true));

        // First launch is reset and the SSID is changed to an LED one, so a new home goes straight
        // to MainTabActivity.
        SharePersistent.saveBoolean(app, "isFirst", true);
        setSsid("LED_01");
        Intent started = shadowOf(home()).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), started.getComponent().getClassName());
        // The extra is read with default true, so false shows the app really set "udp" to false,
        // which selects TCP mode.
        assertFalse(started.getBooleanExtra("udp", true));
    }

    /** Later launches: on LED Wi-Fi, TCP control; otherwise devices go offline and a search runs. */
    @Test
    public void laterLaunchSearchesAndStoresReplies() throws Exception {
        // A later launch on LED Wi-Fi also opens MainTabActivity directly.
        SharePersistent.saveBoolean(app, "isFirst", false);
        setSsid("LED_02");
        assertEquals(MainTabActivity.class.getName(), shadowOf(home()).getNextStartedActivity().getComponent().getClassName());

        setSsid("HomeNet");
        HashMap<String, LedDeviceBean> stored = new HashMap<String, LedDeviceBean>();
        // This device is stored as online so the test can see it marked offline.
        stored.put("ACCF23000009", new LedDeviceBean("Hall", "ACCF23000009", "127.0.5.9", true));
        SharePersistent.setObjectValue(app, "online_devices", stored);
        // The search goes to this loopback address, where the socket below plays the device on
        // port 5000.
        Constant.BROADCAST_ADDRESS = "127.0.5.1";
        DatagramSocket device = new DatagramSocket(new InetSocketAddress("127.0.5.1", 5000));
        try {
            device.setSoTimeout(5000);
            FragmentTabActivity home = home();
            // Off LED Wi-Fi a later launch starts no activity.
            assertEquals(null, shadowOf(home).getNextStartedActivity());
            HashMap<String, LedDeviceBean> now = (HashMap<String, LedDeviceBean>) SharePersistent.getObjectValue(app, "online_devices");
            // The stored device is already offline right after start, before any reply has
            // arrived.
            assertFalse(now.get("ACCF23000009").isOnline());

            // A 64-byte buffer is larger than the search frame; any longer datagram would be cut
            // short.
            DatagramPacket search = new DatagramPacket(new byte[64], 64);
            device.receive(search);
            byte[] frame = Arrays.copyOf(search.getData(), search.getLength());
            // The exact search frame is compared as spaced upper-case hex built by hex().
            assertEquals("7E 07 09 FF FF FF FF FF EF", hex(frame));
            byte[] mac = "ACCF23000005".getBytes("UTF-8");
            // The reply is the bare MAC as text, sent back to the address and port the search came
            // from.
            device.send(new DatagramPacket(mac, mac.length, search.getSocketAddress()));
            // Polls for up to 250 × 20 ms = 5 s, draining the looper each round so main-thread
            // handlers can store the reply, and stops once a second device appears.
            for (int i = 0; i < 250 && now.size() < 2; i++) {
                Thread.sleep(20);
                idle();
                now = (HashMap<String, LedDeviceBean>) SharePersistent.getObjectValue(app, "online_devices");
            }
            LedDeviceBean found = now.get("ACCF23000005");
            // The stored IP is the one the reply came from.
            assertEquals("127.0.5.1", found.getIp());
            assertTrue(found.isOnline());
            // A device that did not reply stays offline after the search.
            assertFalse(now.get("ACCF23000009").isOnline());
        } finally {
            device.close();
        }
    }

    /**
     * Joins the bytes as two-digit upper-case hex separated by single spaces; b & 0xFF turns a
     * negative byte such as (byte) 0xEF, which is -17, into 239, giving "EF".
     */
    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(sb.length() > 0 ? " " : "").append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** An uncaught exception is written to a log and handed on to the previous handler. */
    @Test
    public void crashIsLoggedAndHandedOn() throws Exception {
        // The app has already installed CrashHandler as the default handler before any test code
        // runs.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        final Throwable[] handedOn = new Throwable[1];
        // A recorder replaces the default handler before init() is called, so CrashHandler takes
        // the recorder as the handler to pass exceptions on to.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handedOn[0] = e;
            }
        });
        try {
            CrashHandler.getInstance().init(app);
            IllegalStateException boom = new IllegalStateException("boom in test");
            // Calling the handler directly simulates an uncaught exception without killing the
            // test thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertEquals(boom, handedOn[0]);
            // After this one crash, the log is the only file in the app's files directory.
            File[] logs = app.getFilesDir().listFiles();
            assertEquals(1, logs.length);
            String log = new String(java.nio.file.Files.readAllBytes(logs[0].toPath()), "UTF-8");
            assertTrue(log.contains("IllegalStateException: boom in test"));
        } finally {
            // Restores the handler that was in place before the test, so later tests see the app's
            // handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** The public helper calls work when called. */
    @Test
    public void helperCallsWork() {
        FragmentTabActivity home = home();
        // getInstance is called with the activity before the static size getters are read.
        ScreenUtils.getInstance(home);
        assertTrue(ScreenUtils.getWidth() > 0 && ScreenUtils.getHeight() > 0);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network makes both checks true; with no active network both are false.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetWorkUtil.netWorkConnection(app) && NetWorkUtil.isWifi(app));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetWorkUtil.netWorkConnection(app) || NetWorkUtil.isWifi(app));

        SubApp subApp = SubApp.getApp();
        // The app holds exactly 11 scene drawables, and none of them is null.
        assertEquals(11, subApp.getSceneDrawables().size());
        assertFalse(subApp.getSceneDrawables().containsValue(null));
        subApp.setDefaultAutoWifiName("LED_77");
        assertEquals("LED_77", subApp.getDefaultAutoWifiName());

        // showDialogSelf(null) shows a dialog, and hideDialogSelf dismisses that same dialog.
        home.showDialogSelf(null);
        Dialog self = ShadowDialog.getLatestDialog();
        assertTrue(self.isShowing());
        home.hideDialogSelf();
        assertFalse(self.isShowing());
        // setMsg shows the activity's progress dialog with the given message.
        home.setMsg("Working");
        assertTrue(home.getmProgressDialog().isShowing());
        assertEquals("Working", shadowOf(home.getmProgressDialog()).getMessage().toString());

        // The fake scan result has only its SSID set, and that is all lookUpScan's text is checked
        // for.
        ScanResult scan = new ScanResult();
        scan.SSID = "LED_SCAN";
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(scan));
        assertTrue(new WifiAdmin(app).lookUpScan().toString().contains("LED_SCAN"));
        assertNotNull(home);
    }
}
