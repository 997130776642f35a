/*
 * Checks hideSystemBars and showSystemBars with the SDK level forced to O_MR1. Hiding sets
 * immersive flags and keeps them after the bars come back. It adds two StatusBarOverlay views once
 * overlays may be drawn and asks for the overlay permission otherwise. Overlays are found by
 * scanning the window manager's views; they go away on show or destroy, and a touch on one reaches
 * the WebView at its screen position. start and restoreSdk bracket each test so the forced SDK
 * level does not outlast it.
 */
package com.torlenex.app.plugin.kiosk;

import static com.torlenex.app.WebPage.call;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.torlenex.app.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs as on Android O_MR1, the last version that gets the status bar overlays.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemBarsTest {
    /**
     * All six flags hideSystemBars must set on the decor view; the checks compare the whole value,
     * so any extra or missing flag fails.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Read when the test instance is built, before start overwrites SDK_INT, so restoreSdk can put
     * the real value back.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // Set before building the activity so the plugin sees O_MR1 from its first call.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * Collects the StatusBarOverlay views from the shadow window manager's views in the order it
     * returns them, so index 1 is the second one there.
     */
    private List<StatusBarOverlay> overlays() {
        List<StatusBarOverlay> overlays = new ArrayList<>();
        ShadowWindowManagerImpl windowManager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            if (view instanceof StatusBarOverlay) {
                overlays.add((StatusBarOverlay) view);
            }
        }
        return overlays;
    }

    @Test
    public void hideAddsOverlaysAndKeepsTheBarsHidden() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        View decorView = activity.getWindow().getDecorView();

        call(activity, "Kiosk", "hideSystemBars", "{}");

        assertEquals(IMMERSIVE, decorView.getSystemUiVisibility());
        assertEquals(2, overlays().size());
        // The bars come back after a swipe: immersive mode is applied again.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // The dispatch plays the system's report that the bars are visible again, and the flags
        // must be reapplied in response.
        decorView.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
        assertEquals(IMMERSIVE, decorView.getSystemUiVisibility());

        call(activity, "Kiosk", "showSystemBars", "{}");

        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decorView.getSystemUiVisibility());
        assertEquals(0, overlays().size());
        // After showSystemBars the same report must leave the bars visible, so immersive mode is
        // no longer reapplied.
        decorView.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decorView.getSystemUiVisibility());
    }

    @Test
    public void withoutThePermissionItIsAskedForAndTheNextCallAddsThem() throws Exception {
        // Without the permission no overlay may be added, so the call starts the settings screen
        // for this package instead.
        ShadowSettings.setCanDrawOverlays(false);

        call(activity, "Kiosk", "hideSystemBars", "{}");

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // The package URI opens the overlay setting for this app's own entry.
        assertEquals("package:com.torlenex.app", request.intent.getDataString());
        assertEquals(0, overlays().size());

        ShadowSettings.setCanDrawOverlays(true);
        // No activity result is delivered: granting and calling again is enough for the overlays
        // to be added.
        call(activity, "Kiosk", "hideSystemBars", "{}");
        assertEquals(2, overlays().size());
    }

    @Test
    public void destroyRemovesTheOverlays() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        call(activity, "Kiosk", "hideSystemBars", "{}");

        // Destroy without showSystemBars must still remove both overlays from the window manager.
        controller.pause().stop().destroy();

        assertEquals(0, overlays().size());
    }

    @Test
    public void aTouchOnAnOverlayReachesTheWebViewAtItsScreenPosition() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        call(activity, "Kiosk", "hideSystemBars", "{}");
        // A one-element array lets the lambda hand the event out.
        final MotionEvent[] received = new MotionEvent[1];
        activity.getBridge().getWebView().setOnTouchListener((view, event) -> {
            // Copied because the event passed to the listener may be recycled after dispatch.
            received[0] = MotionEvent.obtain(event);
            return true;
        });
        long now = SystemClock.uptimeMillis();
        // Raw 100,1900 on the screen is 100,20 inside the lower overlay.
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 1900, 0);
        // offsetLocation moves only getX and getY, so the raw position stays 100,1900 while the
        // local one becomes 100,20, as an overlay whose top is at 1880 would see it.
        touch.offsetLocation(0, -1880);

        // Index 1 is the second overlay found, the lower one in this test.
        overlays().get(1).dispatchTouchEvent(touch);

        assertEquals(100, received[0].getX(), 0);
        // The WebView gets 1900, the screen position, not the overlay's local 20.
        assertEquals(1900, received[0].getY(), 0);
    }
}
