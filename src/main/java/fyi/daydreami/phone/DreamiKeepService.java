package fyi.daydreami.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that only keeps the hosting process alive while Dreami stays connected to
 * the game in the background.
 */
public class DreamiKeepService extends Service {

	/**
	 * The same id on each start makes a repeat start replace the notification, not add one.
	 */
	private static final int ID = 7101;
	private static final String CHANNEL = "keep";

	@Override
	public IBinder onBind(Intent intent) {
		return null; // started, never bound against
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Context app = getApplicationContext();

		// Channels exist only from API 26. Checking first creates the channel once and leaves an
		// existing one as it is.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm.getNotificationChannel(CHANNEL) == null) {
				NotificationChannel ch = new NotificationChannel(CHANNEL, "Staying connected", NotificationManager.IMPORTANCE_MIN);
				ch.setDescription("Shown while Dreami stays connected to your game in the background");
				ch.setShowBadge(false);
				nm.createNotificationChannel(ch);
			}
		}

		// Tapping the notification brings the app back to the front.
		Intent launchIntent = new Intent(app, MainActivity.class);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 and one intent make every start reuse the same PendingIntent, refreshed
		// by FLAG_UPDATE_CURRENT.
		PendingIntent pi = PendingIntent.getActivity(app, 0, launchIntent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		Notification n = new NotificationCompat.Builder(app, CHANNEL)
				.setSmallIcon(R.drawable.ic_stat_cloud)
				.setContentTitle("Dreami")
				.setContentText("Connected to your game")
				.setContentIntent(pi)
				.setOngoing(true)
				.setSilent(true)
				.setPriority(NotificationCompat.PRIORITY_MIN)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.build();

		// A service started with startForegroundService must call startForeground soon after, or
		// the system stops the app, so this runs on every start.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			// API 34+ requires a foreground service type.
			startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		} else {
			startForeground(ID, n);
		}
		return START_NOT_STICKY; // not restarted by the system once killed
	}
}
