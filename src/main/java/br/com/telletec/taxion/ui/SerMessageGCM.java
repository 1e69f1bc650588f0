/*
 * Turns GCM push messages into a status-bar notification that opens ActCallApp. The "message"
 * extra is split on "|" into a type, a flag, the text and, for type "C", an optional ride id.
 * Messages that are not of type "gcm", have fewer than three fields or have another type are
 * dropped.
 */
package br.com.telletec.taxion.ui;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import br.com.telletec.taxion.R;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class SerMessageGCM extends IntentService {

	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;

	/**
	 * Construtor padrão da classe
	 * 
	 */
	public SerMessageGCM() {
		super("SerMessageGCM");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	// >>>>>>>>>>>>>> Events/Delegates
	@SuppressLint("DefaultLocale")
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging mGcm = GoogleCloudMessaging.getInstance(this);
		String messageType = mGcm.getMessageType(intent);
		if (messageType.toUpperCase().equals("GCM")) {
			String message = extras.getString("message");
			if (message != null) {
				// For example, "C|0|Text|123" splits into four fields, so the notification carries
				// ride id "123".
				String[] split = message.split("\\|");
				if (split.length > 2) {
					if (split[0].equals("M")) {
						// A type "M" message with flag "1" is shown only while App.isOpenActMain()
						// is true; any other flag is always shown.
						if (split[1].equals("1")) {
							if (App.isOpenActMain()) {
								sendNotification(split[0], split[2], null);
							}
						} else {
							sendNotification(split[0], split[2], null);
						}
					} else if (split[0].equals("C")) {
						sendNotification(split[0], split[2], split.length > 3 ? split[3] : null);
					}
				}
			}
		}
		// Whatever the message, the receiver's wake lock is released.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String tipo, String msg, String corridaID) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, ActCallApp.class);
		// With CLEAR_TOP and SINGLE_TOP, an ActCallApp instance already on top receives the intent
		// in onNewIntent instead of a new instance being created.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("type", tipo);
		intent.putExtra("corridaID", corridaID);
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent, whose extras the latest message overwrites.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg).setAutoCancel(true)
				.setSound(Uri.parse("android.resource://"+ getPackageName() + "/" + R.raw.message_sound));
		mBuilder.setContentIntent(contentIntent);
		// The fixed id makes each new notification replace the one before.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
