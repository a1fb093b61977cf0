package fyi.daydreami.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.service.notification.StatusBarNotification;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The start, not a test: runs MainActivity under Robolectric and plays the web view's part. Each
 * line of the JSON-lines file -Dinput names is a call {"pluginId", "methodName", "options"} sent to
 * the bridge, or {"tap": KEY}, a tap on that chat's notification. Prints each answer the web view
 * gets, then what the device shows. Run: mvn -q test -Dtest=Start -Dinput=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        long[] audio = { 0 };
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> audio[0] += data.length);
        Host h = new Host(null);
        ServiceController<DreamiKeepService> service = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            JSONObject in = new JSONObject(line);
            String id = "";
            if (in.has("tap")) h.controller.newIntent(Host.tap(in.getString("tap")));
            else id = h.send(in.getString("pluginId"), in.getString("methodName"), in.optJSONObject("options") == null ? new JSONObject() : in.getJSONObject("options"));
            boolean answered = print(h.answers(id, 500), id);
            // The system's part: the user allows a permission asked for, and services start and stop.
            if (!answered) h.allow();
            if (!answered && !id.isEmpty()) print(h.answers(id, 10000), id);
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) service = Robolectric.buildService(DreamiKeepService.class, started).create().startCommand(0, 1);
            if (shadowOf(app).getNextStoppedService() != null && service != null) {
                service.destroy();
                service = null;
            }
            for (StatusBarNotification s : nm.getActiveNotifications()) {
                Notification n = s.getNotification();
                System.out.println("  notification " + s.getId() + " on " + n.getChannelId() + ": " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getString(Notification.EXTRA_TEXT) + " (" + n.number + ")");
            }
            if (service != null) System.out.println("  foreground service " + shadowOf(service.get()).getLastForegroundNotificationId());
            Intent shown = shadowOf(app).getNextStartedActivity();
            if (shown != null) System.out.println("  started activity " + shown.getAction());
            Drawable bg = h.controller.get().getWindow().getDecorView().getBackground();
            if (bg instanceof TransitionDrawable t) bg = t.getDrawable(1);
            System.out.println("  backdrop: " + (bg instanceof GradientDrawable g ? IntStream.of(g.getColors())
                .mapToObj(c -> String.format("#%06X", c & 0xffffff)).collect(Collectors.joining(" ")) : "default"));
            System.out.println("  audio played: " + audio[0] + " bytes");
        }
    }

    /** Prints the answers; tells whether the last is call id's. */
    private static boolean print(List<JSONObject> answers, String id) throws Exception {
        for (JSONObject answer : answers) System.out.println("< " + answer);
        return !answers.isEmpty() && id.equals(answers.get(answers.size() - 1).getString("callbackId"));
    }
}
