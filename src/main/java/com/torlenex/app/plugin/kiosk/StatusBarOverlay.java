/*
 * Creates two transparent, full-width windows across the top and bottom edges of the screen. They
 * take every touch in their area and pass it on to the web view, so the page still receives input
 * at those edges. createOrObtainPermission decides whether overlays can be made on this Android
 * version and with the overlay permission, create builds and adds both windows with
 * createLayoutParam, and destroy removes one window again. The caller owns the returned list and
 * must call destroy on each entry before dropping it.
 */
package com.torlenex.app.plugin.kiosk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.getcapacitor.Logger;

import java.util.ArrayList;
import java.util.List;

public class StatusBarOverlay extends ViewGroup {
    private static final int OVERLAY_PERMISSION_REQ_CODE = 4545;

    /**
     * Every touch that lands on this overlay is forwarded to this view.
     */
    private final View webView;

    public StatusBarOverlay(Activity activity, View webView) {
        super(activity);

        this.webView = webView;
    }

    /**
     * The overlay has no children, so there is nothing to place.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // Returning true sends every touch to onTouchEvent, which forwards it.
        return true;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // The raw values are screen coordinates, so the event becomes screen-relative before
        // dispatch. For example, a touch at y 10 in a bottom overlay that starts at screen y 1800
        // reaches the web view at y 1810.
        ev.setLocation(ev.getRawX(), ev.getRawY());
        webView.dispatchTouchEvent(ev);

        return super.onTouchEvent(ev);
    }

    static WindowManager.LayoutParams createLayoutParam(int aGravity, int aHeight) {
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        // this is to enable the notification to recieve touch events
        localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        // Draws over status bar
        localLayoutParams.gravity = aGravity;
        // Not focusable leaves key input with the activity. Not touch modal lets touches outside
        // this window reach the windows behind it. Layout in screen positions the window against
        // the whole screen, status bar area included.
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        localLayoutParams.height = aHeight;
        localLayoutParams.format = PixelFormat.TRANSPARENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            localLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        return localLayoutParams;
    }

    static List<StatusBarOverlay> create(Activity context, final View webView) {
        WindowManager manager = ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The height is 40 scaled units converted to pixels and truncated, so a scaledDensity of
        // 2.625 gives 105.
        int height = (int) (40 * metrics.scaledDensity);

        WindowManager.LayoutParams top = createLayoutParam(Gravity.TOP, height);
        WindowManager.LayoutParams bottom = createLayoutParam(Gravity.BOTTOM, height);

        StatusBarOverlay upperOverlay = new StatusBarOverlay(context, webView);
        StatusBarOverlay lowerOverlay = new StatusBarOverlay(context, webView);

        manager.addView(upperOverlay, top);
        manager.addView(lowerOverlay, bottom);

        Logger.info("StatusBarOverlay added");

        // This logging listener is replaced by the one hideSystemBars sets right after.
        context.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                Logger.info("onSystemUiVisibilityChange", String.valueOf(visibility));
            }
        });

        List<StatusBarOverlay> statusBarOverlays = new ArrayList<>();
        statusBarOverlays.add(upperOverlay);
        statusBarOverlays.add(lowerOverlay);

        return statusBarOverlays;
    }

    static List<StatusBarOverlay> createOrObtainPermission(final Activity activity, final View webView) {
        int sdkVersion = Build.VERSION.SDK_INT;

        // Overlays are made only on API levels M through O_MR1. Outside that range the result is
        // null.
        if (sdkVersion < Build.VERSION_CODES.M || sdkVersion > Build.VERSION_CODES.O_MR1) {
            return null;
        }

        try {
            // canDrawOverlays is looked up by reflection, and any failure there returns null.
            Boolean canDrawOverlays = (Boolean) Settings.class.getMethod("canDrawOverlays", Context.class).invoke(null, activity);

            if (!canDrawOverlays) {
                // Without the permission, the settings screen is opened and null is returned, so a
                // later call can try again once the permission is granted.
                activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getApplicationContext().getPackageName())), OVERLAY_PERMISSION_REQ_CODE);
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return create(activity, webView);
    }

    /**
     * Removes the view through the application context's WindowManager, the same one create added
     * it with.
     */
    void destroy(Activity activity) {
        ((WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).removeView(this);

        Logger.info("Removing StatusBarOverlay");
    }

}
