package br.com.telletec.taxion.ui;

import android.content.Context;

/**
 * Application context for classes without one of their own (App holds it).
 */
public class AppSingleton {

	public static Context getContext() {
		return App.getContext();
	}

}
