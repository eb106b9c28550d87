/*
 * Runs the app's launch path under Robolectric and prints what it shows. The package's launch
 * intent builds the splash screen, and one second of looper time lets it start the home screen,
 * which is then built from that intent. It prints any alert dialog, opens the devices tab and
 * waits for at least two devices. It then prints the title, the three tab labels and each device's
 * MAC, IP and online state.
 */
package com.raltanor.fancyhome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtavia.ledhome.R;
import com.ixtavia.wifi.bean.LedDeviceBean;
import com.raltanor.fancyhome.activity.FragmentTabActivity;
import com.raltanor.fancyhome.activity.WelComeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** README's Start command runs this (not a test: surefire does not pick up the name). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("search broadcast to " + Constant.BROADCAST_ADDRESS);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(WelComeActivity.class, launch).setup().get();
        // Advances the main looper clock one second so the splash screen's delayed work runs and
        // starts the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Activity home = Robolectric.buildActivity(FragmentTabActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            System.out.println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        home.findViewById(R.id.tab_rb_device).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) home.findViewById(R.id.listView);
        // Waits at most 150 rounds of 20 ms, about 3 s: each round sleeps real time so replies
        // from outside the looper can arrive, then idles so posted list updates run; it stops as
        // soon as two devices are listed.
        for (int i = 0; i < 150 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("home screen: " + home.getClass().getSimpleName() + ", title "
                + ((TextView) home.findViewById(R.id.textViewNavCenter)).getText());
        for (int id : new int[] { R.id.tab_rb_scene, R.id.tab_rb_device, R.id.tab_rb_help }) {
            System.out.println("  tab: " + ((TextView) home.findViewById(id)).getText());
        }
        ListAdapter rows = list.getAdapter();
        System.out.println("devices found: " + rows.getCount());
        for (int i = 0; i < rows.getCount(); i++) {
            LedDeviceBean d = (LedDeviceBean) rows.getItem(i);
            System.out.println("  " + d.getMac() + " @" + d.getIp() + (d.isOnline() ? " online" : " offline"));
        }
    }
}
