package com.raltanor.fancyhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixtavia.ledhome.R;
import com.raltanor.fancyhome.activity.FragmentTabActivity;
import com.raltanor.fancyhome.activity.WelComeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** J1 + J2: launcher intent, splash, then the three tabs with their nav bar titles. */
    @Test
    public void launcherOpensHomeWithThreeTabs() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        WelComeActivity splash = Robolectric.buildActivity(WelComeActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(FragmentTabActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        FragmentTabActivity home = Robolectric.buildActivity(FragmentTabActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = (TextView) home.findViewById(R.id.textViewNavCenter);
        assertEquals(home.getString(R.string.main_tab_text_scene), title.getText().toString());
        ((RadioButton) home.findViewById(R.id.tab_rb_device)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.main_tab_text_device), title.getText().toString());
        ((RadioButton) home.findViewById(R.id.tab_rb_help)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.main_tab_text_route), title.getText().toString());
    }
}
