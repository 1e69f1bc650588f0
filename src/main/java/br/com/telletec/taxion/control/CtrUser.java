package br.com.telletec.taxion.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;
import android.view.View;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.dao.ClsUserAdapter;
import br.com.telletec.taxion.http.ClsUserAsyncHttpClient;
import br.com.telletec.taxion.http.ClsUserAsyncHttpClient.IneUserHttp;
import br.com.telletec.taxion.model.ClsAppStatus.typeStatusAuthorization;
import br.com.telletec.taxion.model.ClsClient.FormaPGTO.TypeFormaPgto;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.ClsMessageHttpClient;
import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneFacebook;
import br.com.telletec.taxion.model.IneUser;
import br.com.telletec.taxion.model.IneUser.TypeAction;
import br.com.telletec.taxion.model.IneUser.TypeRespLogin;
import br.com.telletec.taxion.model.IneUser.TypeRespLogout;
import br.com.telletec.taxion.model.IneUser.TypeRespOther;
import br.com.telletec.taxion.ui.ActDialog;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.ui.AppSingleton;
import br.com.telletec.taxion.util.ClsBase64Coder;
import br.com.telletec.taxion.util.ClsCryptoAux;
import br.com.telletec.taxion.util.ClsFacebook;
import br.com.telletec.taxion.util.ClsUtil;

import com.facebook.CallbackManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable and Parcelable, but a Parcel carries only mData, so an instance rebuilt from a
 * Parcel has no activity, dialog, DAO or HTTP client until restoreClass fills them in.
 */
public class CtrUser implements Serializable, Parcelable {
	private static final long serialVersionUID = 1256654L;
	private final String TAG = "CtrUser";

	/**
	 * Delay in milliseconds before each retry that the HTTP callbacks schedule; with 1500, a
	 * request that keeps getting a retry code is sent again about every 1.5 s plus its round trip.
	 */
	private int timeSleepFailure = 1500;
	/**
	 * Receivers of the outcome callbacks; addListener accepts a listener only while this list is
	 * empty, so it holds at most one.
	 */
	private List<IneUser> userListeners = new ArrayList<IneUser>();
	
	/**
	 * The only value this object writes to and reads from a Parcel.
	 */
	private int mData;
	private Activity act;
	private Context ctx;
	private ClsCryptoAux crypto;	
	private ClsUserAdapter daoUser;
	private ClsUserAsyncHttpClient userApi;
	private ActDialog boxDialog;
	private ClsFacebook fb;
	/**
	 * Set by the dialog's cancel and force-logout buttons and by setCancelCommand, and cleared
	 * when an entry point is called with numberCalls 0. Every retry branch reads it before
	 * scheduling the next attempt, so once it is set the loop ends with a failure notification
	 * instead of another request.
	 */
	private boolean cancelCommand = false;
	private GoogleCloudMessaging gcm;
	/**
	 * TypeAction given to the last authenticationAut call; replies that come back with
	 * TypeAction.NONE report this action to listeners in its place.
	 */
	private IneUser.TypeAction typeActionMaster;
	
	/**
	 * Which credentials the name login sends: EMAIL sends email and password, FACEBOOK sends email
	 * and Facebook id, as built in the four-argument loginWithName.
	 */
	public enum TypeConnectionLogin{
		EMAIL, FACEBOOK, GOOGLE_PLUS
	}
	
	/**
	 * ctx is taken from the application context of act. Each collaborator is created here and then
	 * gets this object's listener.
	 */
	public CtrUser(Activity act, Context ctx, ClsCryptoAux crypto) {
		this.act = act;
		this.ctx = act.getApplicationContext();
		this.crypto = crypto;

		daoUser = new ClsUserAdapter(this.act, this.crypto);
		userApi = new ClsUserAsyncHttpClient(this.act);
		boxDialog = new ActDialog(this.act, this.act);
		fb = new ClsFacebook();
		// Each listener method calls addListener on its field, so these calls must come after the
		// objects above exist.
		boxDialogListener();
		userHttpListener();
		facebookListener();
	}
	
	/**
	 * Only mData is read back. Field initializers still supply the listener list, the retry delay
	 * and the cancel flag, but act, ctx, crypto, daoUser, userApi, boxDialog and fb stay null
	 * until restoreClass.
	 */
	private CtrUser(Parcel in) {
		this.mData = in.readInt();
	}

	/**
	 * createFromParcel goes through the private constructor, so its result needs restoreClass
	 * before any flow is started on it.
	 */
	public static final Parcelable.Creator<CtrUser> CREATOR = new Parcelable.Creator<CtrUser>() {
		public CtrUser createFromParcel(Parcel in) {
			return new CtrUser(in);
		}

		public CtrUser[] newArray(int size) {
			return new CtrUser[size];
		}
	};
	
	/**
	 * Whatever value is passed, this also calls cancelRequests on the HTTP client for ctx, so
	 * setCancelCommand(false) still cancels pending requests.
	 */
	public void setCancelCommand(boolean cancelCommand) {
		this.cancelCommand = cancelCommand;
		this.userApi.cancelRequests(ctx, true);
	}

	/**
	 * Fills in only the fields that are null, so it works on a Parcel-restored instance and on a
	 * live one alike. Each rebuilt collaborator gets its listener registered again; one that
	 * already exists keeps its registration. stateDialog is the snapshot from getStateBoxDialog:
	 * null leaves an existing dialog alone, CLOSING dismisses it, and any other status replaces it
	 * with a new dialog shown with the saved icon, progress bar and cancel flags and loaded with
	 * the saved state.
	 */
	public void restoreClass(Activity act, Context ctx, 
			ClsCryptoAux crypto, ClsDialog stateDialog) {
		if (this.act == null) {
			this.act = act;
		}
		if (this.ctx == null) {
			this.ctx = ctx;
		}
		if (this.crypto == null) {
			this.crypto = crypto;
		}
		if (daoUser == null) {
			daoUser = new ClsUserAdapter(this.act, this.crypto);
		}
		if (userApi == null) {
			// Built with the act argument rather than this.act.
			userApi = new ClsUserAsyncHttpClient(act);
			userHttpListener();
		}
		if (this.boxDialog == null) {
			this.boxDialog = new ActDialog(this.act, ctx);
			boxDialogListener();
		} else if (stateDialog != null){
			if (stateDialog.getStatusDialog() == ClsDialog.TypeStatusDialog.CLOSING) {
				this.boxDialog.dismiss();
			} else {
				this.boxDialog = new ActDialog(this.act, ctx);
				boxDialogListener();
				this.boxDialog.show(stateDialog.getIco(), stateDialog.isVisibleProgress(), 
						stateDialog.isAtiveCancel());
				this.boxDialog.setDlg(stateDialog);
			}
		}
		if (this.fb == null) {
			this.fb = new ClsFacebook();
			facebookListener();
		}
		if (this.userListeners == null){
			this.userListeners = new ArrayList<IneUser>();
		}
	}
	
	/**
	 * Snapshot for restoreClass: the dialog state comes back only while the dialog is showing.
	 * Otherwise it is null, and restoreClass then leaves its dialog as it is.
	 */
	public ClsDialog getStateBoxDialog() {
		if (this.boxDialog != null
				&& this.boxDialog.isShowing()) {
			return this.boxDialog.getDlg();
		} else {
			return null;
		}				
	}
	
	/**
	 * Flips visibility. A hidden dialog is shown with the given icon, progress bar and cancel
	 * option, and a visible one is hidden. So a caller passing viewBoxDialog true while the dialog
	 * is up hides it, which is why every retry passes false.
	 */
	private void toggleBoxDialog(int ico, boolean progressBarVisible, boolean ativeCancel) {
		if (this.boxDialog != null) {
			if (!this.boxDialog.isShowing()) {
				this.boxDialog.show(ico, progressBarVisible, ativeCancel);
			} else {
				this.boxDialog.hide();		
			}
		}
	}
	
	/**
	 * Closes the dialog at once, without the timed message that dismissTimeCustom shows.
	 */
	private void setGoneBoxDialog() {
		this.boxDialog.dismiss();
	}
	
	/**
	 * Starts the Facebook login through ClsFacebook; the outcome comes back through the
	 * IneFacebook listener from facebookListener, with typeAction carried along.
	 */
	private void loginFacebook(CallbackManager callbackManager, TypeAction typeAction) {
		this.fb.facebookLogin(this.act, callbackManager, typeAction);
	}
	
