/*
 * Relays the "code" extra of its starting intent as a local BROADCAST_ACTION broadcast, then
 * releases the receiver's wake lock.
 */
package br.com.telletec.taxion.ui;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class SerSms extends IntentService {

	public static final String BROADCAST_ACTION = "br.com.telletec.taxion.sms";

	private Intent broadcastIntent;

	public SerSms() {
		super("SerSms");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// One Intent is reused, and each broadcast overwrites its "code" extra.
		broadcastIntent = new Intent(BROADCAST_ACTION);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String code = intent.getExtras().getString("code");
		broadcastCode(code);
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void broadcastCode(String code) {
		broadcastIntent.putExtra("code", code);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
