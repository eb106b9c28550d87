/*
 * Robolectric tests open MainTabActivity as a scene screen and check the exact UDP frames that
 * arrive at two sockets bound at the addresses passed in "ips". @Before binds the sockets. open()
 * launches the activity and waits until it is connected. tab, pick and seek work the controls, and
 * frame() and silent() then assert what both sockets received, in order. Each frame() reads the
 * next datagram, so every frame sent must be consumed in sequence; an unread one would fail the
 * next check. Timer results are read from the last broadcast intent, and TimerSettingActivity is
 * also tested on its own.
 */
package com.ixtavia.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.common.uitl.SharePersistent;
import com.ixtavia.ledhome.R;
import com.ixtavia.wifi.activity.MainTabActivity;
import com.ixtavia.wifi.activity.TimerSettingActivity;
import com.ixtavia.wifi.bean.SceneBean;
import com.ixtavia.wifi.bean.TimerModelBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The light control screen as SceneDetailActivity opens it (UDP to two controllers). */
@RunWith(RobolectricTestRunner.class)
public class LightControlTest {

    /**
     * Loopback addresses passed to the activity as its controller list; each one gets a socket on
     * port 5000, where the frames are expected.
     */
    private static final String[] IPS = { "127.0.2.1", "127.0.2.2" };
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * One receiving socket per address in IPS, at the same index; frame() and silent() read from
     * both in this order.
     */
    private final DatagramSocket[] leds = new DatagramSocket[2];
    /**
     * Controller of the activity from the latest open(), kept so musicTab can take it through
     * pause, stop and destroy.
     */
    private ActivityController<MainTabActivity> screen;

    @Before
    public void openControllers() throws Exception {
        // The sockets are bound before any activity opens, so the frames sent right after
        // connecting are not lost.
        for (int i = 0; i < 2; i++) {
            leds[i] = new DatagramSocket(new InetSocketAddress(IPS[i], 5000));
        }
    }

    @After
    public void closeControllers() {
        // A bind that fails part way leaves the later entries null.
        for (DatagramSocket s : leds) {
            if (s != null) {
                s.close();
            }
        }
    }

    /** MainTabActivity as SceneDetailActivity starts it, after its UDP link is up: the colour tab then sends music off. */
    private MainTabActivity open() throws Exception {
        // The scene is named "Bedroom"; lastTimer() expects that name back in every broadcast.
        return open(new SceneBean("Bedroom", null, 0));
    }

    private MainTabActivity open(SceneBean scene) throws Exception {
        Intent intent = new Intent(app, MainTabActivity.class).putExtra("udp", true).putExtra("scene", scene)
                .putStringArrayListExtra("ips", new ArrayList<String>(Arrays.asList(IPS)));
        // setup() runs create, start and resume, so the activity begins connecting at once.
        screen = Robolectric.buildActivity(MainTabActivity.class, intent).setup();
        MainTabActivity a = screen.get();
        // Up to 250 rounds of idling plus a 20 ms sleep, about 5 s, wait for the progress dialog
        // to close; idling runs whatever the connection work has posted to the main thread.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!a.getmProgressDialog().isShowing()) {
                // The first frame after connecting is consumed here, so each test starts with both
                // sockets positioned at the next frame.
                frame(0x0B, 0);
                return a;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no connection");
    }

