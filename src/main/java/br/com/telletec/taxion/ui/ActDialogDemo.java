package br.com.telletec.taxion.ui;

import java.util.ArrayList;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.IneDialogDemo;

/**
 * Demo screen shown over an activity. The demo layout sits inside lyt_dialog_demo, above the
 * "don't show again" check. A tap on the demo closes it. dialogID names the demo to the listeners
 * (it is also the preference key the caller saves).
 */
public class ActDialogDemo extends Dialog {

	private Activity act;
	private int layoutRes;
	private String dialogID;
	private ArrayList<IneDialogDemo> demoListeners = new ArrayList<IneDialogDemo>();

	public ActDialogDemo(Activity act, int layoutRes, String dialogID) {
		super(act);
		this.act = act;
		this.layoutRes = layoutRes;
		this.dialogID = dialogID;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public void show() {
		LayoutInflater inflater = LayoutInflater.from(act);
		View view = inflater.inflate(R.layout.lyt_dialog_demo, null);
		ViewGroup lytDemo = (ViewGroup) view.findViewById(R.id.lytDemo);
		View demo = inflater.inflate(layoutRes, lytDemo, false);
		lytDemo.addView(demo);

		demo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickLayout(dialogID);
				dismiss();
			}
		});
		CheckBox chkDemo = (CheckBox) view.findViewById(R.id.chkDemo);
		chkDemo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onClickCheck(dialogID, isChecked);
			}
		});

		setContentView(view);
		super.show();
	}

	public void addListener(IneDialogDemo listener) {
		demoListeners.add(listener);
	}

	private void onClickLayout(String dialogID) {
		for (IneDialogDemo ine : demoListeners) {
			ine.onClickLayout(dialogID);
		}
	}

	private void onClickCheck(String dialogID, boolean value) {
		for (IneDialogDemo ine : demoListeners) {
			ine.onClickCheck(dialogID, value);
		}
	}

}
