package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.SmsMessage;
import android.util.Log;

public class SmsBroadcastReceiver extends WakefulBroadcastReceiver {

	private final static String TAG = "ClsReceberSMS";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			SmsMessage sms = this.receberMensagem(intent);
			String telefone = sms.getDisplayOriginatingAddress();
			String mensagem = sms.getDisplayMessageBody();
			newSMS(context, mensagem, telefone);
		} catch (final Exception e) {
			Log.e(TAG, "onReceive: " + e.getMessage());
		}
	}

	private void newSMS(Context context, final String msg, String tel) {
		try {
			// Read while the broadcast is under way, so that its result code still counts.
			if (msg.toUpperCase().contains("TAXION")
					&& msg.toUpperCase().contains(
							"UTILIZE O CODIGO")
					&& msg.toUpperCase().contains(
							"LIBERAR SEU ACESSO")) {

				String textFromCode = msg.substring(17);
				String code = textFromCode.substring(0, textFromCode.indexOf(" "));
				Intent intent = new Intent();
				intent.putExtra("code", code);
				ComponentName comp = new ComponentName(App
						.getContext().getPackageName(),
						SerSms.class.getName());
				startWakefulService(
						App.getContext(),
						(intent.setComponent(comp)));
				setResultCode(Activity.RESULT_OK);
			}
		} catch (Exception e) {
			Log.e(TAG, "newSMS: " + e.getMessage());
		}
	}

	public SmsMessage receberMensagem(Intent intent) {

		SmsMessage[] mensagens = getMessagesFromIntent(intent);

		// Verificamos se o array não está vazio
		if (mensagens != null && mensagens.length > 0) {
			// Obtemos a primeira mensagem
			return mensagens[0];
		}
		return null;
	}

	private SmsMessage[] getMessagesFromIntent(Intent intent) {

		// Obtemos as mensagens através das PDUs
		Object mensagens[] = (Object[]) intent.getSerializableExtra("pdus");

		// byte array temporário
		byte[][] pduObjs = new byte[mensagens.length][];

		// Percorremos o array para obter as os objetos com as PDUs
		for (int i = 0; i < mensagens.length; i++) {
			pduObjs[i] = (byte[]) mensagens[i];
		}

		// byte array que possuirá as PDUs
		byte[][] pdus = new byte[pduObjs.length][];

		// Variável para o tamanho do buffer
		final int pduCount = pdus.length;

		// Possível array de mensagens
		SmsMessage msgs[] = null;

		// Se o tamanho do buffer for 0 então não há dados
		if (pdus == null || pduCount == 0)
			return null;

		// Constroi o array com o tamanho da quantidade de PDUs
		msgs = new SmsMessage[pduCount];

		// Percorre o array de PDUs
		for (int i = 0; i < pduCount; i++) {
			// Move a PDU relacionada no vetor de PDUs para o vetor
			// de mensagens
			pdus[i] = pduObjs[i];

			// Constroi a mensagem com a PDU
			msgs[i] = SmsMessage.createFromPdu(pdus[i]);

			String celular = msgs[0].getDisplayOriginatingAddress();

			Log.d(TAG, "getMessagesFromIntent: SMS Mensagem " + celular);
		}

		// Retorna as mensagens
		return msgs;
	}
}
