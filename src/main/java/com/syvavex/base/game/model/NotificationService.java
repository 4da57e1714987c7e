/*
 * A started service that keeps a foreground notification about the table the user is playing on or
 * watching. onStartCommand reads the table number, the player-or-watcher flag and the TCP client
 * id from the intent, then shows the notification. The static runningService, set in onCreate and
 * cleared in onDestroy, lets setNotificationText update the foreground notification while the
 * service exists. When it does not exist, setNotificationText posts an ordinary auto-cancel
 * notification instead. Both paths first cancel the ordinary notification, so the two are not
 * shown together.
 */
package com.syvavex.base.game.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.game.AbstractGameFactory;

public class NotificationService extends Service {

	/**
	 * The foreground and ordinary notifications use separate ids, so each can be replaced or
	 * cancelled on its own.
	 */
	private static int NOTIFICATION_TOKEN_FOREGROUND = 10;
	private static int NOTIFICATION_TOKEN_NORMAL = 11;

	private static NotificationService runningService;

	public static final String INTENT_EXTRA_TABLE_NUM = "table_num";
	public static final String INTENT_EXTRA_IS_PLAYER = "is_player";
	public static final String INTENT_EXTRA_TCP_ID = "tcp_id";

	private String tableNum;
	private boolean isPlayer;
	private int tcpId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		runningService = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		runningService = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is skipped, and the fields keep their earlier values. START_NOT_STICKY
		// means the service is not recreated with a null intent after being killed.
		if (intent != null) {
			tableNum = intent.getStringExtra(INTENT_EXTRA_TABLE_NUM);
			// Defaults apply when extras are missing: isPlayer is true and tcpId is 0.
			isPlayer = intent.getBooleanExtra(INTENT_EXTRA_IS_PLAYER, true);
			tcpId = intent.getIntExtra(INTENT_EXTRA_TCP_ID, 0);
			String title = getString(R.string.game_started);
			String text = getString(R.string.you_are_currently)
					+ getString(isPlayer ? R.string._playing_on_table_
							: R.string._watching_table_) + tableNum;
			showForegroundNotification(this, title, text);
		}
		return Service.START_NOT_STICKY;
	}

	public static void setNotificationText(String title, String text) {
		if (runningService != null) {
			runningService.showForegroundNotification(runningService,
					title, text);
		} else {
			showNormalNotification(BaseApplication.getInstance(),
					title, text);
		}
	}

	private static void showNormalNotification(Context context,
			String title, String text) {

		NotificationManager nm = (NotificationManager) BaseApplication
				.getInstance().getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_TOKEN_NORMAL);

		// This intent carries no TCP client id, unlike the foreground one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, AbstractGameFactory.getInstance()
						.getGameActivityClass()),
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.ic_launcher)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setContentTitle(title)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setContentText(text);

		Notification notification = builder.getNotification();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_TOKEN_NORMAL, notification);
	}

	private void showForegroundNotification(Context context,
			String title, String text) {

		NotificationManager nm = (NotificationManager) BaseApplication
				.getInstance().getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_TOKEN_NORMAL);

		Intent intent = new Intent(context, AbstractGameFactory.getInstance()
				.getGameActivityClass());
		// CLEAR_TOP with SINGLE_TOP reuses a game activity already on the stack instead of
		// stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(BaseActivity.CUR_TCP_CLIENT_ID, tcpId);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.ic_launcher)
				.setWhen(System.currentTimeMillis())
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager
						.TYPE_NOTIFICATION))
				.setContentTitle(title).setContentText(text);

		Notification notification = builder.getNotification();
		// Uses the same id each time, so repeated calls replace the foreground notification
		// instead of adding new ones.
		startForeground(NOTIFICATION_TOKEN_FOREGROUND, notification);
	}
}
