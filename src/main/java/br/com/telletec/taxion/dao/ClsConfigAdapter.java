package br.com.telletec.taxion.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.security.SecureRandom;
import java.util.Date;

import br.com.telletec.taxion.model.ClsConfig;
import br.com.telletec.taxion.model.IneConfig;
import br.com.telletec.taxion.util.ClsUtil;

/**
 * Keeps one Config row; like ClsUserAdapter, the update methods pass no WHERE clause and so rely
 * on that single row, which getConfig creates on first run.
 */
public class ClsConfigAdapter extends DBAdapter implements IneConfig {

	// Colunas da tabela
	public static final String KEY_ID = "_id";
	public static final String KEY_IV = "iv";
	public static final String KEY_LAT = "lat";
	public static final String KEY_LNG = "lng";
	public static final String KEY_DATE_SYNC_FAVORITE = "dateSyncFavorite";
	///////////////////////////////////////////
	// Nome da tabela
	public static final String DATABASE_TABLE = "Config";
	///////////////////////////////////////////
	public static final String DATE_PATTERN = "dd/MM/yyyy HH:mm:ss";
	private static final String IV_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final int IV_LENGTH = 16;

	public ClsConfigAdapter(Context ctx) {
		super(ctx);
	}

	/**
	 * Never null: with no row yet a random initialization vector is created and stored first.
	 */
	@Override
	public ClsConfig getConfig() {
		open();

		ClsConfig config = readConfig();
		if (config == null) {
			saveConfig(createInitialization());
			config = readConfig();
		}

		close();
		return config;
	}

	// Reads the first row; null when the table is empty. Needs an open connection.
	private ClsConfig readConfig() {
		ClsConfig config = null;
		Cursor c = ourDatabase.query(DATABASE_TABLE, new String[] { KEY_IV, KEY_LAT, KEY_LNG, KEY_DATE_SYNC_FAVORITE },
				null, null, null, null, KEY_ID);

		if (c.moveToFirst()) {
			config = new ClsConfig();
			config.setInitialization(c.getString(c.getColumnIndex(KEY_IV)));
			config.setLat(c.getString(c.getColumnIndex(KEY_LAT)));
			config.setLng(c.getString(c.getColumnIndex(KEY_LNG)));
			config.setDateSyncFavorite(toDate(c.getString(c.getColumnIndex(KEY_DATE_SYNC_FAVORITE))));
		}
		c.close();

		return config;
	}

	private String createInitialization() {
		SecureRandom random = new SecureRandom();
		StringBuilder iv = new StringBuilder();

		for (int i = 0; i < IV_LENGTH; i++) {
			iv.append(IV_CHARS.charAt(random.nextInt(IV_CHARS.length())));
		}

		return iv.toString();
	}

	/**
	 * Inserts a row with this initialization vector; returns the rowid (-1 on error).
	 */
	@Override
	public long saveConfig(String initialization) {
		open();

		ContentValues cv = new ContentValues();
		cv.put(KEY_IV, initialization);
		long rowId = ourDatabase.insert(DATABASE_TABLE, null, cv);

		close();
		return rowId;
	}

	@Override
	public boolean deleteTableConfig() {
		open();
		long result = ourDatabase.delete(DATABASE_TABLE, null, null);
		close();
		return result > 0;
	}

	public void updateLastAddress(double lat, double lng) {
		open();

		ContentValues cv = new ContentValues();
		cv.put(KEY_LAT, String.valueOf(lat));
		cv.put(KEY_LNG, String.valueOf(lng));
		ourDatabase.update(DATABASE_TABLE, cv, null, null);

		close();
	}

	// Stored as "dd/MM/yyyy HH:mm:ss", the format the server uses
	public void updateDateSyncFavorite(Date dateSyncFavorite) {
		open();

		ContentValues cv = new ContentValues();
		cv.put(KEY_DATE_SYNC_FAVORITE, (dateSyncFavorite == null) ? null
				: ClsUtil.convertDateTimeToString(dateSyncFavorite, DATE_PATTERN));
		ourDatabase.update(DATABASE_TABLE, cv, null, null);

		close();
	}

	/**
	 * Null when no sync has been stored yet.
	 */
	public Date getDateSyncFavorite() {
		open();

		Date date = null;
		Cursor c = ourDatabase.query(DATABASE_TABLE, new String[] { KEY_DATE_SYNC_FAVORITE },
				null, null, null, null, KEY_ID);

		if (c.moveToFirst()) {
			date = toDate(c.getString(c.getColumnIndex(KEY_DATE_SYNC_FAVORITE)));
		}
		c.close();

		close();
		return date;
	}

	private Date toDate(String value) {
		if (value == null || value.equals(""))
			return null;

		try {
			return ClsUtil.convertStringToDateTime(value, DATE_PATTERN);
		} catch (Exception e) {
			return null;
		}
	}

}
