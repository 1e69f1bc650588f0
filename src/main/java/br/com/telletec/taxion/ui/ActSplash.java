/*
 * Shows the splash layout for the delay in milliseconds given by the time_splash string resource,
 * then opens ActMain and finishes. The activity is itself the Runnable posted to the Handler.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;

import br.com.telletec.taxion.R;

@SuppressWarnings("deprecation")
public class ActSplash extends Activity implements Runnable {
    
    private Handler handler = new Handler();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lyt_act_splash);
        handler.postDelayed(this, Integer.parseInt(getText(R.string.time_splash).toString()));
    }
    
    @Override
    protected void onDestroy() {
        // Drops the pending run so ActMain is not started after the splash is destroyed.
        handler.removeCallbacks(this);
        super.onDestroy();
    }
    
    @Override
    public void run() {
    	Intent it = new Intent(this, ActMain.class);
        startActivity(it);
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    	// Returning false without calling super skips the default back handling, so back does not
    	// leave the splash.
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    		return false;
    	else
    		return super.onKeyDown(keyCode, keyEvent);
    }
}
