package br.com.telletec.taxion.ui;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class SerSms extends IntentService {

	public static final String BROADCAST_ACTION = "br.com.telletec.taxion.sms";

	private Intent intent;

	public SerSms() {
		super("SerSms");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		intent = new Intent(BROADCAST_ACTION);
	}

	@Override
	protected void onHandleIntent(Intent intent1) {
		String code = intent1.getExtras().getString("code");
		validCode(code);
		GcmBroadcastReceiver.completeWakefulIntent(intent1);
	}

	private void validCode(String code) {
		intent.putExtra("code", code);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
