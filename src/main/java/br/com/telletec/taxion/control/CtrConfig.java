/*
 * Builds the app's runtime configuration by combining the stored database config with values held
 * in a SecurePreferences file named conf-pref, and the constructor publishes the result to the
 * shared app status. The database config supplies the location, the favorite-sync date and the
 * initialization value passed to the preferences; the preferences supply the stored initialization
 * vector, the demo flags and the orientation. The constructor must run loadConfig first, because
 * that call creates the preferences object that savePreferences later writes to. Location and
 * sync-date saves go straight to the database adapter.
 */
package br.com.telletec.taxion.control;

import android.content.Context;

import br.com.telletec.taxion.dao.ClsConfigAdapter;
import br.com.telletec.taxion.model.ClsConfig;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.util.ClsUtil;

import com.sveinungkb.SecurePreferences;

import java.util.Date;

public class CtrConfig {
	private Context ctx;
	private ClsConfigAdapter daoConf;
	private SecurePreferences preferences;

	public CtrConfig(Context ctx) {
		this.ctx = ctx;
		this.daoConf = new ClsConfigAdapter(ctx);
		App.getAppStatus().setConf(loadConfig());
	}

	public ClsConfig loadConfig() {

		// conf is only read from; a fresh ClsConfig is filled and returned instead.
		ClsConfig conf = daoConf.getConfig();
		ClsConfig obj = new ClsConfig();

		// Must come before every preferences read below, because it creates the preferences object
		// and seeds any missing defaults.
		inicializePreference(conf.getInitialization());
		// The vector is read back from preferences, so once one is stored it takes precedence over
		// the value in the database config.
		obj.setInitialization(loadInitializationVector());
		// Read from the device on every load rather than taken from storage.
		obj.setImei(ClsUtil.getIMEIDevice(ctx));
		obj.setLat(conf.getLat());
		obj.setLng(conf.getLng());
		obj.setDateSyncFavorite(conf.getDateSyncFavorite());
		obj.setDemoMain(preferences.getString("demoMain")); 
		obj.setDemoEdit(preferences.getString("demoEdit")); 
		obj.setDemoFav(preferences.getString("demoFav")); 
		obj.setDemoSolicitation(preferences.getString("demoSolicitation"));
		obj.setDemoDispatch(preferences.getString("demoDispatch"));
		obj.setOrientation(preferences.getString("orientation"));

		return obj;
	}

	private void inicializePreference(String iv) {

		preferences = new SecurePreferences(ctx, "conf-pref", iv, true);
		String ivPreference = preferences.getString("initializationVector");

		// Stores the vector only when none exists yet, so later calls with a different database
		// value leave the first stored one unchanged.
		if (ivPreference == null)
			preferences.putEncryptValue("initializationVector", iv);

		// Each demo flag and the orientation default to "0" when absent, so these keys have a
		// value before loadConfig reads them.
		if (preferences.getString("demoMain") == null) {
			preferences.put("demoMain", "0");
		}

		if (preferences.getString("demoEdit") == null) {
			preferences.put("demoEdit", "0");
		}

		if (preferences.getString("demoFav") == null) {
			preferences.put("demoFav", "0");
		}

		if (preferences.getString("demoDispatch") == null) {
			preferences.put("demoDispatch", "0");
		}

		if (preferences.getString("demoSolicitation") == null) {
			preferences.put("demoSolicitation", "0");
		}
		if (preferences.getString("orientation") == null) {
			preferences.put("orientation", "0");
		} 
	}

	private String loadInitializationVector() {
		return preferences.getString("initializationVector");
	}

	/**
	 * Writes any key without checking it, and needs preferences to exist, which the constructor
	 * ensures through loadConfig.
	 */
	public void savePreferences(String field, String value) {
		preferences.put(field, value);
	}
	
	public void saveLastAddress(double lat, double lng) {
		daoConf.updateLastAddress(lat, lng);
	}
	
	public void saveDateSyncFavorite(Date dateSyncFavorite) {
		daoConf.updateDateSyncFavorite(dateSyncFavorite);
	}
	
	public Date getDateSyncFavorite() {
		return daoConf.getDateSyncFavorite();
	}
	
}