    private static void tab(Activity a, int index) {
        // The tab bar is the first child of linearLayoutTab, and index counts its children from 0;
        // for example, 4 is the timer tab in timerTab.
        ViewGroup bar = (ViewGroup) ((ViewGroup) a.findViewById(R.id.linearLayoutTab)).getChildAt(0);
        bar.getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pick(Activity a, int position) {
        ListView lv = (ListView) a.findViewById(R.id.listViewModes);
        // The row view is built fresh from the adapter, and position is passed as both the
        // position and the id of the click.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    /**
     * setProgress calls the bar's change listener (with fromUser false), and that listener is what
     * sends the frame.
     */
    private static void seek(Activity a, int id, int value) {
        ((SeekBar) a.findViewById(id)).setProgress(value);
    }

    /** Both controllers receive exactly this 9-byte frame: 7E len cmd p1..p5 EF (params FF padded). */
    private void frame(int cmd, int... params) throws Exception {
        // The length byte is 3 plus the parameter count. For example, frame(0x01, 200, 0, 7)
        // expects 7E 06 01 C8 00 07 FF FF EF.
        int[] f = { 0x7E, 3 + params.length, cmd, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xEF };
        // Command 0x04 has its own shape: length 4, one parameter, then FF FF FF and 00 before the
        // end byte. For example, frame(0x04, 0x01) expects 7E 04 04 01 FF FF FF 00 EF.
        if (cmd == 0x04) {
            f = new int[] { 0x7E, 0x04, 0x04, params[0], 0xFF, 0xFF, 0xFF, 0x00, 0xEF };
        } else {
            for (int i = 0; i < params.length; i++) {
                f[3 + i] = params[i];
            }
        }
        byte[] want = new byte[9];
        for (int i = 0; i < 9; i++) {
            // The cast keeps the low 8 bits, so 0xFF and 200 become the signed bytes -1 and -56,
            // matching what arrives off the wire.
            want[i] = (byte) f[i];
        }
        for (DatagramSocket s : leds) {
            // Each socket waits up to 2 s, and a timeout throws SocketTimeoutException and fails
            // the test; a frame sent to only one controller therefore fails on the other.
            s.setSoTimeout(2000);
            DatagramPacket p = new DatagramPacket(new byte[64], 64);
            s.receive(p);
            // Only the received length is compared, so a longer or shorter datagram fails as well.
            assertArrayEquals(want, Arrays.copyOf(p.getData(), p.getLength()));
        }
    }

    /**
     * Asserts that nothing arrives within 300 ms on either socket, up to 600 ms in all; any
     * datagram fails the test with its bytes in the message.
     */
    private void silent() throws Exception {
        for (DatagramSocket s : leds) {
            s.setSoTimeout(300);
            try {
                DatagramPacket p = new DatagramPacket(new byte[64], 64);
                s.receive(p);
                fail("unexpected frame " + Arrays.toString(Arrays.copyOf(p.getData(), p.getLength())));
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    /** Power gates every light command; colour, mode, speed, brightness; speed and brightness kept. */
    @Test
    public void colourTab() throws Exception {
        MainTabActivity a = open();
        View power = a.findViewById(R.id.toggleButtonPower);
        // The first click switches the lights off, sent as 0x04 with 0.
        power.performClick();
        frame(0x04, 0x00);
        // While the lights are off, colour, mode and speed changes send nothing; silent() below
        // shows that none of the three went out.
        seek(a, R.id.seekBarRed, 10);
        pick(a, 0);
        seek(a, R.id.seekBarSpeed, 5);
        silent();
        power.performClick();
        frame(0x04, 0x01);
        seek(a, R.id.seekBarRed, 200);
        // The colour frame carries red, green and blue together, so red 200 gives 200, 0, 0.
        frame(0x01, 200, 0, 0);
        seek(a, R.id.seekBarBlue, 7);
        // Only blue changes; red 200 is kept in the frame.
        frame(0x01, 200, 0, 7);
        pick(a, 1);
        // Mode rows are numbered from 1 on the wire, so list position 1 goes out as 2.
        frame(0x02, 2);
        seek(a, R.id.seekBarSpeed, 30);
        frame(0x03, 30);
        seek(a, R.id.seekBarBrightness, 40);
        frame(0x05, 40);
        // A second activity, after a new connection, shows the last speed and brightness that were
        // sent, not the 5 set while the lights were off.
        MainTabActivity next = open();
        assertEquals(30, ((SeekBar) next.findViewById(R.id.seekBarSpeed)).getProgress());
        assertEquals(40, ((SeekBar) next.findViewById(R.id.seekBarBrightness)).getProgress());
    }

    /** Dimming level and modes. */
    @Test
    public void dimmingTab() throws Exception {
        MainTabActivity a = open();
        tab(a, 1);
        // Switching to the dimming tab sends 0x0B 0 again before any dimming frame.
        frame(0x0B, 0);
        seek(a, R.id.seekBarDim, 50);
        frame(0x06, 50);
        pick(a, 2);
        // Position 2 goes out as mode 3.
        frame(0x07, 3);
    }

    /** Warm/cool (cool is the rest of the bar) and modes. */
    @Test
    public void colourTemperatureTab() throws Exception {
        MainTabActivity a = open();
        tab(a, 2);
        frame(0x0B, 0);
        seek(a, R.id.seekBarWarm, 30);
        // Warm and cool go out together, with cool being 100 minus warm, so 30 gives 30, 70.
        frame(0x08, 30, 70);
        pick(a, 0);
        // Position 0 goes out as 1, under its own command 0x0A.
        frame(0x0A, 1);
    }

    /** Music mode follows the tab; chosen file stored as "mp3", played, paused, released. */
    @Test
    public void musicTab() throws Exception {
        MainTabActivity a = open();
        tab(a, 3);
        // Entering the Music tab sends 0x0B with 1, and leaving it for the colour tab sends 0x0B
        // with 0.
        frame(0x0B, 1);
        tab(a, 0);
        frame(0x0B, 0);
        tab(a, 3);
        frame(0x0B, 1);

        View play = a.findViewById(R.id.buttonPlay);
        play.performClick();
        // With no song chosen, Play only shows the no-music toast.
        assertEquals(a.getString(R.string.text_no_music), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.buttonChooseMusic).performClick();
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("audio/*", pick.intent.getType());
        // receiveResult below delivers the picked song back under this same request code.
        assertEquals(3, pick.requestCode);
        Uri song = Uri.parse("content://media/external/audio/media/7");
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(song));
        // The picked Uri is stored as a string under "mp3" and shown unchanged.
        assertEquals(song.toString(), SharePersistent.getObjectValue(a, "mp3"));
        assertEquals(song.toString(), ((TextView) a.findViewById(R.id.textViewMusic)).getText().toString());

        // ShadowMediaPlayer only prepares a data source it has media info for; here the length is
        // 60000 ms and the preparation delay is 0 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, song), new ShadowMediaPlayer.MediaInfo(60000, 0));
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Collects each MediaPlayer created from here on, so the test can check that repeated Play
        // clicks reuse one player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        play.performClick();
        // The first Play creates a single player and starts it; later clicks pause and resume that
        // same player.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        play.performClick();
        assertFalse(players.get(0).isPlaying());
        play.performClick();
        assertTrue(players.get(0).isPlaying());

        // Destroying the activity releases the player (END state) and removes "mp3", so a later
        // screen starts with no song.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertNull(SharePersistent.getObjectValue(a, "mp3"));
        open(); // reopened after the Music tab: music off once connected
    }

    /** Timer rows open the setting screen; results shown, saved, broadcast, sent only when switched on. */
    @Test
    public void timerTab() throws Exception {
        MainTabActivity a = open();
        tab(a, 4);
        // Switching to the timer tab sends 0x0B 0, the same as the colour tab.
        frame(0x0B, 0);
        assertEquals(View.GONE, a.findViewById(R.id.llJoinRouter).getVisibility());
        // The on-timer row uses request code 1 and tag "on".
        IntentForResult on = row(a, R.id.linearLayoutTimerOn, 1, "on");
        // The minute travels under the key "minite", as TimerSettingActivity returns it in
        // timerSetting.
        Intent time = new Intent().putExtra("hour", 7).putExtra("minite", 5).putExtra("model", 2)
                .putExtra("modelText", "Jump, 7 colours");
        shadowOf(a).receiveResult(on.intent, Activity.RESULT_OK, time);
        // While the on-switch is off, a new time is only shown and saved, never sent.
        silent();
        assertEquals("07:05", text(a, R.id.textViewOnTime));
        // The mode text is shown after the timer_on label and a colon.
        assertEquals(a.getString(R.string.timer_on) + ":Jump, 7 colours", text(a, R.id.textViewModelText));
        // The saved timer is read back from the broadcast intent, not from storage.
        TimerModelBean saved = lastTimer();
        assertEquals(7, saved.getTimerOnHour());
        assertEquals(5, saved.getTimerOnMinute());
        assertEquals(2, saved.getModel());
        assertEquals("Jump, 7 colours", saved.getModelText());

        View toggleOn = a.findViewById(R.id.toggleOn);
        toggleOn.performClick();
        // Switching on sends the stored time and mode: 7, 5, 2.
        frame(0x0C, 7, 5, 2);
        assertTrue(lastTimer().isOpenTurnOn());
        on = row(a, R.id.linearLayoutTimerOn, 1, "on");
        // The same intent with the hour changed to 8; while the switch is on, a new time goes out
        // at once.
        shadowOf(a).receiveResult(on.intent, Activity.RESULT_OK, time.putExtra("hour", 8));
        frame(0x0C, 8, 5, 2);
        toggleOn.performClick();
        // Switching off sends 0x0E with 0.
        frame(0x0E, 0);

        // The off-timer row uses request code 2 and tag "off", and its result carries only hour
        // and minute.
        IntentForResult off = row(a, R.id.linearLayoutTimerOff, 2, "off");
        shadowOf(a).receiveResult(off.intent, Activity.RESULT_OK, new Intent().putExtra("hour", 22).putExtra("minite", 30));
        silent();
        assertEquals("22:30", text(a, R.id.textViewOffTime));
        assertEquals(22, lastTimer().getTimerOffHour());
        View toggleOff = a.findViewById(R.id.toggleOff);
        toggleOff.performClick();
        // The off-timer frame has no mode, only 22 and 30.
        frame(0x0D, 22, 30);
        toggleOff.performClick();
        frame(0x0F, 0);
        // A cancelled result with no data leaves the shown time unchanged and sends nothing.
        shadowOf(a).receiveResult(off.intent, Activity.RESULT_CANCELED, null);
        assertEquals("22:30", text(a, R.id.textViewOffTime));
        silent();
    }

    /** Timer rule: a scene's stored timer shows again with both switches kept, and is re-sent. */
    @Test
    public void storedTimerShowsAgain() throws Exception {
        // Both switches are on, and the off-time has hour 23 but no minute set, which shows and
        // goes out as 0.
        TimerModelBean t = new TimerModelBean();
        t.setOpenTurnOn(true);
        t.setCloseTurnOn(true);
        t.setTimerOnHour(6);
        t.setTimerOnMinute(45);
        t.setModel(3);
        t.setModelText("Fade, 3 colours");
        t.setTimerOffHour(23);
        SceneBean scene = new SceneBean("Bedroom", null, 0);
        scene.setTimer(t);
        MainTabActivity a = open(scene);
        tab(a, 4);
        frame(0x0B, 0);
        // After the tab frame, the stored on-timer and then the off-timer are re-sent, in that
        // order.
        frame(0x0C, 6, 45, 3);
        frame(0x0D, 23, 0);
        assertTrue(((ToggleButton) a.findViewById(R.id.toggleOn)).isChecked());
        assertTrue(((ToggleButton) a.findViewById(R.id.toggleOff)).isChecked());
        assertEquals("06:45", text(a, R.id.textViewOnTime));
        assertEquals("23:00", text(a, R.id.textViewOffTime));
        assertEquals(a.getString(R.string.timer_on) + ":Fade, 3 colours", text(a, R.id.textViewModelText));
        // The broadcast scene keeps the off-switch on.
        assertTrue(lastTimer().isCloseTurnOn());
    }

    private static IntentForResult row(Activity a, int id, int request, String tag) {
        a.findViewById(id).performClick();
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // The row must start TimerSettingActivity for a result, with the given request code and
        // "tag".
        assertEquals(TimerSettingActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(request, r.requestCode);
        assertEquals(tag, r.intent.getStringExtra("tag"));
        return r;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The timer of the scene last broadcast to SceneDetailActivity. */
    private TimerModelBean lastTimer() {
        // Only the last broadcast is used; an empty list makes get(-1) throw.
        List<Intent> sent = shadowOf((Application) app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("android.led.fancyhome.action.timer", last.getAction());
        SceneBean scene = (SceneBean) last.getSerializableExtra("scenebean");
        assertEquals("Bedroom", scene.getName());
        return scene.getTimer();
    }

    /** Hour, minute and (on-timer) mode come back with OK; Back and Cancel cancel. */
    @Test
    public void timerSetting() {
        TimerSettingActivity t = setting("on");
        // The title shows the timer_on text for tag "on".
        assertEquals(t.getString(R.string.timer_on), text(t, R.id.textViewNavCenter));
        ((NumberPicker) t.findViewById(R.id.numberPickerHour)).setValue(8);
        ((NumberPicker) t.findViewById(R.id.numberPickerMinute)).setValue(15);
        Spinner mode = (Spinner) t.findViewById(R.id.spinnerModel);
        assertEquals(View.VISIBLE, mode.getVisibility());
        // Spinner position 3 comes back as model 4, with that row's text as modelText.
        mode.setSelection(3);
        t.findViewById(R.id.textViewNavRight).performClick();
        assertTrue(t.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
        Intent r = shadowOf(t).getResultIntent();
        assertEquals(8, r.getIntExtra("hour", -1));
        assertEquals(15, r.getIntExtra("minite", -1));
        assertEquals(4, r.getIntExtra("model", -1));
        assertEquals("Fade, 7 colours", r.getStringExtra("modelText"));

        TimerSettingActivity back = setting("off");
        assertEquals(back.getString(R.string.timer_off), text(back, R.id.textViewNavCenter));
        // Tag "off" hides the mode spinner, so the result carries no mode.
        assertEquals(View.GONE, back.findViewById(R.id.spinnerModel).getVisibility());
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        TimerSettingActivity cancel = setting("off");
        cancel.findViewById(R.id.textViewNavLeft).performClick();
        assertTrue(cancel.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
    }

    private TimerSettingActivity setting(String tag) {
        Intent i = new Intent(app, TimerSettingActivity.class).putExtra("tag", tag);
        // setup() leaves the activity resumed, so clicks and Back act as they would on a shown
        // screen.
        return Robolectric.buildActivity(TimerSettingActivity.class, i).setup().get();
    }
}
