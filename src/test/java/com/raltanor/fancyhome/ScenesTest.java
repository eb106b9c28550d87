/*
 * Drives the scene screens under Robolectric through their real views (clicks, dialog buttons, raw
 * touch events, results handed between activities), then checks views, toasts, started intents and
 * what SharePersistent holds under "scene" and "scene_custom". Most steps click and then idle the
 * main looper, so posted work has run before the asserts. started() pops the next intent an
 * activity started and checks its target. sent() and open() hand an intent on as a real parcelled
 * copy, and back() carries one screen's result to the screen that started it. The last test chains
 * all four screens this way.
 */
package com.raltanor.fancyhome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.*;
import android.widget.*;

import com.common.uitl.SharePersistent;
import com.ixtavia.ledhome.R;
import com.ixtavia.wifi.activity.MainTabActivity;
import com.ixtavia.wifi.bean.*;
import com.raltanor.fancyhome.activity.*;
import com.raltanor.fancyhome.utils.ImageUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.*;
import java.time.Duration;
import java.util.*;

/** Scenes: the Scenes tab, adding a scene, a custom scene and a scene's devices. */
@RunWith(RobolectricTestRunner.class)
public class ScenesTest {
    /**
     * Application context used both to read string resources and as the SharePersistent storage
     * context.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Set before each test, so any device search the screens send goes to a loopback address
        // instead of a real broadcast.
        Constant.BROADCAST_ADDRESS = "127.0.3.1"; // where searches go
    }

    /**
     * Runs everything queued on the main looper now; without it toasts, adapter refreshes and
     * dialog dismissals posted by a click would not have happened yet when the asserts run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String s(int id) {
        return app.getString(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * Index i is a child index among the cells currently laid out, not an adapter position.
     */
    private static int badge(GridView grid, int i) {
        return grid.getChildAt(i).findViewById(R.id.ivSceneDelete).getVisibility();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Presses the first button of whatever dialog was shown last, so it must be a dialog whose
     * layout has niftyButton1.
     */
    private static void dialogOk() {
        ShadowDialog.getLatestDialog().findViewById(R.id.niftyButton1).performClick();
        idle();
    }

    /**
     * SharePersistent returns a plain Object, hence the unchecked cast; the result is whatever
     * list was stored under key.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<SceneBean> stored(String key) {
        return (ArrayList<SceneBean>) SharePersistent.getObjectValue(app, key);
    }

    private SceneBean storedScene(String name) {
        ArrayList<SceneBean> all = stored("scene");
        // Looks the scene up with a probe bean that has only the name set, so this works only if
        // SceneBean equality matches the probe to the stored bean; a missing name gives index -1
        // and get throws.
        return all.get(all.indexOf(new SceneBean(name, null, 0)));
    }

    /** The screen a started, checked to be c. */
    private static Intent started(Activity a, Class<?> c) {
        // getNextStartedActivity removes the intent it returns, so each start can be checked once;
        // a second call for the same start gets the next one or null.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    /** An intent as it arrives in another activity: parcelled, so its extras are copies. */
    private static Intent sent(Intent i) {
        Parcel p = Parcel.obtain();
        i.writeToParcel(p, 0);
        // Rewinds the parcel after writing; without it createFromParcel would start reading at the
        // end of the data.
        p.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(p);
    }

    private static <T extends Activity> T open(Class<T> c, Intent started) {
        // setup() runs create, start, resume and makes the window visible, so the views can be
        // clicked at once.
        return Robolectric.buildActivity(c, sent(started)).setup().get();
    }

    /** Hands from's result to the screen that started it. */
    private static void back(Activity from, Activity to, Intent started) {
        // The started intent tells the receiving screen which request this answers; the result
        // intent is parcelled too, so the receiver gets a copy, as in the real app.
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), sent(shadowOf(from).getResultIntent()));
        idle();
    }

    /** + on the Scenes tab; the result delivered through the host. */
    private static void add(Activity home, Intent result) {
        click(home, R.id.imageViewNavRight);
        // Always answers RESULT_OK, so the host's handling of each kind of result is what is
        // tested, not the cancel path.
        shadowOf(home).receiveResult(started(home, AddSceneActivity.class), Activity.RESULT_OK, result);
        idle();
    }

