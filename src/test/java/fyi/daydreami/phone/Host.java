package fyi.daydreami.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part under Robolectric: what a WebView provider gives, and the web view's JavaScript
 * side of the bridge. Serves the tests and the example.
 */
public class Host {

    /** Robolectric has no WebView provider, so Capacitor's Bridge gets a do-nothing controller. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    final ActivityController<MainActivity> controller;
    private final ShadowWebView web;
    private String seen;
    private int nextId = 0;

    /** Starts MainActivity with the given launch intent (null for the launcher's). */
    Host(Intent launch) {
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.webview";
        provider.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(provider);
        MainActivity.backdrop = null;
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        web = shadowOf(controller.get().getBridge().getWebView());
    }

    /** Sends a call as the web view's JavaScript does; returns its callbackId. */
    String send(String pluginId, String method, JSONObject options) throws Exception {
        String id = String.valueOf(++nextId);
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
            .put("callbackId", id).put("pluginId", pluginId).put("methodName", method).put("options", options).toString());
        return id;
    }

    /** Runs the main thread until call id is answered or ms pass; returns each answer the web view got meanwhile. */
    List<JSONObject> answers(String id, long ms) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            if (main.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            main.runOneTask();
            String js = web.getLastEvaluatedJavascript();
            // Each answer is a new string, so a repeat of the same text still counts.
            if (js == null || js == seen || !js.startsWith("window.Capacitor.fromNative(")) continue;
            seen = js;
            JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            out.add(answer);
            if (id.equals(answer.getString("callbackId"))) break;
        }
        return out;
    }

    /** A copy of the content intent of the notification for chat key, as a tap hands it on. */
    static Intent tap(String key) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications())
            if (n.getId() == key.hashCode()) return new Intent(shadowOf(n.getNotification().contentIntent).getSavedIntent());
        throw new AssertionError("no notification for " + key);
    }

    /** Answers a permission request still pending as the user allowing it; returns it, or null if none is. */
    ShadowActivity.PermissionsRequest allow() {
        MainActivity a = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        if (asked == null || a.checkSelfPermission(asked.requestedPermissions[0]) == PackageManager.PERMISSION_GRANTED) return null;
        shadowOf(a).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        return asked;
    }

    /** Sends a call and returns its answer, failing if none comes within 10 s. */
    JSONObject call(String pluginId, String method, JSONObject options) throws Exception {
        String id = send(pluginId, method, options);
        List<JSONObject> got = answers(id, 10000);
        JSONObject last = got.isEmpty() ? null : got.get(got.size() - 1);
        if (last == null || !id.equals(last.getString("callbackId"))) throw new AssertionError(method + " got no answer");
        return last;
    }
}