	/**
	 * Registers dialog event routing on the current boxDialog. It has to be called again whenever
	 * boxDialog is replaced, as callloginWithNameFacebook and restoreClass do.
	 */
	private void boxDialogListener() {
		this.boxDialog.addListener(new IneDialog() {
			
			@Override
			public void onDismiss(int value, Object result) {

			}
			
			// Cancel buttons added by the retry branches; the code tells which flow added the
			// button: 1 authentication, 2 login, 3 logout, 4 password recovery, 5 account creation
			// or user update, 6 account validation, SMS resend or cellphone validation. Every case
			// sets cancelCommand, so the next retry reply ends its loop, and dismisses the dialog.
			// Only the authentication cancel also puts the login status back to NONE, undoing the
			// STANDBY that authentication set.
			@Override
			public void onButton2(int code, Object value) {
				switch (code) {
				case 1:
					cancelCommand = true;
					setGoneBoxDialog();
					
					App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);
					break;
				case 2:
					cancelCommand = true;
					setGoneBoxDialog();
					break;
				case 3:
					cancelCommand = true;
					setGoneBoxDialog();
					break;
				case 4:
					cancelCommand = true;
					setGoneBoxDialog();
					break;
				case 5:
					cancelCommand = true;
					setGoneBoxDialog();
					break;
				case 6:
					cancelCommand = true;
					setGoneBoxDialog();
					break;
				default:
					break;
				}
			}
			
			@Override
			public void onActionCode(int code) {

			}

			// Routes the typeResp values that this class hands to dismissTimeCustom.
			// LOGIN_FACEBOOK continues into the name login with the Facebook user. LOGOUT_FACEBOOK
			// logs out on the server only when a user is stored. CANCELED_FACEBOOK ends with no
			// notification. Any other TypeRespLogin is passed on with result cast to String as the
			// pendency. TypeRespLogout and TypeRespOther go to the matching listener callbacks,
			// the latter with result as its value.
			@Override
			public void onDismiss(Object result, Object typeResp,
					Object typeAction, String message) {
				if (typeResp instanceof TypeRespLogin) {
					if (typeResp == TypeRespLogin.LOGIN_FACEBOOK) {
						callloginWithNameFacebook((ClsUser) result, (TypeAction) typeAction);
					} else if (typeResp == TypeRespLogin.LOGOUT_FACEBOOK) {
						if (App.getAppStatus().getUser() != null) {
							logoutPost(0, (TypeAction) typeAction, true, false);
						}
					} else if (typeResp == TypeRespLogin.CANCELED_FACEBOOK) {
						
					} else {
						// result must be a String or null here; the login success path passes
						// values[0] of the reply.
						onLoginWithName((TypeRespLogin) typeResp, (TypeAction) typeAction, 
							(String) result, null);
					}
				} else if (typeResp instanceof TypeRespLogout) {
					onLogoutSessionPost((TypeRespLogout) typeResp);
				} else if (typeResp instanceof TypeRespOther) {
					onOther((TypeRespOther) typeResp, result);
				}
			}

			@Override
			public void onCancel(int screenID) {
				
			}

			// Only code 3 is handled. This is the force-logout button that the logout retry branch
			// adds on the fifth failed reply: it stops the retries, closes the dialog and reports
			// FORCE_LOGOUT without waiting for the server.
			@Override
			public void onButton1(int code, Object value) {
				switch (code) {
				case 3:
					cancelCommand = true;
					setGoneBoxDialog();
					onLogoutSessionPost(TypeRespLogout.FORCE_LOGOUT);
					break;
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * Continues a Facebook login after its dialog has closed. The Handler is created inside
	 * runOnUiThread, so it binds to the main looper. After 500 ms a new dialog replaces the
	 * dismissed one and gets the routing listener. loginWithName is then called with viewBoxDialog
	 * true, which shows that still-hidden dialog.
	 */
	private void callloginWithNameFacebook(final ClsUser result, final TypeAction typeAction) {
		this.act.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						boxDialog = new ActDialog(act, act);
						boxDialogListener();
						loginWithName(0, typeAction, result, true, TypeConnectionLogin.FACEBOOK);						
					}
				}, 500);
			}
		});		
	}
	
	/**
	 * Handles every reply from ClsUserAsyncHttpClient. Each reply carries numberCalls, the attempt
	 * count of its request; a branch raises it before scheduling a retry and passes it back, so
	 * the next reply knows how many attempts have failed.
	 */
	private void userHttpListener() {
		this.userApi.addListener(new IneUserHttp() {
			
			@Override
			public void onOtherHttp(int numberCalls, final TypeAction typeAction, 
					final Object value, ClsMessageHttpClient resp) {
				
				// Dispatches replies of the non-login requests by typeAction. value is whatever
				// the request method handed to the client, and each branch casts it back to what
				// its retry needs.
				switch (typeAction) {
				case VALIDATE_ACCOUNT:
					Log.i(TAG, "onOtherHttp: " + resp.getCode() +
							"|" + typeAction +
							"|" + null + 
							"|" + resp.getTypeReponde() +
							"|"+ resp.getTypeMessage());
					// Codes 80 and 96 to 99 are retried, 1 is success, and any other code shows
					// the server description and reports FAILURE.
					switch (resp.getCode()) {
					case 80:
					case 96:
					case 97:
					case 98:
					case 99:
						// numberCalls counts failed replies: the first makes it 1, so the Cancel
						// button appears from the second failed reply on, and the visibility check
						// adds it only once. Example: replies 99, 99, 1 give numberCalls 1 and
						// then 2, one Cancel button, and then success.
						numberCalls++;
						if (boxDialog.isShowing()
								&& numberCalls > 1 
								&& boxDialog.getVisibleButton2() != View.VISIBLE){
							boxDialog.setPositiveButton2(6, act.getString(R.string.lbl_cancel));
						}
						if (!cancelCommand) {
							final int numberCallsObj = numberCalls;
							// value is the {code, email} array built by accountValidatePost, so
							// index 0 is the code and index 1 the email.
							final String[] valueObj = (String[]) value;
							// new Handler() binds to the looper of the thread running this
							// callback, and the retry runs there after timeSleepFailure.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									// numberCallsObj is above 0, so the entry point skips clearing
									// cancelCommand and resetting the dialog text, and false
									// leaves the open dialog untouched.
									accountValidatePost(numberCallsObj, typeAction, valueObj[0], valueObj[1], false);
								}
							}, timeSleepFailure);
						} else {
							// Cancelled: the dialog is not touched here, because the cancel button
							// has already dismissed it.
							onOther(TypeRespOther.FAILURE, null);
						}
						break;
					case 1:
						// With the dialog visible, the outcome is reported after the timed message
						// through the dialog's dismissal; without it, listeners hear it at once.
						if (boxDialog.isShowing()) {
							boxDialog.dismissTimeCustom(act.getString(R.string.lbl_account_created_successfully), 
									3000, null, TypeRespOther.VALIDATE_ACCOUNT, typeAction, null);	
						} else {
							onOther(TypeRespOther.VALIDATE_ACCOUNT, null);
						}
						break;
					default:
						if (boxDialog.isShowing()) {
							boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, 
									TypeRespOther.FAILURE, typeAction, null);	
						} else {
							onOther(TypeRespOther.FAILURE, null);
						}
						break;
					}
					break;
				case CREATE_ACCOUNT:
					Log.i(TAG, "onOtherHttp: " + resp.getCode() +
							"|" + typeAction +
							"|" + null + 
							"|" + resp.getTypeReponde() +
							"|"+ resp.getTypeMessage());
					switch (resp.getCode()) {
					case 80:
					case 96:
					case 97:
					case 98:
					case 99:
						numberCalls++;
						if (boxDialog.isShowing()
								&& numberCalls > 1 
								&& boxDialog.getVisibleButton2() != View.VISIBLE){
							// Cancel code 5 is shared with the user update flow; both only stop
							// retries and close the dialog.
							boxDialog.setPositiveButton2(5, act.getString(R.string.lbl_cancel));
						}
						if (!cancelCommand) {
							final int numberCallsObj = numberCalls;
							// value is the ClsUser that the request sent, so the retry sends the
							// same data again.
							final ClsUser userObj = (ClsUser) value;
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									newUserPost(numberCallsObj, typeAction, userObj, false);
								}
							}, timeSleepFailure);
						} else {
							onOther(TypeRespOther.FAILURE, null);
						}
						break;
					case 1:
						if (boxDialog.isShowing()) {
							boxDialog.dismissTimeCustom(act.getString(R.string.lbl_sms_confirm), 
									3000, null, TypeRespOther.NEW_ACCOUNT, typeAction, null);	
						} else {
							onOther(TypeRespOther.NEW_ACCOUNT, null);
						}
						break;
					default:
						if (boxDialog.isShowing()) {
							boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, 
									TypeRespOther.FAILURE, typeAction, null);	
						} else {
							onOther(TypeRespOther.FAILURE, null);
						}
						break;
					}
					break;
				case FORGOT_PASSWORD:
					Log.i(TAG, "onOtherHttp: " + resp.getCode() +
							"|" + typeAction +
							"|" + value + 
							"|" + resp.getTypeReponde() +
							"|"+ resp.getTypeMessage());
					// This branch switches on the message type, not on the code, so every reply
					// that is not OK is retried, including codes that the other branches would
					// show as a failure.
					switch (resp.getTypeMessage()) {
					case OK:
						// A successful password recovery also logs this device out through
						// CtrDisconnect before reporting.
						logoutDevice();		
						if (boxDialog.isShowing()) {
							// The email taken from value is shown in bold between the two message
							// parts, and this message stays up for 6000 ms.
							boxDialog.dismissTimeCustom(Html.fromHtml(act.getString(R.string.msg_create_new_password_1)
									+ " <b>" + value + "</b> "
									+ act.getString(R.string.msg_create_new_password_2)), 6000, null, 
									TypeRespOther.RECOVERY_PASSWORD, typeAction, null);	
						} else {
							onOther(TypeRespOther.RECOVERY_PASSWORD, null);
						}
						break;
					default:
						numberCalls++;
						if (boxDialog.isShowing()
								&& numberCalls > 1 
								&& boxDialog.getVisibleButton2() != View.VISIBLE){
							boxDialog.setPositiveButton2(4, act.getString(R.string.lbl_cancel));
						}
						if (!cancelCommand) {
							final int numberCallsObj = numberCalls;
							final String emailObj = (String) value;
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									recoveryUserPasswordPost(numberCallsObj, typeAction, emailObj, false);
								}
							}, timeSleepFailure);							
						} else {
							onOther(TypeRespOther.FAILURE, null);
						}						
						break;
					}
					break;
				case SMSFORWARDING:
					Log.i(TAG, "onOtherHttp: " + resp.getCode() +
							"|" + typeAction +
							"|" + null + 
							"|" + resp.getTypeReponde() +
							"|"+ resp.getTypeMessage());
					switch (resp.getCode()) {
					case 80:
					case 96:
					case 97:
					case 98:
					case 99:
						numberCalls++;
						if (boxDialog.isShowing()
								&& numberCalls > 1 
								&& boxDialog.getVisibleButton2() != View.VISIBLE){
							boxDialog.setPositiveButton2(6, act.getString(R.string.lbl_cancel));
						}
						if (!cancelCommand) {
							final int numberCallsObj = numberCalls;
							// value is the email that was sent, and the retry asks for a new
							// access code with it.
							final String emailObj = (String) value;
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									getNewAccessCode(numberCallsObj, typeAction, emailObj, false);
								}
							}, timeSleepFailure);
						} else {
							onOther(TypeRespOther.FAILURE, null);
						}
						break;
					case 1:
						if (boxDialog.isShowing()) {
							boxDialog.dismissTimeCustom(act.getString(R.string.lbl_sms_resent), 
									3000, null, TypeRespOther.SMSFORWARDING, typeAction, null);	
						} else {
							onOther(TypeRespOther.SMSFORWARDING, null);
						}						
						break;
					default:
						if (boxDialog.isShowing()) {
							boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, 
									TypeRespOther.FAILURE, typeAction, null);	
						} else {
							onOther(TypeRespOther.FAILURE, null);
						}
						break;						
					}
					break;
				case TOKEN_DEVICE:
					Log.i(TAG, "onOtherHttp: " + resp.getCode() +
							"|" + typeAction +
							"|" + null + 
							"|" + resp.getTypeReponde() +
							"|"+ resp.getTypeMessage());
					// The token upload has no retry: code 1 stores the token from the reply value,
					// and any other code reports FAILURE without touching the dialog.
					switch (resp.getCode()) {
					case 1:
						daoUser.updateTokenDevice((String) resp.getValue());
						break;
					default:
						onOther(TypeRespOther.FAILURE, null);
						break;
					}
					break;
				case UPDATE_USER:
					Log.i(TAG, "onOtherHttp: " + resp.getCode() +
							"|" + typeAction +
							"|" + resp.getValue() + 
							"|" + resp.getTypeReponde() +
							"|"+ resp.getTypeMessage());
					switch (resp.getCode()) {
					case 80:
					case 96:
					case 97:
					case 98:
					case 99:
						numberCalls++;
						if (boxDialog.isShowing()
								&& numberCalls > 1 
								&& boxDialog.getVisibleButton2() != View.VISIBLE){
							boxDialog.setPositiveButton2(5, act.getString(R.string.lbl_cancel));
						}
						if (!cancelCommand) {
							final int numberCallsObj = numberCalls;
							final ClsUser userObj = (ClsUser) value;
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									setUserUpdate(numberCallsObj, typeAction, userObj, false);
								}
							}, timeSleepFailure);
						} else {
							onOther(TypeRespOther.FAILURE, null);
						}
						break;
					case 1:
						// On success the local record is updated from the ClsUser that was sent,
						// not from the reply; the reply value is what listeners receive.
						ClsUser user = (ClsUser) value;
						daoUser.updateUserInfo(user.getName(), user.getCellphone());
						if (boxDialog.isShowing()) {
							boxDialog.dismissTimeCustom(act.getString(R.string.lbl_account_update_successfully), 
									3000, (String) resp.getValue(), TypeRespOther.UPDATE_ACCOUNT, typeAction, null);	
						} else {
							onOther(TypeRespOther.UPDATE_ACCOUNT, resp.getValue());
						}
						break;
					default:
						if (boxDialog.isShowing()) {
							boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, 
									TypeRespOther.FAILURE, typeAction, null);	
						} else {
							onOther(TypeRespOther.FAILURE, null);
						}
						break;
					}
					break;
				case VALIDATE_UPDATE_USER:
					Log.i(TAG, "onOtherHttp: " + resp.getCode() +
							"|" + typeAction +
							"|" + null + 
							"|" + resp.getTypeReponde() +
							"|"+ resp.getTypeMessage());
					switch (resp.getCode()) {
					case 80:
					case 96:
					case 97:
					case 98:
					case 99:
						numberCalls++;
						if (boxDialog.isShowing()
								&& numberCalls > 1 
								&& boxDialog.getVisibleButton2() != View.VISIBLE){
							boxDialog.setPositiveButton2(6, act.getString(R.string.lbl_cancel));
						}
						if (!cancelCommand) {
							final int numberCallsObj = numberCalls;
							// value is the validation code that was sent.
							final String valueObj = (String) value;
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									setValidateUserUpdate(numberCallsObj, typeAction, valueObj, false);
								}
							}, timeSleepFailure);
						} else {
							onOther(TypeRespOther.FAILURE, null);
						}
						break;
					case 1:
						if (boxDialog.isShowing()) {
							boxDialog.dismissTimeCustom(act.getString(R.string.lbl_update_cellphone), 
									3000, null, TypeRespOther.VALIDATE_UPDATE_USER, typeAction, null);	
						} else {
							onOther(TypeRespOther.VALIDATE_UPDATE_USER, null);
						}
						break;
					default:
						if (boxDialog.isShowing()) {
							boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, 
									TypeRespOther.FAILURE, typeAction, null);	
						} else {
							onOther(TypeRespOther.FAILURE, null);
						}
						break;
					}
					break;
				// Any other action is only logged.
				default:
					Log.i(TAG, "onOtherHttp: " + resp.getCode() +
							"|" + typeAction +
							"|" + value + 
							"|" + resp.getTypeReponde() +
							"|"+ resp.getTypeMessage());
					break;
				}
			}
			
			// Reply of the name login. Retry codes send the login again. Code 1 completes the
			// login. Codes 2, 7 and 0 reset the login status and report PASSWORD_CHANGED,
			// CONFIRM_SMS or INVALID_USER. Code 10 only checks the version flag. Any other code
			// reports OTHER with the server description. Where a reply carries TypeAction.NONE,
			// most branches put typeActionMaster in its place.
			@Override
			public void onLoginWithNameHttp(int numberCalls, TypeAction typeAction,
					final TypeConnectionLogin typeConnection, final ClsUser user,
					ClsMessageHttpClient resp) {
				
				Log.i(TAG, "onLoginWithNameHttp: " + resp.getCode() +
						"|" + typeAction +
						"|" + typeConnection +
						"|" + ((user != null) ? user.toString() : null) + 
						"|" + resp.getTypeReponde() +
						"|"+ resp.getTypeMessage());
				switch (resp.getCode()) {
				case 80:
				case 96:
				case 97:
				case 98:
				case 99:
					numberCalls++;
					if (boxDialog.isShowing()
							&& numberCalls > 1 
							&& boxDialog.getVisibleButton2() != View.VISIBLE){
						// Cancel code 2 only stops retries and closes the dialog; login status is
						// reset below when the cancelled loop ends.
						boxDialog.setPositiveButton2(2, act.getString(R.string.lbl_cancel));
					}
					if (!cancelCommand) {
						final int numberCallsObj = numberCalls;
						final TypeAction typeActionObj = typeAction;
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								loginWithName(numberCallsObj, typeActionObj, 
									user, false, TypeConnectionLogin.EMAIL);
							}
						}, timeSleepFailure);
					} else {
						// Cancelled during retries: the login status goes back to NONE, so a later
						// call can send a fresh login.
						App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);
						onLoginWithName(TypeRespLogin.FAILURE, typeAction, null, null);
					}
					break;
				case 1:
					// The reply's user is saved first and App status then reads it back from the
					// DAO, so the user in memory matches the stored copy.
					daoUser.saveUser(user);
					App.getAppStatus().setUser(daoUser.getUser());
					// GCM registration runs in the background and uploads the id only when it has
					// changed.
					setRegisterGCM();
					// For Facebook logins the avatar is fetched only when the stored user has no
					// photo yet; onAvatar saves it once the download finishes.
					if (typeConnection == TypeConnectionLogin.FACEBOOK) {
						if (App.getAppStatus() != null && App.getAppStatus().getUser() != null) {
							if (App.getAppStatus().getUser().getPhoto() == null) {
								fb.downloadAvatar(App.getAppStatus().getUser().getFbID());
							}
						} else {
							fb.downloadAvatar(user.getFbID());
						}
					}
					App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.AUTHORIZED);
					
					// NONE is replaced only when a master action exists, so it stays NONE if
					// authenticationAut was never called.
					if (typeAction == TypeAction.NONE && typeActionMaster != null) {
						typeAction = typeActionMaster;
					}					
					// The success value is pipe-separated: index 0 is the pendency text handed to
					// the dialog, index 1 the version flag and index 2 the hexadecimal option
					// string. Example: "P|1|9" reports NEW_VERSION_APP with 1 and passes "9" to
					// analizeHexadecimal. A value with fewer than three parts throws
					// ArrayIndexOutOfBoundsException.
					String[] values = ((String) resp.getValue()).split("\\|");
					analizeNewVersion(values[1]);
					analizeHexadecimal(values[2]);
					if (boxDialog.isShowing()) {
						boxDialog.dismissTimeCustom(act.getString(R.string.lbl_login_authorized), 
							2000, values[0], TypeRespLogin.SUCESS, typeAction, null);	
					} else {
						// Without a dialog, listeners get the whole reply value rather than
						// values[0].
						onLoginWithName(TypeRespLogin.SUCESS, typeAction, (String) resp.getValue(), null);
					}
					break;
				case 2:
					App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);	
					
					// Here NONE is replaced even when typeActionMaster is null.
					if (typeAction == TypeAction.NONE) {
						typeAction = typeActionMaster;
					}
					if (boxDialog.isShowing()) {
						boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, 
								TypeRespLogin.PASSWORD_CHANGED, typeAction, null);	
					} else {
						onLoginWithName(TypeRespLogin.PASSWORD_CHANGED, typeAction, null, null);
					}
					break;
				// Only the version flag is read; login status, dialog and listeners are left as
				// they are.
				case 10:					
					if (typeAction == TypeAction.NONE){
						typeAction = typeActionMaster;
					}					
					values = ((String) resp.getValue()).split("\\|");
					analizeNewVersion(values[0]);
					break;
				case 7:					
					App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);					
					if (typeAction == TypeAction.NONE) {
						typeAction = typeActionMaster;
					}					
					if (boxDialog.isShowing()) {
						boxDialog.dismissTimeCustom(act.getString(R.string.lbl_sms_confirm), 
								3000, null, TypeRespLogin.CONFIRM_SMS, typeAction, null);	
					} else {
						onLoginWithName(TypeRespLogin.CONFIRM_SMS, typeAction, null, null);
					}
					break;
				case 0:
					App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);					
					if (typeAction == TypeAction.NONE) {
						typeAction = typeActionMaster;
					}
					// Listeners hear INVALID_USER at once. A visible dialog also reports
					// TypeRespOther.INVALID_USER with the user when it closes, so in that case
					// both callbacks fire. A null reply value shows the server description, and a
					// non-null one shows the new-Facebook-user message for 5000 ms.
					onLoginWithName(TypeRespLogin.INVALID_USER, typeAction, null, null);					
					if (boxDialog.isShowing()) {
						if (resp.getValue() == null) {
							boxDialog.dismissTimeCustom(resp.getDescription(), 3000, user, 
								TypeRespOther.INVALID_USER, typeAction , null);								
						} else {							
							boxDialog.dismissTimeCustom(act.getString(R.string.msg_new_user_facebook), 5000, user, 
									TypeRespOther.INVALID_USER, typeAction , null);
						}
					}
					break;
				default:
					App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);
					if (boxDialog.isShowing()) {
						boxDialog.dismissTimeCustom(resp.getDescription(), 4000, null, TypeRespLogin.OTHER, typeAction, null);	
					} else {
						onLoginWithName(TypeRespLogin.OTHER, typeAction, null, resp.getDescription());
					}
					break;
				}
			}
			
			// An OK reply clears the device session through logoutDevice and reports SUCESS; every
			// other message type is retried. The Cancel button appears from the second failure,
			// and the force-logout button is added when numberCalls reaches exactly 5.
			@Override
			public void onLogoutSessionPostHttp(int numberCalls, final TypeAction typeAction,
					ClsMessageHttpClient resp) {
				
				Log.i(TAG, "onLogoutSessionPostHttp: " + resp.getCode() +
						"|" + typeAction +
						"|" + resp.getTypeReponde() +
						"|"+ resp.getTypeMessage());
				
				switch (resp.getTypeMessage()) {
				case OK:
					logoutDevice();					
					if (boxDialog.isShowing()) {
						boxDialog.dismissTimeCustom(act.getString(R.string.lbl_logout_done), 
								3000, null, TypeRespLogout.SUCESS, typeAction, null);	
					} else {
						onLogoutSessionPost(TypeRespLogout.SUCESS);
					}
					break;
				default:
					numberCalls++;
					if (boxDialog.isShowing()
							&& numberCalls > 1 
							&& boxDialog.getVisibleButton2() != View.VISIBLE){
						boxDialog.setPositiveButton2(3, act.getString(R.string.lbl_cancel));
					}
					if (boxDialog.isShowing()
							&& numberCalls == 5 
							&& boxDialog.getVisibleButton1() != View.VISIBLE){
						boxDialog.setPositiveButton1(3, act.getString(R.string.lbl_Force_logout));
					}
					if (!cancelCommand) {
						final int numberCallsObj = numberCalls;
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								// Retries keep callback true and pass viewBoxDialog false, so the
								// open dialog is not toggled.
								logoutPost(numberCallsObj, typeAction, true, false);
							}
						}, timeSleepFailure);
					} else {
						onLogoutSessionPost(TypeRespLogout.FAILURE);
					}
					break;
				}
			}
			
			// Reply of the token request. OK stores the returned session string, which
			// loginWithName later passes to the crypto initialisation, marks the session
			// AUTHORIZED and tells listeners that authentication succeeded. It then logs in the
			// way the stored user needs: email when the stored user has no Facebook id, Facebook
			// otherwise. Without a stored user, the login status goes back to NONE and a visible
			// dialog closes with SUCESS.
			@Override
			public void onAuthenticationHttp(int numberCalls, 
					TypeAction typeAction, final ClsUser user,
					CallbackManager callbackManager, ClsMessageHttpClient resp) {
				Log.i(TAG, "onAuthenticationHttp: " + resp.getCode() +
						"|" + typeAction +
						"|" + ((user != null) ? user.toString() : null) + 
						"|" + resp.getTypeReponde() +
						"|"+ resp.getTypeMessage());
				switch (resp.getTypeMessage()) {
				case OK:
					App.getAppStatus().setSessionSever((String) resp.getValue());
					App.getAppStatus().setStatusAuthorizationSession(typeStatusAuthorization.AUTHORIZED);
					
					if (typeAction == TypeAction.NONE) {
						typeAction = typeActionMaster;
					}					
					// Listeners hear of authentication success before the login starts, so they
					// run while the login is still pending.
					onAuthentication(true);					
					if (App.getAppStatus().getUser() != null) {
						if (App.getAppStatus().getUser().getFbID() == null) {
							// A dialog on screen stays for the login: true would toggle it off.
							loginWithName(0, typeAction, user, false, TypeConnectionLogin.EMAIL);
						} else {
							loginFacebook(callbackManager, typeAction);
						}
					} else {
						App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);
						if (boxDialog.isShowing()) {
							boxDialog.dismissTimeCustom(act.getString(R.string.lbl_authenticated), 
								2000, null, TypeRespLogin.SUCESS, typeAction, null);
						}
					}
					break;
				// ERROR with code -1 also drops the stored session and then falls through into the
				// retry below, since this case has no break.
				case ERROR:
					if (resp.getCode() == -1) {
						App.getAppStatus().setSessionSever(null);
					}
				default:
					numberCalls++;
					if (boxDialog.isShowing()
							&& numberCalls > 1 
							&& boxDialog.getVisibleButton2() != View.VISIBLE){
						boxDialog.setPositiveButton2(1, act.getString(R.string.lbl_cancel));
					}
					if (!cancelCommand) {
						// WAITING_SLEEP marks the pause before the retry; during it
						// authenticationAut only updates the dialog instead of starting another
						// request.
						App.getAppStatus().setStatusAuthorizationSession(typeStatusAuthorization.WAITING_SLEEP);
						final int numberCallsObj = numberCalls;
						final TypeAction typeActionObj = typeAction;
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								authentication(numberCallsObj, typeActionObj, user, 
										callbackManager, false);
							}
						}, timeSleepFailure);
					} else {
						// Cancelled: the session status goes back to NONE, so the next
						// authenticationAut starts over.
						App.getAppStatus().setStatusAuthorizationSession(typeStatusAuthorization.NONE);
						onAuthentication(false);
					}
					break;
				}
			}
		});
	}
	
	/**
	 * Receives the results of the Facebook login and avatar download started through fb.
	 */
	private void facebookListener() {
		this.fb.addListener(new IneFacebook() {
			
			@Override
			public void onComplete(final TypeAction typeAction, final ClsUser user) {
				if (boxDialog.isShowing()) {
					boxDialog.setShow();
					boxDialog.dismissTimeCustom(act.getString(R.string.lbl_data_facebook_allowed), 3000,
							user, TypeRespLogin.LOGIN_FACEBOOK, typeAction, null);
				} else {
					loginWithName(0, typeAction, user, false, TypeConnectionLogin.FACEBOOK);
				}
			}
			
			@Override
			public void onNotInternet(TypeAction typeAction) {
				// Acts only when a dialog is visible; otherwise the event is dropped. Result 1
				// with CANCELED_FACEBOOK makes onDismiss end without a callback.
				if (boxDialog.isShowing()) {
					boxDialog.dismissTimeCustom("Sem conexão!", 3000, 1, 
							TypeRespLogin.CANCELED_FACEBOOK, typeAction, null);					
				}
			}
			
			@Override
			public void onFailure(TypeAction typeAction, String description) {
				// toggleBoxDialog shows a hidden dialog but hides a visible one, and setShow
				// follows before the timed message. When the dialog closes, LOGOUT_FACEBOOK makes
				// onDismiss log out on the server if a user is stored.
				toggleBoxDialog(R.drawable.ic_info, false, false);
				boxDialog.setShow();
				boxDialog.dismissTimeCustom(description, 3000, 1, 
						TypeRespLogin.LOGOUT_FACEBOOK, typeAction, null);
			}

			@Override
			public void onAvatar(Bitmap img) {
				// The image is saved to the DAO as bytes even when App status holds no user.
				// Listeners get a bitmap rebuilt from those bytes, but only when a user is
				// present.
				byte[] value = ClsUtil.convertBitmapToBytes(img);
				daoUser.updatePhoto(value);

				if (App.getAppStatus().getUser() != null) {
					App.getAppStatus().getUser().setPhoto(value);
					onOther(TypeRespOther.AVATAR, ClsUtil.convertBytesToBitmap(value));
				}
			}
		});
	}
	
	/**
	 * Reads from the DAO on each call, not from App status.
	 */
	public ClsUser getUser() {
		return daoUser.getUser();
	}
	
	/**
	 * Removes the stored user through the DAO and returns its result; App status is not changed
	 * here.
	 */
	public boolean deleteUser() {
		return daoUser.deleteUser(false);
	}

	/**
	 * Builds a ClsUser from the arguments and stores it locally only; nothing is sent to the
	 * server.
	 */
	public boolean saveUser(String name, String email, String password,
			String cellphone, String fbID) {
		ClsUser user = new ClsUser();
		user.setName(name);
		user.setEmail(email);
		user.setPassword(password);
		user.setCellphone(cellphone);
		user.setFbID(fbID);

		return daoUser.saveUser(user);
	}
	
	/**
	 * Local update only; the server side goes through setUserUpdate.
	 */
	public boolean updateUserInfo(String name, String cellphone) {
		return daoUser.updateUserInfo(name, cellphone);
	}
	
	/**
	 * Logs the attempt and asks the client for a session token. The reply arrives in
	 * onAuthenticationHttp with the same numberCalls, typeAction, user and callbackManager. If the
	 * call throws, the exception is dropped, and no reply or retry follows.
	 */
	private void getToken(int numberCalls, TypeAction typeAction, ClsUser user, 
			CallbackManager callbackManager) {
		try {
			Log.i(TAG, "getToken: " + numberCalls +
					"|" + App.getAppStatus().getStatusAuthorizationSession());			
			userApi.getToken(numberCalls, typeAction, user, callbackManager);
		} catch (Exception e) {
		}
	}
	
	/**
	 * This builds the strLogin payload: a Base64 tag, a backslash, the token salt, a backslash,
	 * then the RSA-encrypted backslash-joined Base64 fields. Email logins use tag "LGN" with email
	 * and password. Facebook logins use "FBK" with email and Facebook id. The "A" variants append
	 * the GCM registration id as a third field. For example, with no GCM id the email login
	 * encrypts b64(email) + "\" + b64(password). An exception sends nothing, so the login ends there
	 * as FAILURE.
	 */
	private void loginWithName(int numberCalls, TypeAction typeAction, 
			TypeConnectionLogin typeConnection, ClsUser user){
		try {
			Log.i(TAG, "loginWithName: " + numberCalls +
				"|" + ((user != null) ? user.toString() : null) + 
				"|" + typeConnection);				
			JSONObject jsonParams = new JSONObject();
			boolean validGCM;
			String sendLogin;
			
			// The crypto helper is set up from the session string that onAuthenticationHttp
			// stored, so the token request must have succeeded before any encryption below.
			App.getAppStatus().getCrypto().inicialize(App.getAppStatus().getSessionSever());
			
			// A missing GCM id is encoded as an empty string. validGCM chooses the two-field
			// variant when the id is null or empty, so gcm64 is only sent when it holds a real id.
			String registerGCM = user.getRegisterGCM() != null ? user.getRegisterGCM() : "";
			char[] gcm64 = ClsBase64Coder.encode(registerGCM.getBytes());
			validGCM = user.getRegisterGCM() != null && !user.getRegisterGCM().equals("");

			// A user without a Facebook id gets an email login.
			if (user.getFbID() == null) {
				char[] email64 = ClsBase64Coder.encode(user.getEmail().getBytes());
				char[] senha64 = ClsBase64Coder.encode(user.getPassword().getBytes());
				
				if (validGCM) {
					String codeRSA = App.getAppStatus().getCrypto().getEncryptRSA(
							String.valueOf(email64) + "\\" + String.valueOf(senha64) + "\\" + String.valueOf(gcm64));
					sendLogin = String.valueOf(ClsBase64Coder.encode("LGNA".getBytes())) + "\\"
							+ App.getAppStatus().getCrypto().getTokenSalt() + "\\" + codeRSA;
				} else {
					String codeRSA = App.getAppStatus().getCrypto().getEncryptRSA(
							String.valueOf(email64) + "\\" + String.valueOf(senha64));
					sendLogin = String.valueOf(ClsBase64Coder.encode("LGN".getBytes())) + "\\"
							+ App.getAppStatus().getCrypto().getTokenSalt() + "\\" + codeRSA;
				}
			} else {
				char[] email64 = ClsBase64Coder.encode(user.getEmail().getBytes());
				char[] facebookID64 = ClsBase64Coder.encode(user.getFbID().getBytes());
				
				if (validGCM) {
					String codeRSA = App.getAppStatus().getCrypto().getEncryptRSA(
							String.valueOf(email64) + "\\" + String.valueOf(facebookID64) + "\\" + String.valueOf(gcm64));
					sendLogin = String.valueOf(ClsBase64Coder.encode("FBKA".getBytes())) + "\\"
							+ App.getAppStatus().getCrypto().getTokenSalt() + "\\" + codeRSA;
				} else {
					String codeRSA = App.getAppStatus().getCrypto().getEncryptRSA(
							String.valueOf(email64) + "\\" + String.valueOf(facebookID64));
					sendLogin = String.valueOf(ClsBase64Coder.encode("FBK".getBytes())) + "\\"
							+ App.getAppStatus().getCrypto().getTokenSalt() + "\\" + codeRSA;
				}
			}

			// sToken sends the salt in plain form alongside the strLogin that embeds it.
			jsonParams.put("strLogin", sendLogin);
			jsonParams.put("sToken", App.getAppStatus().getCrypto().getTokenSalt());
			// sCodCoopSS is added only when the client code is non-empty; sVersao always carries
			// the app version.
			if (!App.getAppStatus().getCli().getCodTelleTec().equals("")){
				jsonParams.put("sCodCoopSS", App.getAppStatus().getCli().getCodTelleTec());
			}			
			jsonParams.put("sVersao", App.getAppStatus().getCli().getVersionApp());
			// The reply arrives in onLoginWithNameHttp along with typeConnection and user.
			userApi.loginWithName(jsonParams, numberCalls, typeAction, typeConnection, user);
		} catch (Exception e) {
			// Login status goes back to NONE and the dialog closes at once, so a later attempt can
			// start from scratch.
			App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);
			setGoneBoxDialog();
			onLoginWithName(TypeRespLogin.FAILURE, typeAction, null, null);
		}
	}
	
	/**
	 * Sends only the token salt, and callback is passed through to the client. A JSONException is
	 * dropped and nothing is sent.
	 */
	private void logoutPost(final int numberCalls, 
			TypeAction typeAction, boolean callback) {
		try {			
			Log.i(TAG, "logoutPost: " + numberCalls +
				"|" + App.getAppStatus().getStatusAuthorizationSession());
			JSONObject jsonParams = new JSONObject();			
			jsonParams.put("sToken", App.getAppStatus().getCrypto().getTokenSalt());
			userApi.logoutSessionPost(jsonParams, callback, numberCalls, typeAction);
		} catch (JSONException e) {
			
		}
	}
	
	/**
	 * Copies the ClsUser fields into the JSON body under the server's key names, plus sToken. The
	 * reply lands in onOtherHttp as CREATE_ACCOUNT with user as the value for retries.
	 * JSONObject.put with a null value removes the key, so unset fields are left out.
	 */
	private void newUserPost(int numberCalls, TypeAction typeAction, ClsUser user) {
		try {
			Log.i(TAG, "newUserPost: " + numberCalls +
					"|" + ((user != null) ? user.toString() : null));
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("Name", user.getName());
			jsonParams.put("Email", user.getEmail());
			jsonParams.put("Cellphone", user.getCellphone());
			jsonParams.put("Password", user.getPassword());			
			jsonParams.put("FacebookID", user.getFbID());
			jsonParams.put("Login", user.getLogin());
			jsonParams.put("Address", user.getAddress());
			jsonParams.put("AddressNumber", user.getAddressNumber());
			jsonParams.put("Province", user.getProvince());
			jsonParams.put("City", user.getCity());
			jsonParams.put("State", user.getState());
			jsonParams.put("ZipCode", user.getZipCode());
			jsonParams.put("Phone1", user.getPhone1());
			jsonParams.put("Phone2", user.getPhone2());
			jsonParams.put("DataBirth", user.getDataBirth());
			jsonParams.put("CPF", user.getCpf());
			jsonParams.put("RG", user.getRg());
			jsonParams.put("CNH", user.getCnh());
			jsonParams.put("MaritalStatus", user.getMaritalStatus());
			jsonParams.put("Gender", user.getGender());
			jsonParams.put("CompanyID", user.getCompanyID());			
			jsonParams.put("sToken", App.getAppStatus().getCrypto().getTokenSalt());
			userApi.newUserPost(numberCalls, typeAction, user, jsonParams);
		} catch (JSONException e) {
			
		}
	}
	
	/**
	 * The name is always sent. The cellphone is sent only when it differs from the App status
	 * user's cellphone, so App status must hold a user, or the comparison throws and the public
	 * overload catches and logs it.
	 */
	private void setUserUpdate(int numberCalls, TypeAction typeAction, ClsUser user) {
		try {
			Log.i(TAG, "setUserUpdate: " + numberCalls +
					"|" + ((user != null) ? user.toString() : null));
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sName", user.getName());
			if (!App.getAppStatus().getUser().getCellphone().equals(user.getCellphone())) {
				jsonParams.put("sCellphone", user.getCellphone());
			}
			jsonParams.put("sToken", App.getAppStatus().getCrypto().getTokenSalt());
			userApi.setUserUpdate(numberCalls, typeAction, user, jsonParams);
		} catch (JSONException e) {
			
		}
	}
	
	/**
	 * The {code, email} array is sent along so the VALIDATE_ACCOUNT retry can rebuild this call;
	 * this body has no sToken.
	 */
	private void accountValidatePost(int numberCalls, TypeAction typeAction, 
			String code, String email) {
		try {
			Log.i(TAG, "accountValidatePost: " + numberCalls +
					"|" + code +
					"|" + email);
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sCode", code);
			jsonParams.put("sEmail", email);		
			String[] value = {code, email};
			userApi.accountValidatePost(numberCalls, typeAction, value, jsonParams);
		} catch (JSONException e) {

		}
	}
	
	/**
	 * Sends the validation code with sToken; the reply comes back as VALIDATE_UPDATE_USER with the
	 * code as value.
	 */
	private void setValidateUserUpdate(int numberCalls, TypeAction typeAction, String code) {
		try {
			Log.i(TAG, "accountValidatePost: " + numberCalls +
					"|" + code);
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sCode", code);
			jsonParams.put("sToken", App.getAppStatus().getCrypto().getTokenSalt());
			userApi.setValidateUserUpdate(numberCalls, typeAction, code, jsonParams);
		} catch (JSONException e) {
			
		}
	}
	
	/**
	 * Sends only the email, without sToken; the reply comes back as SMSFORWARDING with the email
	 * as value.
	 */
	private void getNewAccessCode(int numberCalls, TypeAction typeAction, String email) {
		try {
			Log.i(TAG, "getNewAccessCode: " + numberCalls +
					"|" + email);
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sEmail", email);
			userApi.getNewAccessCode(numberCalls, typeAction, email, jsonParams);
		} catch (JSONException e) {
			
		}
	}
	
	/**
	 * Sends only the email, without sToken; the reply comes back as FORGOT_PASSWORD with the email
	 * as value.
	 */
	private void recoveryUserPasswordPost(int numberCalls, TypeAction typeAction, String email){
		try {
			Log.i(TAG, "recoveryUserPasswordPost: " + numberCalls +
					"|" + email);			
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sEmail", email);
			userApi.recoveryUserPasswordPost(numberCalls, typeAction, email, jsonParams);
		} catch (JSONException e) {
			
		}		
	}
	
	/**
	 * Uploads the GCM id with the token salt, and sSO is always 0. No dialog is involved; the
	 * TOKEN_DEVICE reply stores the id on code 1.
	 */
	private void setUpdateDeviceToken(int numberCalls, TypeAction typeAction, String tokenDevice) {
		try {
			Log.i(TAG, "setUpdateDeviceToken: " + numberCalls +
					"|" + tokenDevice);
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sToken", App.getAppStatus().getCrypto().getTokenSalt());
			jsonParams.put("sDeviceToken", tokenDevice);
			jsonParams.put("sSO", 0);
			userApi.setUpdateDeviceToken(numberCalls, typeAction, jsonParams);
		} catch (JSONException e) {
			
		}
	}
	
	/**
	 * Public start of the session-and-login chain. It records typeAction as typeActionMaster and
	 * then checks the two App status values in this order. Session NONE starts authentication. A
	 * session being authorised or waiting, or login STANDBY, only shows the authenticating dialog.
	 * A login in progress only shows the logging-in dialog. Session AUTHORIZED with login
	 * AUTHORIZED or NONE reports SUCESS at once. Any other combination does nothing.
	 */
	public void authenticationAut(int numberCalls, final TypeAction typeAction, 
			final ClsUser user,
			CallbackManager callbackManager, boolean viewBoxDialog){		
		this.typeActionMaster = typeAction;
		if (App.getAppStatus().getStatusAuthorizationSession() == typeStatusAuthorization.NONE) {
			authentication(numberCalls, typeAction, user, callbackManager, viewBoxDialog);
		} else if (App.getAppStatus().getStatusAuthorizationSession() == 
				typeStatusAuthorization.AUTHORIZING
				|| App.getAppStatus().getStatusAuthorizationSession() == 
				typeStatusAuthorization.WAITING_SLEEP
				|| App.getAppStatus().getStatusAuthorizationLogin() == 
				typeStatusAuthorization.STANDBY) {
			// No new request here: the pending one continues and its reply drives the dialog.
			if (viewBoxDialog) {
				toggleBoxDialog(R.drawable.ic_info, true, false);
				boxDialog.setText(act.getString(R.string.lbl_authenticating));
			}
		} else if(App.getAppStatus().getStatusAuthorizationLogin() == 
				typeStatusAuthorization.AUTHORIZING
				|| App.getAppStatus().getStatusAuthorizationLogin() == 
				typeStatusAuthorization.WAITING_SLEEP) {
			if (viewBoxDialog) {
				toggleBoxDialog(R.drawable.ic_info, true, false);
				boxDialog.setText(act.getString(R.string.lbl_logging_in));
			}
		} else if (App.getAppStatus().getStatusAuthorizationSession() == 
					typeStatusAuthorization.AUTHORIZED &&
					App.getAppStatus().getStatusAuthorizationLogin() == 
					typeStatusAuthorization.AUTHORIZED) {
			onLoginWithName(TypeRespLogin.SUCESS, typeAction, null, null);
		} else if (App.getAppStatus().getStatusAuthorizationSession() == 
				typeStatusAuthorization.AUTHORIZED &&
				App.getAppStatus().getStatusAuthorizationLogin() == 
				typeStatusAuthorization.NONE ) {
			onLoginWithName(TypeRespLogin.SUCESS, typeAction, null, null);
		}
	}
	
	/**
	 * If the session is not authorised, the first call (numberCalls 0) clears cancelCommand, sets
	 * the authenticating text and marks login STANDBY. A token is then requested on retries, or on
	 * a first call only when the session status is NONE. With the session already authorised it
	 * goes straight to login: email for a stored user without a Facebook id, Facebook only on
	 * retries or while login is NONE, and SUCESS when no user is stored.
	 */
	private void authentication(int numberCalls, final TypeAction typeAction, 
			final ClsUser user,
			CallbackManager callbackManager, boolean viewBoxDialog){
		if (App.getAppStatus().getStatusAuthorizationSession() != 
					typeStatusAuthorization.AUTHORIZED) {
			if (viewBoxDialog) {
				toggleBoxDialog(R.drawable.ic_info, true, false);
			}			
			if (numberCalls == 0) {
				cancelCommand = false;
				// setText runs even when viewBoxDialog is false, so it can update a dialog that is
				// hidden.
				boxDialog.setText(act.getString(R.string.lbl_authenticating));
				// STANDBY makes authenticationAut wait instead of starting a second chain, and it
				// still lets loginWithName send once the session arrives.
				App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.STANDBY);
			}			
			if (numberCalls > 0 || App.getAppStatus().getStatusAuthorizationSession() == 
					typeStatusAuthorization.NONE){
				getToken(numberCalls, typeAction, user, callbackManager);				
			}			
		} else {
			if (App.getAppStatus().getUser() != null) {
				if (App.getAppStatus().getUser().getFbID() == null) {
					loginWithName(numberCalls, typeAction, user, viewBoxDialog, TypeConnectionLogin.EMAIL);					
				} else {
					if (numberCalls > 0 || App.getAppStatus().getStatusAuthorizationLogin() == 
							typeStatusAuthorization.NONE) {
						loginFacebook(callbackManager, typeAction);
					}
				}
			} else {
				onLoginWithName(TypeRespLogin.SUCESS, typeAction, null, null);
			}
		}
	}
	
	/**
	 * Skips the token request. A user without a Facebook id goes to the email login. A user with
	 * one, or no user at all, goes to the Facebook login, with the entering-Facebook text when
	 * viewBoxDialog is true.
	 */
	public void loginServer(int numberCalls, final TypeAction typeAction, 
			final ClsUser user,
			CallbackManager callbackManager, boolean viewBoxDialog) {
		if (user != null) {
			if (user.getFbID() == null) {
				loginWithName(numberCalls, typeAction, user, viewBoxDialog, TypeConnectionLogin.EMAIL);
			} else {
				if (viewBoxDialog) {
					toggleBoxDialog(R.drawable.ic_info, true, false);
					boxDialog.setText(act.getString(R.string.lbl_entering_Facebook));
				}				
				loginFacebook(callbackManager, typeAction);
			}
		} else {
			if (viewBoxDialog) {
				toggleBoxDialog(R.drawable.ic_info, true, false);
				boxDialog.setText(act.getString(R.string.lbl_entering_Facebook));
			}
			loginFacebook(callbackManager, typeAction);
		}
	}
	
	/**
	 * Gatekeeper for the name login. When the login is already AUTHORIZED, it reports SUCESS
	 * without a request. Otherwise the first call clears cancelCommand and sets the logging-in
	 * text. The payload is sent on retries or when login is NONE or STANDBY, so during AUTHORIZING
	 * or WAITING_SLEEP a first call sends nothing and the pending attempt finishes. Exceptions are
	 * logged, not reported.
	 */
	private void loginWithName(int numberCalls, TypeAction typeAction,
			ClsUser user, boolean viewBoxDialog, TypeConnectionLogin typeConnection) {
		try {
			if (App.getAppStatus().getStatusAuthorizationLogin() != 
					typeStatusAuthorization.AUTHORIZED){
				if (viewBoxDialog) {
					toggleBoxDialog(R.drawable.ic_info, true, false);
				}				
				if (numberCalls == 0) {
					cancelCommand = false;
					boxDialog.setText(act.getString(R.string.lbl_logging_in));
				}				
				if (numberCalls > 0 || App.getAppStatus().getStatusAuthorizationLogin() == 
						typeStatusAuthorization.NONE || App.getAppStatus().getStatusAuthorizationLogin() == 
						typeStatusAuthorization.STANDBY) {
					loginWithName(numberCalls, typeAction, typeConnection, user);
				}
			} else {
				onLoginWithName(TypeRespLogin.SUCESS, typeAction, null, null);
			}
		}catch (Exception e) {
			Log.e(TAG, "loginWithName: " + numberCalls +
					"|" + typeAction +
					"|" + viewBoxDialog + 
					"Message: " + e.getMessage());
		}
	}
	
	/**
	 * Entry point for logout. It can toggle the dialog, clears cancelCommand and sets the sending
	 * text on the first call, then sends the request. The reply goes to onLogoutSessionPostHttp,
	 * which retries until OK or cancel.
	 */
	public void logoutPost(int numberCalls, TypeAction typeAction, 
			boolean callback, boolean viewBoxDialog) {
		try {
			if (viewBoxDialog) {
				toggleBoxDialog(R.drawable.ic_info, true, false);
			}			
			if (numberCalls == 0) {
				cancelCommand = false;
				boxDialog.setText(act.getString(R.string.lbl_sending));
			}
			logoutPost(numberCalls, typeAction, callback);
		} catch (Exception e) {
			Log.e(TAG, "logoutPost: " + numberCalls +
					"|" + typeAction +
					"|" + callback + 
					"|" + viewBoxDialog + 
					"Message: " + e.getMessage());
		}
	}
	
	/**
	 * Same entry pattern as logoutPost; the reply is handled as FORGOT_PASSWORD and retried on any
	 * message that is not OK.
	 */
	public void recoveryUserPasswordPost(int numberCalls, TypeAction typeAction, 
			String email, boolean viewBoxDialog) {
		try {
			if (viewBoxDialog) {
				toggleBoxDialog(R.drawable.ic_info, true, false);
			}
			if (numberCalls == 0) {
				cancelCommand = false;
				boxDialog.setText(act.getString(R.string.lbl_sending));
			}
			recoveryUserPasswordPost(numberCalls, typeAction, email);
		} catch (Exception e) {
			Log.e(TAG, "recoveryUserPasswordPost: " + numberCalls +
					"|" + typeAction +
					"|" + email + 
					"|" + viewBoxDialog + 
					"Message: " + e.getMessage());
		}
	}
	
	/**
	 * Same entry pattern; the reply is handled as VALIDATE_ACCOUNT, and retries come back through
	 * here with viewBoxDialog false.
	 */
	public void accountValidatePost(int numberCalls, TypeAction typeAction,
			String code, String email, boolean viewBoxDialog) {
		try {
			if (viewBoxDialog) {
				toggleBoxDialog(R.drawable.ic_info, true, false);
			}
			if (numberCalls == 0) {
				cancelCommand = false;
				boxDialog.setText(act.getString(R.string.lbl_sending));
			}
			accountValidatePost(numberCalls, typeAction, code, email);
		} catch (Exception e) {
			Log.e(TAG, "accountValidatePost: " + numberCalls +
					"|" + typeAction +
					"|" + code +
					"|" + email + 
					"|" + viewBoxDialog + 
					"Message: " + e.getMessage());
		}
	}
	
	/**
	 * Same entry pattern; the reply is handled as VALIDATE_UPDATE_USER.
	 */
	public void setValidateUserUpdate(int numberCalls, TypeAction typeAction,
			String code, boolean viewBoxDialog) {
		try {
			if (viewBoxDialog) {
				toggleBoxDialog(R.drawable.ic_info, true, false);
			}
			if (numberCalls == 0) {
				cancelCommand = false;
				boxDialog.setText(act.getString(R.string.lbl_sending));
			}
			setValidateUserUpdate(numberCalls, typeAction, code);
		} catch (Exception e) {
			Log.e(TAG, "setValidateUserUpdate: " + numberCalls +
					"|" + typeAction +
					"|" + code + 
					"|" + viewBoxDialog + 
					"Message: " + e.getMessage());
		}
	}
	
	/**
	 * Same entry pattern; the reply is handled as SMSFORWARDING.
	 */
	public void getNewAccessCode(int numberCalls, TypeAction typeAction,
			String email, boolean viewBoxDialog) {
		try {
			if (viewBoxDialog) {
				toggleBoxDialog(R.drawable.ic_info, true, false);
			}
			if (numberCalls == 0) {
				cancelCommand = false;
				boxDialog.setText(act.getString(R.string.lbl_sending));
			}
			getNewAccessCode(numberCalls, typeAction, email);
		} catch (Exception e) {
			Log.e(TAG, "getNewAccessCode: " + numberCalls +
					"|" + typeAction +
					"|" + email + 
					"|" + viewBoxDialog + 
					"Message: " + e.getMessage());
		}
	}
	
	/**
	 * Same entry pattern; the reply is handled as CREATE_ACCOUNT, and retries send the same
	 * ClsUser again.
	 */
	public void newUserPost(int numberCalls, TypeAction typeAction, ClsUser user,
			boolean viewBoxDialog) {
		try {
			if (viewBoxDialog) {
				toggleBoxDialog(R.drawable.ic_info, true, false);
			}
			if (numberCalls == 0) {
				cancelCommand = false;
				boxDialog.setText(act.getString(R.string.lbl_sending));
			}
			newUserPost(numberCalls, typeAction, user);
		} catch (Exception e) {
			Log.e(TAG, "newUserPost: " + numberCalls +
					"|" + typeAction +
					"|" + user.getEmail() + 
					"|" + viewBoxDialog + 
					"Message: " + e.getMessage());
		}
	}
	
	/**
	 * Called when the Facebook login is cancelled. Only a visible dialog is updated, and
	 * CANCELED_FACEBOOK makes onDismiss end without notifying listeners.
	 */
	public void facebookErroLogin(TypeAction typeAction) {
		if (boxDialog.isShowing()) {
			boxDialog.setShow();
			boxDialog.dismissTimeCustom(act.getString(R.string.lbl_login_facebook_canceled), 3000, null, 
					TypeRespLogin.CANCELED_FACEBOOK, typeAction , null);
		}
	}
	
	/**
	 * Same entry pattern; the reply is handled as UPDATE_USER, which on success also updates the
	 * local name and cellphone.
	 */
	public void setUserUpdate(int numberCalls, TypeAction typeAction, ClsUser user,
			boolean viewBoxDialog) {
		try {
			if (viewBoxDialog) {
				toggleBoxDialog(R.drawable.ic_info, true, false);
			}
			if (numberCalls == 0) {
				cancelCommand = false;
				boxDialog.setText(act.getString(R.string.lbl_sending));
			}
			setUserUpdate(numberCalls, typeAction, user);
		} catch (Exception e) {
			Log.e(TAG, "setUserUpdate: " + numberCalls +
					"|" + typeAction +
					"|" + user.getEmail() + 
					"|" + viewBoxDialog + 
					"Message: " + e.getMessage());
		}
	}
	
	/**
	 * Local logout through CtrDisconnect; this class calls it after a server logout or a password
	 * recovery succeeds.
	 */
	public void logoutDevice() {
		CtrDisconnect dis = new CtrDisconnect(act);
		dis.logoutDevice();
	}
	
	/**
	 * The downloaded image arrives in onAvatar, which stores it.
	 */
	public void updateAvatar(String facebookID) {
		this.fb.downloadAvatar(facebookID);
	}	
	
	/**
	 * Registers with GCM off the UI thread and returns "-1" when registration throws.
	 * onPostExecute sends the id to the server only when registration worked and the id differs
	 * from the stored registration.
	 */
	private void setRegisterGCM() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// "-1" stays the result when registration throws IOException, and onPostExecute
				// treats it as no id.
				String id = "-1";
				try {
					// The GCM instance is created once and kept in the field for later
					// registrations.
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(AppSingleton.getContext());
					}
					// register blocks while it contacts GCM, which is why it runs in
					// doInBackground.
					id = gcm.register(ctx.getString(R.string.project_id));
				} catch (IOException ex) {
				}
				return id;
			}
			
			@Override
			protected void onPostExecute(String id) {
				if (!id.equals("-1")
						&& !id.equals(App.getAppStatus().getUser().getRegisterGCM())) {
					// numberCalls 0 with TOKEN_DEVICE routes the reply to the token branch of
					// onOtherHttp.
					setUpdateDeviceToken(0, TypeAction.TOKEN_DEVICE, id);
				}				
			}
		}.execute(null, null, null);
	}
	
	/**
	 * Forwards to each registered listener; with the addListener rule, that is at most one.
	 */
	private void onAuthentication(boolean value){
		for (IneUser ine : userListeners) {
			ine.onAuthentication(value);
		}		
	}
	
	private void onLoginWithName(TypeRespLogin type, TypeAction typeAction, 
			String pendency, String message){
		for (IneUser ine : userListeners) {
			ine.onLoginWithName(type, typeAction, pendency, message);
		}
	}
	
	private void onLogoutSessionPost(TypeRespLogout typeResp) {
		for (IneUser ine : userListeners) {
			ine.onLogoutSessionPost(typeResp);
		}		
	}
	
	private void onOther(TypeRespOther typeResp, Object value) {
		for (IneUser ine : userListeners) {
			ine.onOther(typeResp, value);
		}
	}
	
	/**
	 * Keeps only the first listener: later calls are ignored while one is registered.
	 */
	public void addListener(IneUser listener) {
		if (userListeners.size() == 0) {
			userListeners.add(listener);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The dialog is hidden before parceling because it is not written to the Parcel; only
		// mData is.
		if (boxDialog != null && boxDialog.isShowing()) {
			boxDialog.hide();
		}		
		out.writeInt(mData);
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for a non-numeric flag. 1 and 2 are passed on
	 * as NEW_VERSION_APP with that number, and any other value is ignored.
	 */
	private void analizeNewVersion(String value) {		
		switch (Integer.parseInt(value)) {
		case 1:			
			onOther(TypeRespOther.NEW_VERSION_APP, 1);
			break;
		case 2:
			onOther(TypeRespOther.NEW_VERSION_APP, 2);
			break;
		}
	}
	
	/** Each bit of the hexadecimal flag string enables a payment method or client option. **/
	private void analizeHexadecimal(String value){
		int i, num;
		
		// The client starts anew, so the payment methods and options are the account's own flags.
		App.getAppStatus().resetCli();
		// Example: if hexToBin yields "1001", index 0 adds VOUCHER with id 8, index 3 adds
		// DINHEIRO with id 0, and nothing else is set.
		String parameters = ClsUtil.hexToBin(value);		
		// Bit positions are read left to right from the binary string, and positions past 17 are
		// ignored.
		for (i = 0; i < parameters.length(); i++) {
			switch (i) {
			case 0:  								/** Voucher **/						
				// Each case reads one character; only 1 turns its option on, and 0 leaves the
				// default from resetCli.
				num = Integer.parseInt(String.valueOf(parameters.charAt(i)));
				if (num == 1) {
					// The first argument of addFormaPGTO is a fixed id per method, unrelated to
					// the bit position: bit 0 gives id 8, and bit 1 gives id 3.
					App.getAppStatus().getCli().addFormaPGTO(8, TypeFormaPgto.VOUCHER);
				}				
				break;
			case 1:									/** Visa **/
				num = Integer.parseInt(String.valueOf(parameters.charAt(i)));
				if (num == 1) {
					App.getAppStatus().getCli().addFormaPGTO(3, TypeFormaPgto.VISA);
				}				
				break;
			case 2:									/** Master **/
				num = Integer.parseInt(String.valueOf(parameters.charAt(i)));
				if (num == 1) {
					App.getAppStatus().getCli().addFormaPGTO(2, TypeFormaPgto.MASTER);
				}				
				break;
			case 3:									/** Dinheiro **/
				num = Integer.parseInt(String.valueOf(parameters.charAt(i)));
				if (num == 1) {
					App.getAppStatus().getCli().addFormaPGTO(0, TypeFormaPgto.DINHEIRO);
				}				
				break;
			// Bits 4, 5, 7, 10, 12 and 17 set client options instead of adding a payment method.
			case 4:									/** Proibido dígitar o número**/
				num = Integer.parseInt(String.valueOf(parameters.charAt(i)));
				if (num == 1) {
					App.getAppStatus().getCli().setNumeroNull(true);
				}				
				break;
			case 5:									/** ver táxi surperior**/
				num = Integer.parseInt(String.valueOf(parameters.charAt(i)));
				if (num == 1) {
					App.getAppStatus().getCli().setViewTaxi(true);
				}				
				break;
			case 6:									/** eTicket **/
				num = Integer.parseInt(String.valueOf(parameters.charAt(i)));
				if (num == 1) {
					App.getAppStatus().getCli().addFormaPGTO(7, TypeFormaPgto.ETICKET);
				}				
				break;
			case 7:
				num = Integer.parseInt(String.valueOf(parameters.charAt(i)));
				if (num == 1) {
					App.getAppStatus().getCli().setObrigarDestino(true);
				}				
				break;
			case 8:									/** Amex **/
				num = Integer.parseInt(String.valueOf(parameters.charAt(i)));
				if (num == 1) {
					App.getAppStatus().getCli().addFormaPGTO(1, TypeFormaPgto.AMEX);
				}				
				break;
			case 9:									/** Cooparcard **/
				num = Integer.parseInt(String.valueOf(parameters.charAt(i)));
				if (num == 1) {
					App.getAppStatus().getCli().addFormaPGTO(6, TypeFormaPgto.COOPACARD);
				}				
				break;
			case 10:
				num = Integer.parseInt(String.valueOf(parameters.charAt(i)));
				if (num == 1) {
					App.getAppStatus().getCli().setObrigarFormaPGTO(true);
				}				
				break;
			case 11:									/** WAPPA **/
				num = Integer.parseInt(String.valueOf(parameters.charAt(i)));
				if (num == 1) {
					App.getAppStatus().getCli().addFormaPGTO(9, TypeFormaPgto.WAPPA);
				}				
				break;
			case 12:
				num = Integer.parseInt(String.valueOf(parameters.charAt(i)));
				if (num == 1) {					
					App.getAppStatus().getCli().setNaoProgramar(true);
				}
				break;
			case 13:									/** eVoucher **/
				num = Integer.parseInt(String.valueOf(parameters.charAt(i)));
				if (num == 1) {
					App.getAppStatus().getCli().addFormaPGTO(10, TypeFormaPgto.EVOUCHER);
				}
				break;
			case 14:									/** Voucher avulso **/
				num = Integer.parseInt(String.valueOf(parameters.charAt(i)));
				if (num == 1) {
					App.getAppStatus().getCli().addFormaPGTO(11, TypeFormaPgto.VOUCHER_AVULSO);
				}
				break;
			case 15:									/** Cheque **/
				num = Integer.parseInt(String.valueOf(parameters.charAt(i)));
				if (num == 1) {
					App.getAppStatus().getCli().addFormaPGTO(5, TypeFormaPgto.CHEQUE);
				}				
				break;
			case 16:									/** Cartão débito **/
				num = Integer.parseInt(String.valueOf(parameters.charAt(i)));
				if (num == 1) {
					App.getAppStatus().getCli().addFormaPGTO(4, TypeFormaPgto.CARTAO_DEBITO);
				}
				break;
			case 17:									/** Link GeocodeMap **/
				num = Integer.parseInt(String.valueOf(parameters.charAt(i)));
				if (num == 1) {
					App.getAppStatus().getCli().setGeocodeMapLink(true);
				}
				break;
			}			
		}
	}
}
