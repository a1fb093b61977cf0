/*
 * Bridges webview calls to Android notifications. notify posts one message notification per chat
 * key, and tapping it opens MainActivity with the message fields as extras. launch and
 * handleOnNewIntent hand those extras back to the webview once, then remove them. notify and clear
 * both derive the notification id from the key's hashCode, so clearing a key removes that chat's
 * notification. keepAlive starts or stops DreamiKeepService, and permission prompts only where the
 * platform gates posting at runtime, answering through permissionResult.
 */
package fyi.daydreami.phone;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Native local notifications for new messages, plus the switch for the keep-alive service.
 */
@CapacitorPlugin(name = "DreamiNotify", permissions = {
    @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
})
public class DreamiNotifyPlugin extends Plugin {

    private static final String CHANNEL = "messages";
    // The extras that notify writes and fromIntent reads; removing each of them after a read keeps
    // one tap from being reported twice.
    private static final String[] EXTRAS =
        new String[] { "dd_key", "dd_app", "dd_other", "dd_zoi", "dd_msg" };

    // Creates the messages channel on API 26+ only when it is absent, so calling this before every
    // post never recreates an existing channel.
    private void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch =
                    new NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription("New texts from your Zois");
                ch.setShowBadge(true);
                nm.createNotificationChannel(ch);
            }
        }
    }

    private boolean allowed(Context ctx) {
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
    }

    @PluginMethod
    public void notify(PluginCall call) {
        Context ctx = getContext();
        // With notifications disabled the call resolves without data, the same as a successful
        // post.
        if (!allowed(ctx)) { call.resolve(); return; }

        String key = call.getString("key", "");
        // The key is required because it supplies the notification id, the intent action and the
        // dd_key extra that fromIntent checks.
        if (key.isEmpty()) { call.resolve(); return; }

        ensureChannel(ctx);

        Intent intent = new Intent(ctx, MainActivity.class);
        // Putting the key in the action keeps different chats' intents distinct, so one chat's
        // pending intent never overwrites another's extras.
        intent.setAction("fyi.daydreami.phone.OPEN." + key);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("dd_key", key);
        intent.putExtra("dd_app", call.getString("app", ""));
        intent.putExtra("dd_other", call.getString("other", ""));
        intent.putExtra("dd_zoi", call.getString("zoi", ""));
        intent.putExtra("dd_msg", call.getString("msg", ""));

        // One notification per chat, stable id, so repeats update rather than stack.
        int id = key.hashCode();
        // The request code is the key's hash too; FLAG_UPDATE_CURRENT replaces an earlier pending
        // intent's extras for the same chat with this message's.
        PendingIntent pi =
            PendingIntent.getActivity(ctx, id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // A missing count defaults to 1, and zero or negative values are raised to 1.
        int unread = Math.max(1, call.getInt("unread", 1));

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_dreami)
            .setContentTitle(call.getString("title", "Dreami"))
            .setContentText(call.getString("text", ""))
            .setStyle(new NotificationCompat.BigTextStyle().bigText(call.getString("text", "")))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setNumber(unread)
            .setContentIntent(pi);

        try {
            NotificationManagerCompat.from(ctx).notify(id, b.build());
        } catch (SecurityException ignored) {
            // Permission revoked between the check and the post — nothing to do.
        }
        call.resolve();
    }

    @PluginMethod
    public void clear(PluginCall call) {
        String key = call.getString("key", "");
        // Cancels by the same hash notify used, so only that chat's notification goes; an empty
        // key does nothing.
        if (!key.isEmpty()) NotificationManagerCompat.from(getContext()).cancel(key.hashCode());
        call.resolve();
    }

    @PluginMethod
    public void clearAll(PluginCall call) {
        NotificationManagerCompat.from(getContext()).cancelAll();
        call.resolve();
    }

    /** Starts or stops the foreground keep-alive service. */
    @PluginMethod
    public void keepAlive(PluginCall call) {
        Context ctx = getContext();
        // getBoolean can return null, and comparing against TRUE treats that as off.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        Intent intent = new Intent(ctx, DreamiKeepService.class);
        try {
            if (on) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent);
                else ctx.startService(intent);
            } else {
                ctx.stopService(intent);
            }
        } catch (Exception e) {
            // A failed start or stop resolves instead of rejecting, reporting off with the
            // exception message, or the text "null" when it has none.
            JSObject r = new JSObject();
            r.put("on", false);
            r.put("error", String.valueOf(e.getMessage()));
            call.resolve(r);
            return;
        }
        JSObject r = new JSObject();
        r.put("on", on);
        call.resolve(r);
    }

    /** Send the app to the system's battery optimization settings page. */
    @PluginMethod
    public void batterySettings(PluginCall call) {
        try {
            Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not open the battery settings.");
        }
    }

    /** Post-notifications permission. Resolves immediately where it isn't gated at runtime. */
    @PluginMethod
    public void permission(PluginCall call) {
        // Below API 33 there is no runtime prompt, so granted just mirrors whether notifications
        // are enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || getPermissionState("notifications") == PermissionState.GRANTED) {
            JSObject r = new JSObject();
            r.put("granted", allowed(getContext()));
            call.resolve(r);
            return;
        }
        // The plugin runtime keeps the call and passes it to permissionResult once the user
        // answers.
        requestPermissionForAlias("notifications", call, "permissionResult");
    }

    @PermissionCallback
    private void permissionResult(PluginCall call) {
        JSObject r = new JSObject();
        r.put("granted", allowed(getContext()));
        call.resolve(r);
    }

    private JSObject fromIntent(Intent intent) {
        JSObject r = new JSObject();
        // Only an intent carrying dd_key counts as a notification tap; any other gives an empty
        // object.
        if (intent != null && intent.getStringExtra("dd_key") != null) {
            r.put("key", intent.getStringExtra("dd_key"));
            r.put("app", intent.getStringExtra("dd_app"));
            r.put("other", intent.getStringExtra("dd_other"));
            r.put("zoi", intent.getStringExtra("dd_zoi"));
            r.put("msg", intent.getStringExtra("dd_msg"));
        }
        return r;
    }

    /** What the activity was launched with — answered once, then the extras are spent. */
    @PluginMethod
    public void launch(PluginCall call) {
        Intent intent = getActivity() == null ? null : getActivity().getIntent();
        JSObject r = fromIntent(intent);
        if (intent != null) {
            // Removing the extras from the activity's stored intent makes any later launch call
            // return an empty object.
            for (String e : EXTRAS) intent.removeExtra(e);
        }
        call.resolve(r);
    }

    /** Tells the webview when a notification tap reaches the running activity. */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        JSObject r = fromIntent(intent);
        // Extras are removed first so launch cannot report this tap again; the event is retained
        // for listeners that register after it fires.
        if (r.has("key")) {
            for (String e : EXTRAS) intent.removeExtra(e);
            notifyListeners("open", r, true);
        }
    }
}
