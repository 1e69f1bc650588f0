package br.com.telletec.taxion.ui;

import java.util.ArrayList;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.IneDialog;

/**
 * Message box of the app: icon, text, progress bar and two buttons. It tracks its own visibility,
 * because the stock Dialog keeps isShowing() true after hide(). Each show() starts from a clean
 * state (no text, buttons gone, screen id 0). Buttons never dismiss: the listeners do it.
 */
public class ActDialog extends Dialog {

	private Context ctx;
	private ImageView ivDialogIco;
	private TextView txtDialogText;
	private ProgressBar pbDialogProgress;
	private Button btnDialog1, btnDialog2;

	private ArrayList<IneDialog> dialogListeners = new ArrayList<IneDialog>();
	// Timed dismisses run on the main looper
	private Handler handler = new Handler(Looper.getMainLooper());

	private boolean showing = false;
	private boolean closing = false;

	private int ico;
	private boolean visibleProgress;
	private boolean ativeCancel;
	private CharSequence text = "";
	private int screenID;
	private int codeButton1, codeButton2;
	private String labelButton1, labelButton2;
	private Object payloadButton1, payloadButton2;

	public ActDialog(Activity act, Context ctx) {
		super(act);
		this.ctx = ctx;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutInflater.from(this.ctx).inflate(R.layout.lyt_dialog, null));

		ivDialogIco = (ImageView) findViewById(R.id.ivDialogIco);
		txtDialogText = (TextView) findViewById(R.id.txtDialogText);
		pbDialogProgress = (ProgressBar) findViewById(R.id.pbDialogProgress);
		btnDialog1 = (Button) findViewById(R.id.btnDialog1);
		btnDialog2 = (Button) findViewById(R.id.btnDialog2);

