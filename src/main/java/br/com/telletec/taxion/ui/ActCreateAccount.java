/*
 * Account-creation screen. It fills name, email and phone from a ClsUser passed in the "obj"
 * extra, validates the fields and sends a new-account request through CtrUser. When CtrUser
 * reports NEW_ACCOUNT, it opens ActValidation with request 310, and that result decides whether
 * this activity returns email and password with RESULT_OK or cancels. The user, app status, dialog
 * state and the CtrUser itself are saved in onSaveInstanceState and rebuilt in restoreActivity.
 * The back key and the back button both ask for confirmation through dialog screen 1.
 */
package br.com.telletec.taxion.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.control.CtrUser;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneUser;
import br.com.telletec.taxion.util.ClsUtil;

public class ActCreateAccount extends Activity {
	
	/********************/
	/**    Nativos     **/
	/********************/
	
	private ImageButton btnBack;
	private EditText txtName, txtEmail, txtCellphone, txtPassword;
	private RelativeLayout lytPassword;
	/**
	 * Shared dialog for validation alerts and the exit confirmation. restoreActivity creates it
	 * and restoreDialog may replace it.
	 */
	private ActDialog loadingDialog;
	
	/********************/
	/**    Objetos     **/
	/********************/

	private Button btnCreate;
	/**
	 * Source user, taken from the intent or from saved state. Only its name, email, phone and fbID
	 * are read. A null value is replaced by an empty ClsUser in loadDataActivity.
	 */
	private ClsUser user;
	
	/********************/
	/**   Controle     **/
	/********************/
	
	private CtrUser ctrUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		setContentView(R.layout.lyt_act_create_account_new);
		
        // Views must be found before listeners are attached and before restoreActivity writes text
        // into them.
        initializeObjects();
        loadListeners();
        restoreActivity(savedInstanceState);
        
