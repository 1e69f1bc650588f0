/*
 * Relay activity. If the main screen is not open, it copies the "type" and "corridaID" extras into
 * a launcher-style intent for ActMain and finishes at once. Otherwise it shows a non-cancelable
 * wait dialog for about 600 ms and then closes itself. Any exception in onCreate is only printed.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;

import br.com.telletec.taxion.R;

public class ActCallApp extends Activity{
	
	private ProgressDialog dialog;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		try{
			if (!App.isOpenActMain()){
				/* Obter dados de chamada dos extras */
				Intent i = getIntent();
				// Missing extras come through as null and are forwarded as null.
				chamarActMain(i.getStringExtra("type"), i.getStringExtra("corridaID"));
				// Finishing right after startActivity keeps this relay screen out of the way once
				// ActMain opens.
				finish();
			}else{
				chamarTelaDeEspera();
			}
		}catch(Exception e){e.printStackTrace();}
	}
			
	private void chamarActMain(String type, String corridaID){
		Intent i = new Intent();  
		i.setAction(Intent.ACTION_MAIN); 
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// ActMain receives returnService=true together with the original extras.
		i.putExtra("returnService", true);
		i.putExtra("type", type);
		i.putExtra("corridaID", corridaID);
		// The component is built from the application context held by AppSingleton, not from this
		// activity.
		ComponentName cn = new ComponentName(AppSingleton.getContext(), ActMain.class);
		i.setComponent(cn);
		startActivity(i); // abrir a main
	}

	private void chamarTelaDeEspera(){
		/* Tela de Aguarde */
		dialog = new ProgressDialog(this, R.style.TaxiOnDialogStyle);
		dialog.setMessage(AppSingleton.getContext().getString(R.string.message_initialization_message));
		dialog.setCancelable(false);
		dialog.show();
		Thread thrDialog = new Thread() {
		    @Override
		    public void run() {
		    	// Runs off the UI thread, so the wait does not block the screen. An interruption
		    	// is ignored, and the dialog is still dismissed.
		    	try {Thread.sleep(600);} catch (InterruptedException e) {}
				dialog.dismiss();
				finish();
		    }
		};
		thrDialog.start();
	}
	
}