		btnDialog1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButton1(codeButton1, payloadButton1);
			}
		});
		btnDialog2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButton2(codeButton2, payloadButton2);
			}
		});
		// Only reached when ativeCancel allowed the back key or the touch outside
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ActDialog.this.onCancel(screenID);
			}
		});
	}

	/**
	 * Shows the dialog with an icon. Text, buttons and screen id start empty each time.
	 */
	public void show(int icoRes, boolean visibleProgress, boolean ativeCancel) {
		reset(icoRes, visibleProgress, ativeCancel, 0);
		showDialog();
	}

	/**
	 * Shows the dialog without icon or progress, for the given screen id.
	 */
	public void show(boolean ativeCancel, int screenID) {
		reset(0, false, ativeCancel, screenID);
		showDialog();
	}

	public void setText(CharSequence text) {
		this.text = text;
		txtDialogText.setText(text);
	}

	public void setPositiveButton1(int code, String label) {
		setPositiveButton1(code, label, null);
	}

	public void setPositiveButton1(int code, String label, Object payload) {
		codeButton1 = code;
		labelButton1 = label;
		payloadButton1 = payload;
		btnDialog1.setText(label);
		btnDialog1.setVisibility(View.VISIBLE);
	}

	public void setPositiveButton2(int code, String label) {
		setPositiveButton2(code, label, null);
	}

	public void setPositiveButton2(int code, String label, Object payload) {
		codeButton2 = code;
		labelButton2 = label;
		payloadButton2 = payload;
		btnDialog2.setText(label);
		btnDialog2.setVisibility(View.VISIBLE);
	}

	/**
	 * View visibility of button 1 (0 = VISIBLE).
	 */
	public int getVisibleButton1() {
		return btnDialog1.getVisibility();
	}

	public int getVisibleButton2() {
		return btnDialog2.getVisibility();
	}

	public int getScreenID() {
		return screenID;
	}

	/**
	 * Shows msg and dismisses after ms. onDismiss(screenID, result) follows, except for screen
	 * -1, the plain alerts.
	 */
	public void dismissTime(String msg, final int screenID, int ms, final Object result) {
		setText(msg);
		this.screenID = screenID;
		closing = true;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismiss();
				if (screenID != -1) {
					onDismiss(screenID, result);
				}
			}
		}, ms);
	}

	/**
	 * Shows msg and dismisses after ms. onDismiss(result, typeResp, typeAction, action) follows
	 * only when the dialog still counts as showing at that moment (a hide() in between drops it).
	 */
	public void dismissTimeCustom(CharSequence msg, int ms, final Object result,
			final Object typeResp, final Object typeAction, final String action) {
		setText(msg);
		closing = true;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				boolean deliver = showing;
				dismiss();
				if (deliver) {
					onDismiss(result, typeResp, typeAction, action);
				}
			}
		}, ms);
	}

	/**
	 * Makes a hidden dialog visible again, so that it counts as showing.
	 */
	public void setShow() {
		if (!showing) {
			super.show();
			showing = true;
		}
	}

	@Override
	public boolean isShowing() {
		return showing;
	}

	@Override
	public void hide() {
		super.hide();
		showing = false;
	}

	/**
	 * Closes the dialog and drops any pending timed dismiss. No listener is called.
	 */
	@Override
	public void dismiss() {
		handler.removeCallbacksAndMessages(null);
		closing = false;
		showing = false;
		super.dismiss();
	}

	/**
	 * Snapshot of the current state.
	 */
	public ClsDialog getDlg() {
		ClsDialog dlg = new ClsDialog();
		if (!showing) {
			dlg.setStatusDialog(ClsDialog.TypeStatusDialog.HIDDEN);
		} else if (closing) {
			dlg.setStatusDialog(ClsDialog.TypeStatusDialog.CLOSING);
		} else {
			dlg.setStatusDialog(ClsDialog.TypeStatusDialog.SHOWING);
		}
		dlg.setIco(ico);
		dlg.setVisibleProgress(visibleProgress);
		dlg.setAtiveCancel(ativeCancel);
		dlg.setText((text != null) ? text.toString() : null);
		dlg.setScreenID(screenID);
		dlg.setVisibleButton1(btnDialog1.getVisibility() == View.VISIBLE);
		dlg.setCodeButton1(codeButton1);
		dlg.setLabelButton1(labelButton1);
		dlg.setPayloadButton1(payloadButton1);
		dlg.setVisibleButton2(btnDialog2.getVisibility() == View.VISIBLE);
		dlg.setCodeButton2(codeButton2);
		dlg.setLabelButton2(labelButton2);
		dlg.setPayloadButton2(payloadButton2);
		return dlg;
	}

	/**
	 * Puts back the state of a snapshot (callers show the dialog first).
	 */
	public void setDlg(ClsDialog dlg) {
		reset(dlg.getIco(), dlg.isVisibleProgress(), dlg.isAtiveCancel(), dlg.getScreenID());
		setText(dlg.getText());
		if (dlg.isVisibleButton1()) {
			setPositiveButton1(dlg.getCodeButton1(), dlg.getLabelButton1(), dlg.getPayloadButton1());
		}
		if (dlg.isVisibleButton2()) {
			setPositiveButton2(dlg.getCodeButton2(), dlg.getLabelButton2(), dlg.getPayloadButton2());
		}
	}

	public void addListener(IneDialog listener) {
		dialogListeners.add(listener);
	}

	private void reset(int ico, boolean visibleProgress, boolean ativeCancel, int screenID) {
		handler.removeCallbacksAndMessages(null);
		closing = false;
		this.ico = ico;
		this.visibleProgress = visibleProgress;
		this.ativeCancel = ativeCancel;
		this.screenID = screenID;
		codeButton1 = 0;
		codeButton2 = 0;
		labelButton1 = null;
		labelButton2 = null;
		payloadButton1 = null;
		payloadButton2 = null;

		if (ico != 0) {
			ivDialogIco.setImageResource(ico);
			ivDialogIco.setVisibility(View.VISIBLE);
		} else {
			ivDialogIco.setVisibility(View.GONE);
		}
		pbDialogProgress.setVisibility(visibleProgress ? View.VISIBLE : View.GONE);
		setText("");
		btnDialog1.setVisibility(View.GONE);
		btnDialog2.setVisibility(View.GONE);
		setCancelable(ativeCancel);
		setCanceledOnTouchOutside(ativeCancel);
	}

	private void showDialog() {
		super.show();
		showing = true;
	}

	private void onDismiss(int screenID, Object result) {
		for (IneDialog ine : dialogListeners) {
			ine.onDismiss(screenID, result);
		}
	}

	private void onDismiss(Object result, Object typeResp, Object typeAction, String action) {
		for (IneDialog ine : dialogListeners) {
			ine.onDismiss(result, typeResp, typeAction, action);
		}
	}

	private void onButton1(int code, Object payload) {
		for (IneDialog ine : dialogListeners) {
			ine.onButton1(code, payload);
		}
	}

	private void onButton2(int code, Object payload) {
		for (IneDialog ine : dialogListeners) {
			ine.onButton2(code, payload);
		}
	}

	private void onCancel(int screenID) {
		for (IneDialog ine : dialogListeners) {
			ine.onCancel(screenID);
		}
	}

}
