/*
 * Validates an SMS code, either for a new account or for a user update, and returns the email and
 * password to the caller on success. The code comes from the text field or from a local broadcast
 * under SerSms.BROADCAST_ACTION. The intent's "screen" value picks which CtrUser request is made,
 * and CtrUser's onOther callback closes the screen when validation succeeds. A two-minute window
 * starting at startTimeSMS gates both resending the code and leaving, and a Timer shows the time
 * left. Dialog state, the controller, the credentials and the window start survive recreation.
 */
package br.com.telletec.taxion.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.control.CtrUser;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneUser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class ActValidation extends Activity  {
	private ImageButton btnBack;
	private Button btnSMSForwarding, btnValidation;
	private TextView txtTimer;
	private ActDialog loadingDialog;
	private CtrUser ctrUser;
	private EditText txtCode;
	private Timer tm;
	
	/**
	 * Set when the instance is built, so the two-minute window starts when the screen opens. It is
	 * reset after each new code request and restored from saved state.
	 */
	private long startTimeSMS = System.currentTimeMillis();
	private String email, password;
	/**
	 * 0 selects account validation; any other value selects user-update validation and its
	 * alternate message.
	 */
	private int screen = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		setContentView(R.layout.lyt_act_validation);
		
		initializeObjects();
		loadListeners();
		registerReceiver();
		restoreActivity(savedInstanceState);
        dialogListeners();
        userListeners();
		
	}

    public void registerReceiver(){
    	// A local broadcast reaches only receivers in this process; this receiver is removed again
    	// in onDestroy.
    	LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(SerSms.BROADCAST_ACTION));
    }
    
    public void unregisterReceiver(){
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }
    
    private void validateSmsCode(Intent intent) {
    	
    	// The broadcast must carry the code under "code". It is validated exactly as if it had
    	// been typed and submitted.
    	String code = intent.getExtras().getString("code");
    	validationControl(code, email);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            
        @Override
        public void onReceive(Context context, Intent intent) {
            validateSmsCode(intent);
        }
    };

	private void initializeObjects(){
		try{
			// Layout ID
			txtTimer = (TextView)findViewById(R.id.txtTimer);
			btnBack = (ImageButton) findViewById(R.id.imgBack);
			txtCode = (EditText) findViewById(R.id.txtCode);
			btnSMSForwarding = (Button)findViewById(R.id.btnSMSForwarding);
			btnValidation = (Button)findViewById(R.id.btnValidation);
		}catch(Exception ex){
			
		}

	}

	private void loadListeners() {
		try{
			// Button Back
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Within 120000 ms, leaving is refused with a timed notice; after that a
					// confirmation dialog appears. onKeyDown applies the same rule to the hardware
					// back key.
					if ((System.currentTimeMillis() - startTimeSMS) <= 120000)
						dialogWatingClose();
					else
						dialogFinish();
				}
			});
			
			btnValidation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					validationControl(txtCode.getText().toString(), email);					
				}
			});
			txtCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Highlights the code box while it has focus and restores the normal look when
					// focus leaves.
					if (hasFocus)
						customLayoutSelected(R.id.lytCode, R.id.txtCode, R.drawable.mol_login_select, R.color.black);
					else
						customLayoutSelected(R.id.lytCode, R.id.txtCode, R.drawable.mol_login, R.color.gray_dark);
					
				}
			});
			btnSMSForwarding.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Resending is blocked until 120000 ms have passed since the last request. For
					// example, 90 s after the screen opens, the wait notice appears instead.
					if ((System.currentTimeMillis() - startTimeSMS)<120000)
						dialogStopwatch();
					else
						smsForwardingControl(email);
				}
			});
		}catch(Exception ex){
			
		}
	}
	
	private void dialogListeners()
	{
        loadingDialog.addListener(new IneDialog() {			
			@Override
			public void onDismiss(int screenID, Object value) {
			
			}			

			@Override
			public void onButton1(int screenID, Object value) {
				// Screen 2 is the id dialogFinish gives its buttons. Its first button closes the
				// dialog and finishes with RESULT_CANCELED.
				switch (screenID) 
				{
				case 2:
					loadingDialog.dismiss();
					closeActivity(false);
					break;
				default:
					break;
				}
				
			}

			@Override
			public void onButton2(int screenID, Object value) {
				switch (screenID) 
				{				
				// The second buttons of screens 1 and 2 only close the dialog and keep the user
				// here.
				case 1:
				case 2:
					loadingDialog.dismiss();
					break;
				default:
					break;
				}
				
			}

			@Override
			public void onCancel(int screenID) {
		
			}

			@Override
			public void onDismiss(Object result, Object typeResp, Object typeAction,
					String message) {
				
			}

			@Override
			public void onActionCode(int idCode) {
				
			}
			
		});
	}
	private void userListeners()
	{
        ctrUser.addListener(new IneUser() {         	   

        	@Override
        	public void onAuthentication(boolean authentication) { }

        	@Override
        	public void onLoginWithName(TypeRespLogin typeResp,	TypeAction typeAction, String msg, String fleetName) 
        	{
        		
        	}
			
			@Override
			public void onOther(TypeRespOther type, Object data) {
				// Both validation results finish with success and return the credentials. A new
				// code resets the window and restarts the countdown.
				switch (type) {
			case VALIDATE_ACCOUNT:
				closeActivity(true);
				break;
			case SMSFORWARDING:
				startTimeSMS = System.currentTimeMillis();
				startStopwatchSMS();
				break;
				
			case VALIDATE_UPDATE_USER:
				closeActivity(true);
				
				break;
			
			default:
				break;
			}
			}

			@Override
			public void onLogoutSessionPost(TypeRespLogout typeResp) {
				
			}
    
		});		
	}
	
	private void restoreActivity(Bundle savedInstanceState){
		
		// The dialog is created first so restoreDialog can dismiss or replace it. On a fresh start
		// the intent supplies the credentials and screen. On recreation they come back, with the
		// controller and window start, under the keys onSaveInstanceState writes.
		loadingDialog = new ActDialog(this, this);		
		try{
	        if (savedInstanceState == null) {
	    		loadData();
	    		ctrUser = new CtrUser(this, this, null);
	        } else {        
	            App.setAppStatus((ClsAppStatus)savedInstanceState.getSerializable("appStatus"));
	            restoreDialog((ClsDialog)savedInstanceState.getSerializable("dialogMain"));     
	            ctrUser = (CtrUser)savedInstanceState.getSerializable("ctrUser");
	            ctrUser.restoreClass(this, this, null,(ClsDialog)savedInstanceState.getSerializable("dialog"));
	            email = savedInstanceState.getString("email");
	            password = savedInstanceState.getString("password");
	            startTimeSMS = savedInstanceState.getLong("startTimeSMS");
	            screen = savedInstanceState.getInt("screen");
		 	
	        }
	        // Runs in both cases so the countdown resumes from the restored startTimeSMS.
	        startStopwatchSMS();
		}catch(Exception ex){
			
		}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putSerializable("appStatus", App.getAppStatus());
		savedInstanceState.putSerializable("dialogMain", loadingDialog.getDlg());
		savedInstanceState.putSerializable("dialog", ctrUser.getStateBoxDialog());
		savedInstanceState.putSerializable("ctrUser", ctrUser);
		savedInstanceState.putString("email", email);
		savedInstanceState.putString("password", password);
		savedInstanceState.putLong("startTimeSMS", startTimeSMS);
		savedInstanceState.putInt("screen", screen);
	}	
	
	private void restoreDialog(ClsDialog stateDialog)
	{
		if (stateDialog != null)
		{			
			if (stateDialog.isVisible())
			{
				// A dialog caught while CLOSING is dismissed. A visible open one is rebuilt with
				// its saved icon, progress and cancel flags and its content.
				if (stateDialog.getStatusDialog() == ClsDialog.TypeStatusDialog.CLOSING)
					loadingDialog.dismiss();
				else
				{
					loadingDialog = new ActDialog(this, this);		
					loadingDialog.show(stateDialog.getIco(), stateDialog.isVisibleProgress(), stateDialog.isAtiveCancel());	
					loadingDialog.setDlg(stateDialog);
				}
			}
		}
	}
	
	private void loadData(){
		
		Intent it = getIntent();
		// The launching intent must carry "email", "password" and "screen".
		email = it.getExtras().getString("email");
		password = it.getExtras().getString("password");	
		screen = it.getExtras().getInt("screen");
		
	}

	private void dialogStopwatch()
	{
		loadingDialog.show(R.drawable.ic_alert, false, false);
		loadingDialog.dismissTime("Aguarde o tempo mínimo para uma nova solicitação de código!", -1, 3000, null);
			
	}
	private void validationControl(String code, String email){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Account validation sends the code with the email; update validation sends only
				// the code.
				if (screen == 0)
					ctrUser.accountValidatePost(0,
							IneUser.TypeAction.VALIDATE_ACCOUNT, code, email, true);
				else
					ctrUser.setValidateUserUpdate(0,
							IneUser.TypeAction.VALIDATE_UPDATE_USER, code, true);
				
			}
		});
	
	}
	
	private void smsForwardingControl(String email){	
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ctrUser.getNewAccessCode(0,
						IneUser.TypeAction.SMSFORWARDING, email, true);		
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void customLayoutSelected(int layout, int editView, int backgroundRes, int colorFont)
	{
		// 0 clears the background, which needs setBackground from API 16; any other value is a
		// drawable id.
		if (backgroundRes == 0)
			findViewById(layout).setBackground(null);
		else
			findViewById(layout).setBackgroundResource(backgroundRes);
		
		((EditText)findViewById(editView)).setTextColor(getResources().getColor(colorFont));
	}
	
	private void startStopwatchSMS(){
		// Cancelling the old timer first keeps a single countdown running when this is called
		// again after a resend.
		if (tm != null)
			tm.cancel();
		tm = new Timer();
		// Ticks every second after a one-second delay. Each tick hops to the UI thread, and
		// refreshTimer posts the text to the view.
		tm.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						long diffTimerSMS = System.currentTimeMillis() - startTimeSMS;
						// Shows the time left: 45000 ms elapsed leaves 75000 ms, shown as "01:15".
						// Past 120000 ms it shows "02:00" and stops the timer.
						if (diffTimerSMS <= 120000) {
							refreshTimer(formatTimer(120000 - diffTimerSMS));
						}else
						{
							refreshTimer("02:00");
							tm.cancel();
						}

					}
				});

			}

		}, 1000, 1000);

	}

	private String formatTimer(long millis)
	{		
		SimpleDateFormat sdf = new SimpleDateFormat("mm:ss", Locale.getDefault());
		// SimpleDateFormat uses the default time zone, so the raw offset is subtracted to make the
		// epoch-based Date read as a plain duration. In UTC-3, 75000 ms becomes Date(75000 +
		// 10800000), which formats locally as 00:01:15 and gives "01:15". Only minutes and seconds
		// are shown.
		return sdf.format(new Date(millis - TimeZone.getDefault().getRawOffset()));
	}

	private void refreshTimer(final String timer)
	{
		txtTimer.post(new Runnable() {
			@Override
			public void run() {
				txtTimer.setText(timer);
				}
		});
	}
	
	private void dialogFinish()
	{
		// The message depends on screen. Both buttons use id 2, so their clicks reach the case 2
		// branches in dialogListeners.
		loadingDialog.show(R.drawable.ic_notice, false, false);
		if (screen == 0)
			loadingDialog.setText(getString(R.string.msg_validation_1));
		else
			loadingDialog.setText(getString(R.string.msg_validation_5));
		loadingDialog.setPositiveButton1(2, getString(R.string.msg_validation_2));
		loadingDialog.setPositiveButton2(2, getString(R.string.msg_validation_3));
	}
	
	private void dialogWatingClose()
	{
		loadingDialog.show(R.drawable.ic_notice, false, false);
		loadingDialog.dismissTime(getString(R.string.msg_validation_4), 3, 4000, null);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{	
			if ((System.currentTimeMillis() - startTimeSMS)<= 120000)
				dialogWatingClose();
			else
				dialogFinish();
			// Consuming the back key keeps the activity open; only the dialogs decide whether it
			// closes.
			return true;
		}else
			return super.onKeyDown(keyCode, keyEvent);		
	}
	
	private void closeActivity(boolean value){
		// On success the caller receives the email and password as result extras; otherwise it
		// gets only RESULT_CANCELED.
		if (value)
		{
			Intent i = new Intent();
			Bundle b = new Bundle();
			b.putString("email", email);
			b.putString("password", password);
			i.putExtras(b);
			setResult(RESULT_OK, i);
		}else
			setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
	@Override
	protected void onDestroy() {
		// Stops broadcasts and timer ticks from reaching a destroyed activity.
		unregisterReceiver();
		if (tm != null)
			tm.cancel();
		super.onDestroy();
	}
	
}
