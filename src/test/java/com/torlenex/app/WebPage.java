package com.torlenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the web page's part: starts MainActivity and sends each call as the page's JavaScript does,
 * to postMessage of the WebView's androidBridge interface, then prints the reply the bridge
 * evaluates on the WebView. The tests send their calls through it too.
 * <p>
 * mvn -B -q test -Dtest=WebPage -Downer=true -Dcalls='Kiosk.echo {"value":"hi"}; Kiosk.isDeviceOwner {}'
 */
@RunWith(RobolectricTestRunner.class)
public class WebPage {
    private static final String REPLY = "window.Capacitor.fromNative(";
    private static int callbackId = 0;

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("owner")) {
            makeDeviceOwner();
        }
        MainActivity activity = startApp();

        for (String line : System.getProperty("calls", "").split(";")) {
            String[] call = line.trim().split("[. ]", 3);
            if (call.length == 3) {
                System.out.println(send(activity, call[0], call[1], new JSONObject(call[2])));
            }
        }
    }

    /**
     * What `dpm set-device-owner com.torlenex.app/.AppAdminReceiver` does on a device.
     */
    public static void makeDeviceOwner() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(new ComponentName(context, AppAdminReceiver.class));
    }

    public static MainActivity startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Sends one call and waits for its reply: the plugin runs on the bridge's own thread, and the
     * reply is evaluated on the WebView from the main looper.
     */
    public static String send(MainActivity activity, String pluginId, String methodName, JSONObject options)
            throws Exception {
        String id = String.valueOf(++callbackId);
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
                .put("callbackId", id).put("pluginId", pluginId).put("methodName", methodName)
                .put("options", options).toString());

        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(REPLY) && message(script).getString("callbackId").equals(id)) {
                return script;
            }
        }
        throw new AssertionError("No reply to " + pluginId + "." + methodName);
    }

    /**
     * The reply's message: success, and data or error.
     */
    public static JSONObject call(MainActivity activity, String pluginId, String methodName, String options)
            throws Exception {
        return message(send(activity, pluginId, methodName, new JSONObject(options)));
    }

    private static JSONObject message(String script) throws Exception {
        return new JSONObject(script.substring(REPLY.length(), script.length() - 1));
    }
}
