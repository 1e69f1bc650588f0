/*
 * Lets the user search businesses by name and returns the chosen one to the calling activity. A
 * search text from the launching intent, or one typed and sent with the search button, goes to
 * CtrDispatch. Its onGetListBusinessName callback either shows an error text in the dialog or
 * fills the list through AdpSearchBusiness. Tapping a row finishes with RESULT_OK and that
 * business, and the back button finishes with RESULT_CANCELED. The dispatcher, dialog state, app
 * status and current results are saved in the instance state, so after a rotation the list comes
 * back without a new query.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.adapter.AdpSearchBusiness;
import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsBusiness;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneDispatch;
import br.com.telletec.taxion.util.ClsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActSearchBusiness extends Activity {
	
	// Layout ID
	private ImageButton btnBack, btnSearch;
	private EditText txtSearch;
	private ListView lst;

	private ActDialog loadingDialog;
	private CtrDispatch ctrDisp;
	private AdpSearchBusiness adpSearchBusiness;
	private ArrayList<ClsBusiness> lstBusiness;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		setContentView(R.layout.lyt_act_search_business);
		
		// Order matters: restoreActivity creates loadingDialog and ctrDisp, and restoreDialog may
		// replace the dialog. dialogListeners and dispListeners must run after it so they attach
		// to the objects actually in use.
		initializeObjects();
		loadListeners();
		restoreActivity(savedInstanceState);
        dialogListeners();
        dispListeners();
	}
	
	private void initializeObjects(){
		// Layout ID
		try{
			btnBack = (ImageButton) findViewById(R.id.imgBack);
			btnSearch = (ImageButton) findViewById(R.id.imgSearch);
			txtSearch = (EditText) findViewById(R.id.txtSearch);
			lst = (ListView) findViewById(R.id.lvBusiness);
		}catch(Exception ex){
			
		}

	}

	private void loadListeners() {
		try{
			// Button Back
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeActivity(1);
				}
			});
			btnSearch.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					ClsUtil.hideKeyboard(v.getContext(), txtSearch);
					getListBusinessNameControl(txtSearch.getText().toString());					
				}
			});		
			
			lst.setTextFilterEnabled(true);	
			lst.setCacheColorHint(Color.TRANSPARENT);
			lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// Get the Item from ListView
					callBusinessCallback((ClsBusiness)adpSearchBusiness.getItem(position));
				}
			});
		}catch(Exception ex){
			
		}
	}	
	
	/**
	 * Runs only on a fresh start. The intent must carry a "search" string extra: a non-empty value
	 * is put in the field and searched at once, and an empty one just brings up the keyboard.
	 */
	private void loadData(){
		Intent it = getIntent();
		String search = it.getExtras().getString("search");
		if (!search.equals(""))
		{
			txtSearch.setText(search);
			getListBusinessNameControl(txtSearch.getText().toString());
		}else
		{
			visibleKeyboard();			
		}		
	}
	
	/**
	 * Shows the keyboard once, 500 ms later. The task cancels its own Timer so it never repeats,
	 * and it runs on the Timer's thread.
	 */
	private void visibleKeyboard(){
		final Timer tm = new Timer();
        tm.schedule(new TimerTask() { @Override public void run()
        { 
        	tm.cancel();
        	ClsUtil.showKeyboard(ActSearchBusiness.this, txtSearch);
		        	
        }},500);
	}
	
	private void dialogListeners()
	{
        loadingDialog.addListener(new IneDialog() {			
			@Override
			public void onDismiss(int screenID, Object value) {
			
			}			

			@Override
			public void onButton1(int code, Object value) {}

			@Override
			public void onButton2(int screenID, Object value) {
				switch (screenID) 
				{
				// Screen 1 is the only dialog id handled here; its second button just closes the
				// dialog.
				case 1:
					loadingDialog.dismiss();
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
	private void dispListeners()
	{
		ctrDisp.addListener(new IneDispatch() {
			
			@Override
			public void onSetDispatchTripulado(TypeRespInfoDispatch typeResp) {
				
			}
			
			@Override
			public void onSetDispatchStatusRenew(TypeRespInfoDispatch typeResp) {
				
			}
			
			@Override
			public void onSetCancelDispatch(TypeRespInfoDispatch typeResp) {
				
			}
			
			@Override
			public void onSetRemoveDispatch(TypeRespInfoDispatch typeResp) {
				
			}
			
			@Override
			public void onGetVtrsPerimeter(TypeRespInfoDispatch typeResp,
					List<ClsMarkerTaxi> makers) {
				
			}
			
			@Override
			public void onGetTaxiPost(String OSReturn) {
				
			}
			
			@Override
			public void onGetLastOS(TypeRespInfoDispatch typeResp,
					String os, String msg) {
				
			}
			
			@Override
			public void onGetLastCorrida(TypeRespInfoDispatch typeResp) {
				
				
			}
			
			@Override
			public void onGetInfoLastDispatch(TypeRespInfoDispatch typeResp) {
				
			}
			
			@Override
			public void onGetInfoDispatch(TypeRespInfoDispatch typeResp,
					String OS) {
				
			}
			
			@Override
			public void onGetBusinessName(TypeRespInfoDispatch typeResp, String value) {
	
				
			}
			
			@Override
			public void onGetListBusinessName(TypeRespInfoDispatch typeResp, Object obj) {
				
				// The result arrives as Object: a String is a failure text, and anything else is
				// taken to be the business list.
				if (obj instanceof String)
				{
					loadingDialog.show(R.drawable.ic_info, false, false);
					// A String result is an error message shown briefly
					loadingDialog.dismissTime((String)obj, -1, 3000, null);
				}else
					loadDataSearchBusiness((ArrayList<ClsBusiness>)obj);
				
			}	
		});
	}
	
	/**
	 * Posts the query to the UI thread for CtrDispatch to run. The answer is delivered through the
	 * onGetListBusinessName handler registered in dispListeners.
	 */
	private void getListBusinessNameControl(String filter){
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				ctrDisp.getListBusinessName(0, filter, true);
			}
		});

	}
	/**
	 * With no saved state, a new dispatcher is created and the intent's search runs. Otherwise
	 * each object is read back under the same keys that onSaveInstanceState writes.
	 */
	private void restoreActivity(Bundle savedInstanceState){
		loadingDialog = new ActDialog(this, this);		
        if (savedInstanceState == null) {
            ctrDisp = new CtrDispatch(this);
            loadData();
        } else {        
            App.setAppStatus((ClsAppStatus)savedInstanceState.getSerializable("appStatus"));
            restoreDialog((ClsDialog)savedInstanceState.getSerializable("dialogMain"));     
            ctrDisp = (CtrDispatch)savedInstanceState.getSerializable("ctrDisp");
            ctrDisp.restoreClass(this, this, (ClsDialog)savedInstanceState.getSerializable("dialog"));            
            // Shows the previous results again without a new query; a null saved list leaves the
            // list view empty.
            loadDataSearchBusiness((ArrayList<ClsBusiness>)savedInstanceState.getSerializable("sea"));
        }
		
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Each key here must match the one read in restoreActivity; renaming only one side makes
		// that value come back null.
		savedInstanceState.putSerializable("appStatus", App.getAppStatus());
		savedInstanceState.putSerializable("dialogMain", loadingDialog.getDlg());
		savedInstanceState.putSerializable("dialog", ctrDisp.getStateBoxDialog());
		savedInstanceState.putSerializable("ctrDisp", ctrDisp);
		savedInstanceState.putSerializable("sea", lstBusiness);
	}	
	
	
	private void restoreDialog(ClsDialog stateDialog)
	{
		// Only a dialog that was visible is rebuilt. One caught while CLOSING is dismissed
		// instead. Otherwise a new ActDialog is shown with the saved icon, progress and cancel
		// flags, then given the saved ClsDialog so its content matches.
		if (stateDialog != null)
		{			
			if (stateDialog.isVisible())
			{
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
	/**
	 * Keeps the list for onSaveInstanceState and builds a new adapter for each non-null result. A
	 * null clears the saved list but leaves any adapter already shown.
	 */
	private void loadDataSearchBusiness(ArrayList<ClsBusiness> listBusiness){
		
		lstBusiness = listBusiness;
		if (lstBusiness != null)
		{
			//Instance adapter (AdpSearchBusiness)
			adpSearchBusiness = new AdpSearchBusiness(getApplicationContext(), lstBusiness);
			// Bind adapter to your ListView
			lst.setAdapter(adpSearchBusiness);
		}	
		
	}
	
	/**
	 * Hands the selected business back under the "business" key with RESULT_OK, then plays the
	 * closing slide animation.
	 */
	private void callBusinessCallback(ClsBusiness business){
		Intent i = new Intent();
		Bundle b=new Bundle();	
		b.putSerializable("business", business);
		i.putExtras(b);	
		setResult(RESULT_OK, i);				
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
	/**
	 * 0 reports RESULT_OK with no data and any other value RESULT_CANCELED; the back button passes
	 * 1.
	 */
	private void closeActivity(int value){
		if (value == 0)
			setResult(RESULT_OK);
		else
			setResult(RESULT_CANCELED);		
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
}
