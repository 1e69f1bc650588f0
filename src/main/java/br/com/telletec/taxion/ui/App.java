/*
 * Keeps process-wide state in static fields: the Application instance used as a Context, the
 * shared ClsAppStatus, an address and the openActMain flag. At startup it stores the environment
 * named by a string resource and initializes the Facebook SDK.
 */
package br.com.telletec.taxion.ui;

import android.app.Application;
import android.content.Context;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ClsAddress;
import br.com.telletec.taxion.model.ClsAppStatus;

import com.facebook.FacebookSdk;

public class App extends Application {
	
	/**
	 * Null until onCreate runs, so getContext returns null before that.
	 */
	private static App instance = null;
	private static ClsAppStatus appStatus = new ClsAppStatus();
	private static ClsAddress address = null;
	private static boolean openActMain = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;  
		App.getAppStatus().setEnv(readEnvironment());
		setupBugSnag(App.getAppStatus().getEnv());

		FacebookSdk.sdkInitialize(instance);
	}      
	
	public static Context getContext() {
		return instance;
	}
	
	private ClsAppStatus.typeEnvironment readEnvironment()
	{
		// Only the exact text "DEVELOPMENT" selects development; any other value means production.
		if (App.getContext().getString(R.string.environment).equals("DEVELOPMENT"))
			return ClsAppStatus.typeEnvironment.DEVELOPMENT;
		else
			return ClsAppStatus.typeEnvironment.PRODUCTION;
	}
	
	private void setupBugSnag(ClsAppStatus.typeEnvironment type)
	{		
	}
	
	public static ClsAddress getAddress() {
		return address;
	}

	public static void setAddress(ClsAddress address) {
		App.address = address;
	}

	public static ClsAppStatus getAppStatus() {
		return appStatus;
	}

	public static void setAppStatus(ClsAppStatus appStatusRestore) {
		// Stamps the restore time on the incoming status before it becomes the shared one.
		// Activities call this when they are recreated from saved state.
		appStatusRestore.setTimeRestore(System.currentTimeMillis());
		appStatus = appStatusRestore;
	}

	public static boolean isOpenActMain() {
		return openActMain;
	}

	public static void setOpenActMain(boolean openActMain) {
		App.openActMain = openActMain;
	}

}
