/*
 * Drives CalculatorService under Robolectric. Each test boots the app by broadcast, checks that
 * boot started the service, creates it, and then inspects the single overlay window the service
 * has added. Helpers either send a navigation broadcast or write one preference and call
 * showDialog. The tests then read back the panel's texts, icon, text size, layout params and
 * stored preferences. Every lookup goes through panel, so each test also checks that exactly one
 * window exists at a time.
 */
package com.example.apple.calculatorservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class CalculatorServiceTest {
    private Application app;
    private ServiceController<CalculatorService> controller;

    @Before
    public void bootAndStart() throws Exception {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("komyo", Context.MODE_PRIVATE).edit().putInt("ROUTE_REMAIN_DIS", 5000).commit();
        // Boot reaches the service only through the receiver, so the main looper is drained first;
        // the started intent is then reused to build the controller, so the service gets the same
        // intent.
        app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CalculatorService.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildService(CalculatorService.class, started).create();
        // The sleep and the second idle let work posted during create finish before any test looks
        // at the windows.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> windows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private View panel() {
        // Fails whenever the service has two windows or none, so a switch between full and mini
        // panel must replace the view rather than add one.
        assertEquals(1, windows().size());
        return windows().get(0);
    }

    private String text(int id) {
        return ((TextView) panel().findViewById(id)).getText().toString();
    }

    private void refresh() {
        // Advances the main looper's clock by 500 ms, which also runs delayed callbacks that come
        // due in that time, not just those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void navigate(int icon, int speed, int route, int seg, String next, String cur) {
        // ARRIVE_STATUS is always false and LIMITED_SPEED always 60 here; only the other extras
        // vary between tests.
        app.sendBroadcast(new Intent("AUTONAVI_STANDARD_BROADCAST_SEND").putExtra("ICON", icon)
                .putExtra("CUR_SPEED", speed).putExtra("ROUTE_REMAIN_DIS", route)
                .putExtra("SEG_REMAIN_DIS", seg).putExtra("NEXT_ROAD_NAME", next)
                .putExtra("CUR_ROAD_NAME", cur).putExtra("ARRIVE_STATUS", false)
                .putExtra("LIMITED_SPEED", 60));
        refresh();
    }

    @Test
    public void bootShowsHiddenFullPanelAtOrigin() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) panel().getLayoutParams();
        assertEquals(0, params.x);
        assertEquals(0, params.y);
        assertNotNull(panel().findViewById(R.id.calculator_ll));
        assertEquals(View.INVISIBLE, panel().getVisibility());
    }

    @Test
    public void navigationBroadcastFillsPanel() {
        // Worked case: 1234 m of route shows as 1.2 km with one decimal, 800 m of segment stays in
        // metres, the next road gets five leading spaces, and icon code 3 selects sou3.
        navigate(3, 55, 1234, 800, "中山路", "人民路");
        assertEquals(View.VISIBLE, panel().getVisibility());
        assertEquals("55", text(R.id.showspeed));
        assertEquals("1.2公里", text(R.id.showResidualMileage));
        assertEquals("800米", text(R.id.showText));
        assertEquals("     中山路", text(R.id.showROAD_NAME));
        assertEquals("人民路", text(R.id.nowrRoad));
        ImageView icon = panel().findViewById(R.id.showImageId);
        assertEquals(R.drawable.sou3, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void songTitleIsStoredButLineStaysGone() {
        // Two different media broadcasts feed the same song field; the second one overwrites the
        // first, yet the line stays GONE.
        app.sendBroadcast(new Intent("cn.flyaudio.media.action.TRACK_DETAILS").putExtra("title", "晴天"));
        refresh();
        assertEquals("晴天", text(R.id.showSong));
        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "稻香")
                .putExtra("album", "魔杰座").putExtra("artist", "周杰伦"));
        refresh();
        assertEquals("稻香", text(R.id.showSong));
        assertEquals(View.GONE, panel().findViewById(R.id.showSong).getVisibility());
    }

    @Test
    public void mediaMountedIsOnlyLogged() {
        // Robolectric registers the manifest's receiver with its actions alone, not the file scheme.
        app.sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED"));
        refresh();
        assertTrue(ShadowLog.getLogsForTag("BroadcastReceiver").stream().anyMatch(l -> l.msg.equals("MEDIA_MOUNTED")));
        // The preference file must be empty here, so the value seeded before boot must no longer
        // be present by this point.
        assertTrue(app.getSharedPreferences("komyo", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void tapsSwitchToMiniPanelAndBack() {
        // The tap swaps in the mini panel at y 200, and tapping it brings back the full layout. A
        // later 900 m route shows in metres because it is under 1 km.
        panel().findViewById(R.id.calculator_ll).performClick();
        View mini = panel();
        assertEquals(200, ((WindowManager.LayoutParams) mini.getLayoutParams()).y);
        mini.findViewById(R.id.miniView).performClick();
        assertNotNull(panel().findViewById(R.id.calculator_ll));
        navigate(1, 30, 900, 500, "解放路", "人民路");
        assertEquals("900米", text(R.id.showResidualMileage));
    }

    @Test
    public void closeThanksAndRemovesPanel() {
        View closed = panel();
        closed.findViewById(R.id.close_iv).performClick();
        // Close shows a thank-you toast and stops the service itself; only destroy removes the
        // window.
        assertEquals("感谢您的使用，小明", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertTrue(windows().isEmpty());
        // A pref change after destroy must not reach the detached view, which stays invisible
        // after a refresh.
        app.getSharedPreferences("komyo", Context.MODE_PRIVATE).edit().putInt("ROUTE_REMAIN_DIS", 1000).commit();
        refresh();
        assertEquals(View.INVISIBLE, closed.getVisibility());
    }

    @Test
    public void maximizeTogglesScreenSize() {
        // The same button reference is clicked twice. Each click flips the window between full
        // screen size and WRAP_CONTENT.
        View full = panel().findViewById(R.id.full_iv);
        full.performClick();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) panel().getLayoutParams();
        assertEquals(SystemUtil.getScreenWidth(), params.width);
        assertEquals(SystemUtil.getScreenHeight(), params.height);
        full.performClick();
        params = (WindowManager.LayoutParams) panel().getLayoutParams();
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, params.width);
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, params.height);
    }

    @Test
    public void dragFollowsFingerOnlyPastHundredPixels() {
        View ll = panel().findViewById(R.id.calculator_ll);
        // The first move is 50 px from the down point on each axis and leaves the panel at the
        // origin. The second is 150 px and centres the panel on the finger, with y another 25 px
        // higher; for a 200 px wide view, x becomes 250 - 100 = 150.
        ll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 400, 0));
        ll.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 350, 350, 0));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) panel().getLayoutParams();
        assertEquals(0, params.x);
        assertEquals(0, params.y);
        ll.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 250, 250, 0));
        params = (WindowManager.LayoutParams) panel().getLayoutParams();
        assertEquals(250 - ll.getMeasuredWidth() / 2, params.x);
        assertEquals(250 - ll.getMeasuredHeight() / 2 - 25, params.y);
    }

    /**
     * Bypasses the receiver, so only one key changes. showDialog must redraw synchronously,
     * because the assertions that follow run without idling the looper.
     */
    private void show(String key, int value) {
        app.getSharedPreferences("komyo", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
        controller.get().showDialog();
    }

    @Test
    public void distanceTexts() {
        // A remaining route of 0 shows the arrival text and hides the panel. A segment of 1500 m
        // reads 1.5 km, and a 2 m segment shows the turn-now text instead of a distance.
        show("ROUTE_REMAIN_DIS", 0);
        assertEquals("到达目的地", text(R.id.showResidualMileage));
        assertEquals(View.INVISIBLE, panel().getVisibility());
        show("SEG_REMAIN_DIS", 1500);
        assertEquals("1.5公里", text(R.id.showText));
        show("SEG_REMAIN_DIS", 2);
        assertEquals("现在转入", text(R.id.showText));
    }

    @Test
    public void speedTiersSetTextSize() {
        // The pairs pin the boundaries (19 vs 20, 99 vs 100) of speed to size in sp. Each size is
        // converted to pixels, because getTextSize reports pixels.
        int[][] tiers = {{19, 40}, {20, 45}, {40, 50}, {60, 60}, {99, 65}, {100, 70}};
        for (int[] tier : tiers) {
            show("CUR_SPEED", tier[0]);
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, tier[1],
                    app.getResources().getDisplayMetrics());
            assertEquals(px, ((TextView) panel().findViewById(R.id.showspeed)).getTextSize(), 0.01f);
        }
    }

    @Test
    public void iconCodesOutsideOneToTwentyShowGuidepost() {
        ImageView icon = panel().findViewById(R.id.showImageId);
        // Code 20 still maps to its own drawable, while 21 falls back to guidepost.
        show("iconid", 20);
        assertEquals(R.drawable.sou20, shadowOf(icon.getDrawable()).getCreatedFromResId());
        show("iconid", 21);
        assertEquals(R.drawable.guidepost, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void receiverSkipsNullNamesAndZeroValues() {
        navigate(5, 80, 3000, 400, "解放路", "人民路");
        // After an all-zero, null-name broadcast, the icon, distances and road names keep their
        // earlier values, but speed 0 is stored.
        navigate(0, 0, 0, 0, null, null);
        SharedPreferences prefs = app.getSharedPreferences("komyo", Context.MODE_PRIVATE);
        assertEquals(5, prefs.getInt("iconid", 0));
        assertEquals(3000, prefs.getInt("ROUTE_REMAIN_DIS", 0));
        assertEquals(400, prefs.getInt("SEG_REMAIN_DIS", 0));
        assertEquals("解放路", prefs.getString("NEXT_ROAD_NAME", ""));
        assertEquals("人民路", prefs.getString("CUR_ROAD_NAME", ""));
        assertEquals(0, prefs.getInt("CUR_SPEED", -1));
        // A broadcast without ARRIVE_STATUS still leaves false stored, since reading with a
        // default of true returns false.
        app.sendBroadcast(new Intent("AUTONAVI_STANDARD_BROADCAST_SEND").putExtra("ROUTE_REMAIN_DIS", 2000));
        refresh();
        assertFalse(prefs.getBoolean("ARRIVE_STATUS", true));
    }
}
