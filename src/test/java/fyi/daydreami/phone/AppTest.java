/*
 * Drives MainActivity under Robolectric through Host, which posts each call as the web view's
 * JavaScript would and runs the main looper until that call's answer comes back. Each test builds
 * its own Host and then checks what the DreamiNotify and DreamiSpeech plugins leave on the device:
 * active notifications, started or stopped services and activities, requested permissions, and the
 * window and web view backgrounds. chat builds the options that notify takes. Host.tap copies a
 * posted notification's content intent, so a tap can be replayed as a launch intent or a new
 * intent.
 */
package fyi.daydreami.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start and the DreamiNotify jobs, through MainActivity and the bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Notifications posted through any Host in a test are read back from this manager, including
     * those of a Host whose activity was destroyed.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Options for one chat: key picks the notification (the tests expect the id to be
     * key.hashCode()), text is its body and unread 3 its number. The fixed msg and zoi values come
     * back in the open event after a tap.
     */
    private static JSONObject chat(String key, String text) throws Exception {
        return new JSONObject().put("key", key).put("app", "zoi").put("other", "o1").put("zoi", "z1")
            .put("msg", "m1").put("title", "Ann").put("text", text).put("unread", 3);
    }

    /**
     * Answers come back wrapped, so callers read success or the data object from the returned
     * JSON.
     */
    private JSONObject notify(Host h, JSONObject options) throws Exception {
        return h.call("DreamiNotify", "notify", options);
    }

    /**
     * The test paints the web view white and the decor black, then a pause and resume must restore
     * a transparent web view and the dd_window_bg drawable, so both are reapplied on resume and
     * not only at creation.
     */
    @Test
    public void startRegistersBothPluginsOverATransparentWebViewAndTheDefaultBackdrop() {
        Host h = new Host(null);
        MainActivity a = h.controller.get();
        assertNotNull(a.getBridge().getPlugin("DreamiNotify"));
        assertNotNull(a.getBridge().getPlugin("DreamiSpeech"));
        assertEquals(R.drawable.dd_window_bg, shadowOf(a.getWindow().getDecorView().getBackground()).getCreatedFromResId());
        a.getBridge().getWebView().setBackgroundColor(Color.WHITE);
        a.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        h.controller.pause().resume();
        assertEquals(Color.TRANSPARENT, shadowOf(a.getBridge().getWebView()).getBackgroundColor());
        assertEquals(R.drawable.dd_window_bg, shadowOf(a.getWindow().getDecorView().getBackground()).getCreatedFromResId());
    }

    /**
     * A second notify with the same key replaces the first rather than adding one. What remains
     * has id "c1".hashCode(), the later text and the number 3, and its content intent carries the
     * key under dd_key.
     */
    @Test
    public void notifyPostsOneNotificationPerChatAndARepeatUpdatesIt() throws Exception {
        Host h = new Host(null);
        assertTrue(notify(h, chat("c1", "hello")).getBoolean("success"));
        notify(h, chat("c1", "hello again"));
        StatusBarNotification[] shown = nm.getActiveNotifications();
        assertEquals(1, shown.length);
        Notification n = shown[0].getNotification();
        assertEquals("c1".hashCode(), shown[0].getId());
        assertEquals("messages", n.getChannelId());
        assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello again", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, n.number);
        assertEquals("c1", Host.tap("c1").getStringExtra("dd_key"));
    }

    /**
     * An empty key and switched-off notifications both still answer success while posting nothing,
     * so the answer alone does not show whether anything was posted.
     */
    @Test
    public void notifyPostsNothingForAnEmptyKeyOrWithNotificationsOff() throws Exception {
        Host h = new Host(null);
        assertTrue(notify(h, chat("", "x")).getBoolean("success"));
        shadowOf(nm).setNotificationsEnabled(false);
        assertTrue(notify(h, chat("c1", "x")).getBoolean("success"));
        assertEquals(0, nm.getActiveNotifications().length);
    }

    /**
     * Three chats are posted. clear with key c1 leaves two, and clearAll removes the other two.
     */
    @Test
    public void clearCancelsOneChatAndClearAllTheRest() throws Exception {
        Host h = new Host(null);
        for (String key : new String[] { "c1", "c2", "c3" }) notify(h, chat(key, "x"));
        h.call("DreamiNotify", "clear", new JSONObject().put("key", "c1"));
        assertEquals(2, nm.getActiveNotifications().length);
        h.call("DreamiNotify", "clearAll", new JSONObject());
        assertEquals(0, nm.getActiveNotifications().length);
    }

    /**
     * Robolectric only records the start, so the test builds DreamiKeepService from that intent
     * and runs a start command. The command must put it in the foreground with id 7101 on the keep
     * channel, and the manifest must declare the special-use type. keepAlive off then records a
     * stop of the same service.
     */
    @Test
    public void keepAliveStartsTheForegroundServiceAndStopsIt() throws Exception {
        Host h = new Host(null);
        JSONObject on = h.call("DreamiNotify", "keepAlive", new JSONObject().put("on", true));
        assertTrue(on.getJSONObject("data").getBoolean("on"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DreamiKeepService.class.getName(), started.getComponent().getClassName());
        Service s = Robolectric.buildService(DreamiKeepService.class, started).create().startCommand(0, 1).get();
        assertEquals(7101, shadowOf(s).getLastForegroundNotificationId());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("keep", n.getChannelId());
        assertEquals("Connected to your game", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, ctx.getPackageManager()
            .getServiceInfo(new ComponentName(ctx, DreamiKeepService.class), 0).getForegroundServiceType());

        JSONObject off = h.call("DreamiNotify", "keepAlive", new JSONObject().put("on", false));
        assertFalse(off.getJSONObject("data").getBoolean("on"));
        assertEquals(DreamiKeepService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Without an activity check the settings intent is recorded and success is answered. With
     * checkActivities(true), an intent that no activity resolves makes startActivity fail, and the
     * plugin answers success false instead of letting the call go unanswered.
     */
    @Test
    public void batterySettingsOpensTheSettingsScreenOrRejects() throws Exception {
        Host h = new Host(null);
        assertTrue(h.call("DreamiNotify", "batterySettings", new JSONObject()).getBoolean("success"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(h.call("DreamiNotify", "batterySettings", new JSONObject()).getBoolean("success"));
    }

    /**
     * The short first wait lets the request reach the activity before any answer. allow then
     * grants it and returns the request, and the longer wait collects the granted answer as the
     * last one received.
     */
    @Test
    public void permissionAsksForItAndAnswersGranted() throws Exception {
        Host h = new Host(null);
        String id = h.send("DreamiNotify", "permission", new JSONObject());
        h.answers(id, 500);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, h.allow().requestedPermissions[0]);
        List<JSONObject> got = h.answers(id, 5000);
        assertTrue(got.get(got.size() - 1).getJSONObject("data").getBoolean("granted"));
    }

    /**
     * A notification outlives the activity that posted it. A new activity started with its tap
     * intent delivers the open event once a listener is added, and launch then answers empty data.
     * A later tap arrives through newIntent, and passing the same intent object again delivers
     * nothing within 300 ms.
     */
    @Test
    public void aTapReachesTheWebViewOnceAtAColdStartAndWhileRunning() throws Exception {
        Host first = new Host(null);
        notify(first, chat("c1", "x"));
        Intent tap = Host.tap("c1");
        first.controller.pause().stop().destroy();

        Host cold = new Host(tap);
        String listener = cold.send("DreamiNotify", "addListener", new JSONObject().put("eventName", "open"));
        List<JSONObject> got = cold.answers(listener, 5000);
        JSONObject open = got.get(got.size() - 1).getJSONObject("data");
        assertEquals("c1", open.getString("key"));
        assertEquals("m1", open.getString("msg"));
        assertEquals(0, cold.call("DreamiNotify", "launch", new JSONObject()).getJSONObject("data").length());

        Intent again = Host.tap("c1");
        cold.controller.newIntent(again);
        assertEquals("z1", cold.answers(listener, 5000).get(0).getJSONObject("data").getString("zoi"));
        cold.controller.newIntent(again);
        assertTrue(cold.answers(listener, 300).isEmpty());
    }
}