    private static Intent scene(String name) {
        // A result whose scene has only a name, the shape scenesTab uses for every added scene.
        return new Intent().putExtra("scene", new SceneBean(name, null, 0));
    }

    /** Empty text, + and its result (added, duplicate refused, none), badges, delete, tap,
     *  long press; the tab shown again starts out of edit mode, so Edit shows the badges. */
    @Test
    public void scenesTab() {
        // Nothing is stored yet, so the empty-state text shows and the grid is hidden.
        FragmentTabActivity home = Robolectric.buildActivity(FragmentTabActivity.class).setup().get();
        GridView grid = (GridView) home.findViewById(R.id.gvScenes);
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvNoScene).getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
        // Edit with no scenes only shows a toast.
        click(home, R.id.btnNavLeft);
        assertEquals(s(R.string.msg_no_edit_centent), ShadowToast.getTextOfLatestToast());

        add(home, scene("Bed"));
        add(home, scene("Hall"));
        assertEquals(View.VISIBLE, grid.getVisibility());
        // A repeat name and an intent with no "scene" extra each get their own toast and are not
        // stored, so storage and the grid still hold the two scenes.
        add(home, scene("Bed"));
        assertEquals(s(R.string.toast_scene_exist), ShadowToast.getTextOfLatestToast());
        add(home, new Intent());
        assertEquals(s(R.string.msg_no_add_scene), ShadowToast.getTextOfLatestToast());
        assertEquals(2, stored("scene").size());
        assertEquals(2, grid.getChildCount());
        assertEquals("Bed", text(grid.getChildAt(0), R.id.tvSceneName));

        // Edit turns the delete badges on; confirming the delete on the first cell leaves "Hall"
        // as the only scene on screen and in storage, and Edit again turns the badges off.
        click(home, R.id.btnNavLeft);
        assertEquals(View.VISIBLE, badge(grid, 0));
        grid.getChildAt(0).findViewById(R.id.ivSceneDelete).performClick();
        dialogOk();
        assertEquals(1, grid.getChildCount());
        assertEquals("Hall", stored("scene").get(0).getName());
        click(home, R.id.btnNavLeft);
        assertEquals(View.GONE, badge(grid, 0));

        // Outside edit mode a tap opens the detail screen with the tapped bean under
        // "scene_detail".
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent detail = started(home, SceneDetailActivity.class);
        assertEquals("Hall", ((SceneBean) detail.getSerializableExtra("scene_detail")).getName());
        View c = grid.getChildAt(0);
        // Centre of the first cell in grid coordinates, where the touch goes down; idling one
        // second of looper time passes the long-press timeout before the finger lifts at 1000 ms.
        float x = c.getLeft() + c.getWidth() / 2f, y = c.getTop() + c.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // The long press starts no screen; it enters edit mode, showing the badge and turning the
        // left button into text_over.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(View.VISIBLE, badge(grid, 0));
        assertEquals(s(R.string.text_over), text(home, R.id.btnNavLeft));