        /* Listeners */
        dialogListeners();
        // Must run after restoreActivity, which creates loadingDialog and ctrUser.
        userListeners();
	}
	
	/**
	 * Restaurar tela quando Activity inicia do zero apos um pause
	 * 
	 * @param savedInstanceState
	 */
	private void restoreActivity(Bundle savedInstanceState){
		// Created before the try, so a dialog exists even if the restore fails.
		loadingDialog = new ActDialog(this, this); // Restaurar Dialog
		try{
			if (savedInstanceState == null){
				this.loadData();
				// A fresh controller is made only on a cold start. After recreation, the
				// serialized one is reused.
				this.ctrUser = new CtrUser(this, this, null);
			}else{
				user = (ClsUser) savedInstanceState.getSerializable("obj");
				ClsAppStatus appStatus = (ClsAppStatus) savedInstanceState.getSerializable("appStatus");
				// The saved status replaces the global one only if none exists or the saved
				// restore time is newer. For example, saved 500 against current 400 replaces it,
				// while equal times keep the current one.
				if ((App.getAppStatus() == null) || 
					(appStatus.getTimeRestore() > App.getAppStatus().getTimeRestore())){
					App.setAppStatus(appStatus);
				}
				this.restoreDialog((ClsDialog) savedInstanceState.getSerializable("dialogMain"));
				
				/* Restaurar objetos dos ctr. */
				ctrUser = (CtrUser) savedInstanceState.getSerializable("ctrUser");
				// Reattaches this activity to the deserialized controller, in the same way as the
				// constructor, together with its saved box-dialog state.
				ctrUser.restoreClass(this, this, null, (ClsDialog) savedInstanceState.getSerializable("dialog"));	
				txtEmail.setText(savedInstanceState.getString("email"));
			}
			// Runs on both paths and fills the fields from user.
			this.loadDataActivity();
		
		}catch(Exception e){}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
 
		/* Objetos e estados dos dialog do app */
		outState.putSerializable("obj", user);
		outState.putSerializable("appStatus", App.getAppStatus());
		// Lets restoreDialog reopen the loading dialog with the same icon, progress and cancel
		// settings.
		outState.putSerializable("dialogMain", loadingDialog.getDlg());
		
		/* Restaurar caixas de dialog */
		outState.putSerializable("dialog", ctrUser.getStateBoxDialog());
		
		/* Dados do objeto ctrUser */
		outState.putSerializable("ctrUser", ctrUser);
	}
	
	private void restoreDialog(ClsDialog stateDialog){
		// Only a dialog that was visible is restored. One that was closing is dismissed instead of
		// being reopened.
		if ((stateDialog != null) && stateDialog.isVisible()){
			if (stateDialog.getStatusDialog() == ClsDialog.TypeStatusDialog.CLOSING){
				loadingDialog.dismiss();
			}else{
				loadingDialog = new ActDialog(this, this);
				// show rebuilds the visible parts first, and setDlg then copies the rest of the
				// saved state.
				loadingDialog.show(stateDialog.getIco(), stateDialog.isVisibleProgress(), stateDialog.isAtiveCancel());
				loadingDialog.setDlg(stateDialog);
			}
		}
	}
	
	private void loadData(){
    	Intent intent = this.getIntent();
    	// May be null; loadDataActivity handles that.
    	user = (ClsUser) intent.getSerializableExtra("obj"); 
    }
	
	private void loadDataActivity(){
		
		if (user == null){
			user = new ClsUser();
		}
		
		txtName.setText(user.getName());
		txtEmail.setText(user.getEmail());
		txtCellphone.setText(user.getCellphone());
		
		// A user who has a Facebook id gets a locked email field and a hidden password row.
		// validCreateAccount also skips the password checks for this user.
		if (user.getFbID() != null){
			// The email row now ends the form, so it takes the bottom-corner style.
			customLayoutSelected(R.id.lytEmail, R.id.txtEmail, R.drawable.mol_bottom_cornes, R.color.gray_dark);
			lytPassword.setVisibility(View.GONE);
			txtEmail.setEnabled(false);
			txtEmail.setFocusable(false);
		}
		
		directControl();
	}
	
	private void initializeObjects(){
		try{
			btnBack = (ImageButton) findViewById(R.id.imgBack);
			txtName = (EditText) findViewById(R.id.txtName);
			txtEmail = (EditText) findViewById(R.id.txtEmail);
			txtPassword = (EditText) findViewById(R.id.txtPassword);
			txtCellphone = (EditText) findViewById(R.id.txtCellphone);
			lytPassword = (RelativeLayout) findViewById(R.id.lytPassword);
			btnCreate = (Button) findViewById(R.id.btnCreate);
		}catch(Exception e){}
	}
	
	private void loadListeners(){
		try{
			txtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus){
						customLayoutSelected(R.id.lytNome, R.id.txtName, R.drawable.mol_top_cornes_select, R.color.black);
					}else{
						customLayoutSelected(R.id.lytNome, R.id.txtName, R.drawable.mol_top_cornes, R.color.gray_dark);
					}
				}
			});
			
			txtCellphone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus){
						customLayoutSelected(R.id.lytCellphone, R.id.txtCellphone, R.drawable.mol_middle_cornes_select, R.color.black);
					}else{
						customLayoutSelected(R.id.lytCellphone, R.id.txtCellphone, R.drawable.mol_middle_cornes, R.color.gray_dark);
					}
				}
			});
			
			txtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus){
						customLayoutSelected(R.id.lytEmail, R.id.txtEmail, R.drawable.mol_middle_cornes_select, R.color.black);
					}else{
						customLayoutSelected(R.id.lytEmail, R.id.txtEmail, R.drawable.mol_middle_cornes, R.color.gray_dark);
					}
				}
			});
			
			txtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus){
						customLayoutSelected(R.id.lytPassword, R.id.txtPassword, R.drawable.mol_bottom_cornes_select, R.color.black);
					}else{
						customLayoutSelected(R.id.lytPassword, R.id.txtPassword, R.drawable.mol_bottom_cornes, R.color.gray_dark);
					}
				}
			});
			
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogFinish();
				}
			});
			
			btnCreate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (validCreateAccount()){
						ClsUser user = new ClsUser();
						user.setName(txtName.getText().toString());
						user.setEmail(txtEmail.getText().toString());
						// Strips the phone mask, for example "(11) 98765-4321" becomes
						// "11987654321".
						user.setCellphone(txtCellphone.getText().toString().replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("-", "").replaceAll(" ", ""));
						user.setPassword(txtPassword.getText().toString());
						// The Facebook id comes from the source user, not from any field.
						user.setFbID(ActCreateAccount.this.user.getFbID());
						newAccountControl(IneUser.TypeAction.CREATE_ACCOUNT, user);
					}
				}
			});
			
			/* Mascara ao campo de numero de telefone */
			ClsUtil.setPhoneTextWatcher(txtCellphone);
		}catch(Exception e){}
	}
	
	private void dialogListeners(){
		loadingDialog.addListener(new IneDialog() {
			@Override
			public void onDismiss(int screenID, Object obj) {}
			@Override
			public void onDismiss(Object result, Object typeResp, Object typeAction, String action) {}
			@Override
			public void onButton1(int screenID, Object obj) {
				// Screen 1 is the exit confirmation from dialogFinish. "Yes" leaves with
				// RESULT_CANCELED.
				if (screenID == 1){ // Finalizar Activity
					loadingDialog.dismiss();
					closeActivity(false, null, null);
				}
			}
			@Override
			public void onButton2(int screenID, Object obj) {
				if (screenID == 1){ // Permanecer na tela
					loadingDialog.dismiss();
				}
			}
			@Override
			public void onActionCode(int actionCode) {}
			@Override
			public void onCancel(int screenID) {}
		});
	}
	
	private void userListeners(){
		ctrUser.addListener(new IneUser() {
			@Override
			public void onOther(TypeRespOther typeResp, Object value) {
				switch (typeResp) {
				case NEW_ACCOUNT:
					// Sends the untrimmed field values, the same ones submitted in the request.
					callValidation(txtEmail.getText().toString(), txtPassword.getText().toString());
					break;
				default:
					break;
				}
			}
			
			@Override
			public void onLoginWithName(TypeRespLogin typeResp, TypeAction typeAction, String cellphone, String version) {}
			@Override
			public void onLogoutSessionPost(TypeRespLogout typeResp) {}
			@Override
			public void onAuthentication(boolean isRefresh) {}
		});
	}
	
	private void newAccountControl(final IneUser.TypeAction action, final ClsUser user){
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The 0 and true are passed through unchanged.
				ctrUser.newUserPost(0, action, user, true);
			}
		});
	}
	
	/**
	 * Checks run in order and only the first failure is reported, as an alert that closes after 3
	 * s (4 s for a short password). The password checks apply only when there is no fbID, and they
	 * measure the trimmed length. For example, " ab " trims to length 2 and is rejected.
	 */
	private boolean validCreateAccount(){
		boolean valid = false;
		// A name made only of spaces counts as empty.
		if (txtName.getText().toString().trim().equals("")){
			loadingDialog.show(R.drawable.ic_alert, false, false);
			loadingDialog.dismissTime(getString(R.string.lbl_msg_enter_your_name), -1, 3000, null);
			txtName.setFocusable(true);
		}else if (txtEmail.getText().toString().trim().equals("")){
			loadingDialog.show(R.drawable.ic_alert, false, false);
			loadingDialog.dismissTime(getString(R.string.lbl_email_invalid), -1, 3000, null);
			txtEmail.setFocusable(true);
		}else if (!ClsUtil.validEmail(txtEmail.getText().toString().trim())){
			loadingDialog.show(R.drawable.ic_alert, false, false);
			loadingDialog.dismissTime(getString(R.string.lbl_email_invalid), -1, 3000, null);
			txtEmail.selectAll();
			txtEmail.setFocusable(true);
		}else if ((user.getFbID() == null) && (txtPassword.getText().toString().trim().equals(""))){
			loadingDialog.show(R.drawable.ic_alert, false, false);
			loadingDialog.dismissTime(getString(R.string.lbl_password_invalid), -1, 3000, null);
			txtPassword.setFocusable(true); 
		}else if ((user.getFbID() == null) && (txtPassword.getText().toString().trim().length() < 4)){
			loadingDialog.show(R.drawable.ic_alert, false, false);
			loadingDialog.dismissTime(getString(R.string.msg_create_account_1), -1, 4000, null);
			txtPassword.selectAll();
			txtPassword.setFocusable(true);
		}else{
			valid = true;
		}
		return valid;
	}
	
	private void directControl(){
		// Puts the cursor at the end of each field.
		txtName.setSelection(txtName.length());
		txtCellphone.setSelection(txtCellphone.length());
		txtEmail.setSelection(txtEmail.length());
		txtPassword.setSelection(txtPassword.length());
		
		// Focuses the first empty field in the order name, phone, email, password and opens the
		// keyboard. If all fields are filled, nothing is focused.
		if (txtName.getText().toString().equals("")){
			txtName.requestFocus();
			ClsUtil.showKeyboard(this, txtName);
		}else if (txtCellphone.getText().toString().equals("")){
			txtCellphone.requestFocus();
			ClsUtil.showKeyboard(this, txtCellphone);
		}else if (txtEmail.getText().toString().equals("")){
			txtEmail.requestFocus();
			ClsUtil.showKeyboard(this, txtEmail);
		}else if (txtPassword.getText().toString().equals("")){
			txtPassword.requestFocus();
			ClsUtil.showKeyboard(this, txtPassword);
		}
	}
	
	/**
	 * Chama tela para validação do usuário
	 * 
	 * @param email
	 * @param password
	 */
	private void callValidation(String email, String password){
		Intent intent = new Intent(this, ActValidation.class);
		intent.putExtra("email", email);
		intent.putExtra("password", password);
		intent.putExtra("screen", 0);
		// The request code 310 is matched in onActivityResult.
		startActivityForResult(intent, 310);
	}
	
	private void dialogFinish(){
		loadingDialog.show(R.drawable.ic_notice, false, false);
		loadingDialog.setText(getString(R.string.msg_create_account_2));
		// Both buttons use screen id 1. dialogListeners treats button 1 as "Yes, leave" and button
		// 2 as "No, stay".
		loadingDialog.setPositiveButton1(1, getString(R.string.lbl_yes));
		loadingDialog.setPositiveButton2(1, getString(R.string.lbl_no));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retorno = false; 
		if (keyCode == KeyEvent.KEYCODE_BACK) { // identificar qual tecla foi pressionada.
			/* Confirmar saida da Activity */
			dialogFinish();
			// Returning true consumes the back key, so the activity only closes through the
			// confirmation.
			retorno = true;
		}else{ 
			retorno = super.onKeyDown(keyCode, event);
		}
		return retorno;
	}
	
	 @SuppressLint("NewApi")
	private void customLayoutSelected(int layout, int editView, int backgroundRes, int colorFont){
		// A resource of 0 clears the background, though every call in this class passes a
		// drawable.
		if (backgroundRes == 0){
			findViewById(layout).setBackground(null);		
		}else{
			findViewById(layout).setBackgroundResource(backgroundRes);
		}
		((EditText) findViewById(editView)).setTextColor(getResources().getColor(colorFont));
	}
	
	/**
	 * Fechar a activity
	 * 
	 * @param value - Se for true devolve o email e a senha como resultado */
	private void closeActivity(boolean value, String email, String password){
		if (value){
			Intent i = new Intent();
			Bundle b = new Bundle();
			b.putString("email", email);
			b.putString("password", password);
			i.putExtras(b);
			// Returns the credentials that came back from the validation screen to this activity's
			// caller.
			setResult(Activity.RESULT_OK, i);
		}else{
			setResult(Activity.RESULT_CANCELED);
		}
		finish();
		// Slide-right exit animation, the reverse of the slide-left used in onCreate.
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
	/**
	 * Metodos de retornar a variavel para a activity dependendo do requestCode c o resultCode
	 * 
	 * @param requestCode	: define o tipo de ação
	 * @param resultCode	: define se foi cancelado, salvo ...
	 * @param data			: Retorno das variavel e tipos (String,long, etc..)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		   case 310:{
			   // Any result other than OK, including a user cancel, closes this screen with
			   // RESULT_CANCELED.
			   if (resultCode == Activity.RESULT_OK){
				   closeActivity(true, data.getExtras().getString("email"), data.getExtras().getString("password"));
			   }else{
				   closeActivity(false, null, null);
			   }
			   break;
			}
		}
	}
	
}