        // After leaving the tab and coming back, the grid is looked up again and a single Edit
        // click shows the badges, so edit mode was reset rather than toggled off.
        click(home, R.id.tab_rb_device);
        click(home, R.id.tab_rb_scene);
        grid = (GridView) home.findViewById(R.id.gvScenes);
        click(home, R.id.btnNavLeft);
        assertEquals(View.VISIBLE, badge(grid, 0));
    }

    /** Stored custom rows, the check mark moves, a custom result is appended and stored,
     *  long press deletes a custom row (and its selection), Done returns the built-in scene, Back cancels. */
    @Test
    public void addScene() {
        // Seeded before the activity is created, so the custom row is listed when the screen
        // opens.
        SharePersistent.setObjectValue(app, "scene_custom", new ArrayList<>(Arrays.asList(new SceneBean("Mine", png(), 1))));
        AddSceneActivity a = Robolectric.buildActivity(AddSceneActivity.class).setup().get();
        ViewGroup rows = (ViewGroup) a.findViewById(R.id.customLayout);
        assertEquals("Mine", text(rows.getChildAt(0), R.id.customTextView));
        click(a, R.id.bedRoomLayout);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivBedroom).getVisibility());
        click(a, R.id.romanceLayout);
        // Choosing another built-in scene hides the old check mark with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.ivBedroom).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivRomance).getVisibility());

        click(a, R.id.layoutCustom);
        // The custom screen's result is appended as the second row and stored at index 1 after the
        // seeded scene.
        shadowOf(a).receiveResult(started(a, CustomSceneActivity.class), Activity.RESULT_OK, new Intent().putExtra("custom_scene", new SceneBean("Party", null, 1)));
        assertEquals(2, rows.getChildCount());
        assertEquals("Party", stored("scene_custom").get(1).getName());
        View mine = rows.getChildAt(0).findViewById(R.id.customRelLayout);
        // The tap selects "Mine" before the long press deletes it, so the delete must also clear
        // the selection: Done then returns no "scene" extra.
        mine.performClick();
        mine.performLongClick();
        dialogOk();
        assertEquals(1, rows.getChildCount());
        assertEquals(Arrays.asList(new SceneBean("Party", null, 1)), stored("scene_custom"));
        click(a, R.id.textViewNavRight);
        assertNull(shadowOf(a).getResultIntent().getSerializableExtra("scene"));

        // A fresh screen: Romance then Done returns RESULT_OK with a bean named after the built-in
        // scene and image bytes that decode into a bitmap.
        a = Robolectric.buildActivity(AddSceneActivity.class).setup().get();
        click(a, R.id.romanceLayout);
        click(a, R.id.textViewNavRight);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        SceneBean b = (SceneBean) shadowOf(a).getResultIntent().getSerializableExtra("scene");
        assertEquals(s(R.string.text_romance), b.getName());
        assertNotNull(BitmapFactory.decodeByteArray(b.getImg(), 0, b.getImg().length));

        // Back cancels and closes without a result.
        a = Robolectric.buildActivity(AddSceneActivity.class).setup().get();
        click(a, R.id.textViewNavLeft);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4x4 bitmap compressed as PNG gives small but valid image bytes; PNG is lossless, so
        // the quality value 100 has no effect.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A picture sheet button, the picker it starts, the crop step fed a real PNG file. */
    private static byte[] pickPicture(Activity a, int button, int code) throws Exception {
        // Opens the picture sheet and taps one of its buttons; the sheet must close and the picker
        // must be started with the request code the caller expects.
        click(a, R.id.layoutPic);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(button).performClick();
        assertFalse(sheet.isShowing());
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(code, pick.requestCode);
        // The picked image is only a content URI; the activity answers by starting the crop step
        // with request code 5003.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(5003, crop.requestCode);
        byte[] bytes = png();
        // The crop result carries no data, so the picture comes from the file at
        // ImageUtils.cropImageUri, written here with known bytes first; the same bytes are
        // returned for later comparison.
        try (FileOutputStream f = new FileOutputStream(ImageUtils.cropImageUri.getPath())) {
            f.write(bytes);
        }
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        idle();
        return bytes;
    }

    /** Custom scene, main path (run by the last test): name dialog, gallery picture, crop, shown. */
    private static byte[] nameAndPicture(Activity a, String name) throws Exception {
        // Name dialog first, then the gallery branch (request code 5002); both must show on screen
        // before the caller presses Done.
        click(a, R.id.layoutName);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etName)).setText(name);
        dialogOk();
        assertEquals(name, text(a, R.id.tvName));
        byte[] bytes = pickPicture(a, R.id.btnLocalImage, 5002);
        assertNotNull(((ImageView) a.findViewById(R.id.ivHead)).getDrawable());
        return bytes;
    }

    /** Empty name refused (also with a picture), camera branch, sheet cancel, unsaved-data
     *  warning (name, gallery and Done: last test). */
    @Test
    public void customScene() throws Exception {
        // Done with no name set is refused with a toast.
        CustomSceneActivity a = Robolectric.buildActivity(CustomSceneActivity.class).setup().get();
        click(a, R.id.textViewNavRight);
        assertEquals(s(R.string.text_empty_name), ShadowToast.getTextOfLatestToast());
        // Cancel on the picture sheet closes it and starts nothing.
        click(a, R.id.layoutPic);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.btnCancel).performClick();
        assertFalse(sheet.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        pickPicture(a, R.id.btnCameraImage, 5001);
        // Clears toasts so the next check cannot pass on the empty-name toast shown earlier.
        ShadowToast.reset();
        // A picture alone is not enough: Done is still refused and the screen stays open.
        click(a, R.id.textViewNavRight);
        assertEquals(s(R.string.text_empty_name), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // With a picture set, Back first warns about unsaved data; confirming cancels and closes.
        click(a, R.id.textViewNavLeft);
        Dialog warn = ShadowDialog.getLatestDialog();
        assertEquals(s(R.string.msg_not_empty), text(warn.getWindow().getDecorView(), R.id.tvWarmingMessage));
        warn.findViewById(R.id.btnWarmingOk).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    private static LedDeviceBean dev(String mac, String ip) {
        // First argument null; MAC and IP as given.
        return new LedDeviceBean(null, mac, ip, true);
    }

    /** Swipes list row i left and taps its delete button. */
    private static void swipeDelete(ListView list, int i) {
        // Idles first so the list is laid out and row i exists as a child.
        idle();
        View row = list.getChildAt(i);
        // The finger goes down 10 px from the right edge and moves 200 px left to open the row's
        // swipe menu.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x - 200, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x - 200, y, 0));
        View delete = ((ViewGroup) row.findViewById(R.id.swipeMenu)).getChildAt(0);
        // The delete button's width must equal the dimension in pixels; on this xhdpi screen a 90
        // dp value is 180 px.
        assertEquals(list.getResources().getDimensionPixelSize(R.dimen.deletebtn_width), delete.getLayoutParams().width);
        delete.performClick();
        idle();
    }

    /** Title, devices refreshed from online_devices (a missing one offline), +, swipe
     *  delete (a 90 dp button on a 2x screen), Control, timer broadcast; each change stored into the stored scene. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void sceneDetail() {
        // Hall is stored with devices A and B next to another scene, while online_devices holds
        // only A, at a new IP.
        SceneBean hall = new SceneBean("Hall", null, 0);
        hall.setOnlineDevices(new HashMap<String, LedDeviceBean>());
        hall.getOnlineDevices().put("A", dev("A", "127.0.3.2"));
        hall.getOnlineDevices().put("B", dev("B", "127.0.3.3"));
        SharePersistent.setObjectValue(app, "scene", new ArrayList<>(Arrays.asList(new SceneBean("Bed", null, 0), hall)));
        SharePersistent.setObjectValue(app, "online_devices", new HashMap<>(Collections.singletonMap("A", dev("A", "127.0.3.9"))));

        SceneDetailActivity a = open(SceneDetailActivity.class, new Intent(app, SceneDetailActivity.class).putExtra("scene_detail", hall));
        assertEquals("Hall", text(a, R.id.textViewNavCenter));
        ListView list = (ListView) a.findViewById(R.id.listView);
        // Opening the screen refreshes the stored scene: A takes the new IP and is online, and B,
        // missing from online_devices, is kept but offline.
        assertEquals(2, list.getAdapter().getCount());
        HashMap<String, LedDeviceBean> kept = storedScene("Hall").getOnlineDevices();
        assertEquals("127.0.3.9", kept.get("A").getIp());
        assertTrue(kept.get("A").isOnline());
        assertFalse(kept.get("B").isOnline());

        click(a, R.id.textViewNavRight);
        // The picker gets the scene name and the MACs already in the scene; the device it returns
        // is added to the list and to storage.
        Intent pick = started(a, OnlineDeviceActivity.class);
        assertEquals("Hall", pick.getStringExtra("online_device"));
        assertEquals(kept.keySet(), ((HashMap<?, ?>) pick.getSerializableExtra("exist")).keySet());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("online", dev("C", "127.0.3.4")));
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(3, storedScene("Hall").getOnlineDevices().size());

        // The devices sit in a HashMap, so row order is not fixed; the test records whichever
        // device is on row 1 before deleting it.
        LedDeviceBean gone = (LedDeviceBean) list.getAdapter().getItem(1);
        swipeDelete(list, 1);
        assertEquals(2, list.getAdapter().getCount());
        kept = storedScene("Hall").getOnlineDevices();
        assertEquals(2, kept.size());
        assertFalse(kept.containsKey(gone.getMac()));

        // Control opens the control screen in UDP mode with one IP per remaining device and the
        // scene itself.
        click(a, R.id.btnControl);
        Intent main = started(a, MainTabActivity.class);
        assertTrue(main.getBooleanExtra("udp", false));
        assertEquals(2, main.getStringArrayListExtra("ips").size());
        assertEquals("Hall", ((SceneBean) main.getSerializableExtra("scene")).getName());

        // A scene carrying a timer, sent by broadcast, ends up written into the stored scene.
        SceneBean timed = storedScene("Hall");
        timed.setTimer(new TimerModelBean());
        app.sendBroadcast(new Intent("android.led.fancyhome.action.timer").putExtra("scenebean", timed));
        idle();
        assertNotNull(storedScene("Hall").getTimer());
    }

    /** Together: a built-in and a custom scene with a picture made, shown after a restart,
     *  given two devices, one swiped away; the home screen hands on the stored scene. */
    @Test
    public void twoScenesMadeReopenedAndGivenDevices() throws Exception {
        // First scene: Study chosen on the add screen and returned to home through Done.
        FragmentTabActivity home = Robolectric.buildActivity(FragmentTabActivity.class).setup().get();
        click(home, R.id.imageViewNavRight);
        Intent toAdd = started(home, AddSceneActivity.class);
        AddSceneActivity add = open(AddSceneActivity.class, toAdd);
        click(add, R.id.studyLayout);
        click(add, R.id.textViewNavRight);
        back(add, home, toAdd);

        // Second scene: home, add screen, custom screen; the custom result comes back to the add
        // screen as its first custom row, which is selected before Done returns it to home.
        click(home, R.id.imageViewNavRight);
        toAdd = started(home, AddSceneActivity.class);
        add = open(AddSceneActivity.class, toAdd);
        click(add, R.id.layoutCustom);
        Intent toCustom = started(add, CustomSceneActivity.class);
        CustomSceneActivity custom = open(CustomSceneActivity.class, toCustom);
        byte[] pic = nameAndPicture(custom, "Party");
        click(custom, R.id.textViewNavRight);
        back(custom, add, toCustom);
        ((ViewGroup) add.findViewById(R.id.customLayout)).getChildAt(0).findViewById(R.id.customRelLayout).performClick();
        click(add, R.id.textViewNavRight);
        back(add, home, toAdd);

        // A second home instance shows both scenes from storage, Study first and Party second.
        ActivityController<FragmentTabActivity> c = Robolectric.buildActivity(FragmentTabActivity.class).setup();
        home = c.get();
        idle();
        GridView grid = (GridView) home.findViewById(R.id.gvScenes);
        assertEquals(2, grid.getChildCount());
        assertEquals(s(R.string.text_study), text(grid.getChildAt(0), R.id.tvSceneName));
        assertEquals("Party", text(grid.getChildAt(1), R.id.tvSceneName));
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        SceneDetailActivity detail = open(SceneDetailActivity.class, started(home, SceneDetailActivity.class));
        // Control with no devices only toasts asking for online devices.
        click(detail, R.id.btnControl);
        assertEquals(s(R.string.msg_adddevice_online), ShadowToast.getTextOfLatestToast());
        // Two devices added through two picker results, then the first row swiped away, leaving
        // one device stored; the stored image is exactly the PNG bytes written for the crop.
        for (String mac : new String[] {"A", "B"}) {
            click(detail, R.id.textViewNavRight);
            shadowOf(detail).receiveResult(started(detail, OnlineDeviceActivity.class), Activity.RESULT_OK, new Intent().putExtra("online", dev(mac, "127.0.3.5")));
        }
        swipeDelete((ListView) detail.findViewById(R.id.listView), 0);
        assertEquals(1, storedScene("Party").getOnlineDevices().size());
        assertArrayEquals(pic, storedScene("Party").getImg());

        // After pause and resume, the bean handed to the detail screen carries the single device
        // the detail screen stored.
        c.pause().resume();
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        SceneBean handed = (SceneBean) started(home, SceneDetailActivity.class).getSerializableExtra("scene_detail");
        assertEquals(1, handed.getOnlineDevices().size());
    }
}
