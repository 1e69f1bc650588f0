package br.com.telletec.taxion.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import br.com.telletec.taxion.model.ClsFavorite;

import java.util.ArrayList;

/**
 * Favourite addresses of the account. A favourite saved on the device and not yet sent has a
 * negative favoriteId (minus its row id); one deleted on the device keeps active 0 until the
 * server confirms the deletion.
 */
public class ClsFavoriteAdapter extends DBAdapter {

	// Colunas da tabela
	public static final String KEY_ID = "_id";
	public static final String KEY_FAVORITE_ID = "favoriteId";
	public static final String KEY_NAME = "name";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_ADDRESS_NUMBER = "addressNumber";
	public static final String KEY_COMPLEMENT = "Complement";
	public static final String KEY_NEIGHBORHOOD = "neighborhood";
	public static final String KEY_CITY = "city";
	public static final String KEY_STATE = "state";
	public static final String KEY_REFERENCE = "reference";
	public static final String KEY_LAT = "lat";
	public static final String KEY_LNG = "lng";
	public static final String KEY_ACTIVE = "active";
	///////////////////////////////////////////
	// Nome da tabela
	public static final String DATABASE_TABLE = "Favorite";
	///////////////////////////////////////////

	public ClsFavoriteAdapter(Context ctx) {
		super(ctx);
	}

	/**
	 * Favourites shown to the user (active 1), by name.
	 */
	public ArrayList<ClsFavorite> getFavorites() {
		return getFavorites(KEY_ACTIVE + " = ?", new String[] { "1" });
	}

	/**
	 * Saved on the device and not yet sent to the server.
	 */
	public ArrayList<ClsFavorite> getFavoritesNotSent() {
		return getFavorites(KEY_FAVORITE_ID + " <= ? AND " + KEY_ACTIVE + " = ?", new String[] { "0", "1" });
	}

	/**
	 * Deleted on the device; the server has not confirmed yet.
	 */
	public ArrayList<ClsFavorite> getFavoritesDeleted() {
		return getFavorites(KEY_FAVORITE_ID + " > ? AND " + KEY_ACTIVE + " = ?", new String[] { "0", "0" });
	}

	private ArrayList<ClsFavorite> getFavorites(String selection, String[] selectionArgs) {
		open();
		ArrayList<ClsFavorite> lst = new ArrayList<ClsFavorite>();
		Cursor c = ourDatabase.query(DATABASE_TABLE, new String[] { KEY_FAVORITE_ID, KEY_NAME, KEY_ADDRESS,
				KEY_ADDRESS_NUMBER, KEY_COMPLEMENT, KEY_NEIGHBORHOOD, KEY_CITY, KEY_STATE, KEY_REFERENCE,
				KEY_LAT, KEY_LNG, KEY_ACTIVE }, selection, selectionArgs, null, null, KEY_NAME);

		if (c.moveToFirst()) {
			do {
				ClsFavorite fav = new ClsFavorite();
				fav.setFavoriteId(c.getInt(c.getColumnIndex(KEY_FAVORITE_ID)));
				fav.setName(c.getString(c.getColumnIndex(KEY_NAME)));
				fav.setAddress(c.getString(c.getColumnIndex(KEY_ADDRESS)));
				fav.setAddressNumber(c.getString(c.getColumnIndex(KEY_ADDRESS_NUMBER)));
				fav.setComplement(c.getString(c.getColumnIndex(KEY_COMPLEMENT)));
				fav.setNeighborhood(c.getString(c.getColumnIndex(KEY_NEIGHBORHOOD)));
				fav.setCity(c.getString(c.getColumnIndex(KEY_CITY)));
				fav.setState(c.getString(c.getColumnIndex(KEY_STATE)));
				fav.setReference(c.getString(c.getColumnIndex(KEY_REFERENCE)));
				fav.setLat(c.getString(c.getColumnIndex(KEY_LAT)));
				fav.setLng(c.getString(c.getColumnIndex(KEY_LNG)));
				fav.setActive(c.getInt(c.getColumnIndex(KEY_ACTIVE)));
				lst.add(fav);
			} while (c.moveToNext());
		}
		c.close();
		close();
		return lst;
	}

	private ContentValues values(ClsFavorite fav) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_FAVORITE_ID, fav.getFavoriteId());
		cv.put(KEY_NAME, fav.getName());
		cv.put(KEY_ADDRESS, fav.getAddress());
		cv.put(KEY_ADDRESS_NUMBER, fav.getAddressNumber());
		cv.put(KEY_COMPLEMENT, fav.getComplement());
		cv.put(KEY_NEIGHBORHOOD, fav.getNeighborhood());
		cv.put(KEY_CITY, fav.getCity());
		cv.put(KEY_STATE, fav.getState());
		cv.put(KEY_REFERENCE, fav.getReference());
		cv.put(KEY_LAT, fav.getLat());
		cv.put(KEY_LNG, fav.getLng());
		return cv;
	}

	/**
	 * Stores a favourite from the server: the row with its favoriteId is updated (keeping a
	 * deletion made on the device), or a new row is inserted.
	 */
	public boolean saveFavorite(ClsFavorite fav) {
		open();
		ContentValues cv = values(fav);
		long result = ourDatabase.update(DATABASE_TABLE, cv, KEY_FAVORITE_ID + " = ?",
				new String[] { String.valueOf(fav.getFavoriteId()) });

		if (result == 0) {
			cv.put(KEY_ACTIVE, fav.getActive());
			result = ourDatabase.insert(DATABASE_TABLE, null, cv);
		}
		close();
		return result > 0;
	}

	/**
	 * Stores a favourite made on the device; its favoriteId becomes minus its row id until the
	 * server gives one.
	 */
	public boolean insertFavorite(ClsFavorite fav) {
		open();
		ContentValues cv = values(fav);
		cv.put(KEY_ACTIVE, 1);
		long rowId = ourDatabase.insert(DATABASE_TABLE, null, cv);

		if (rowId != -1) {
			cv = new ContentValues();
			cv.put(KEY_FAVORITE_ID, -rowId);
			ourDatabase.update(DATABASE_TABLE, cv, KEY_ID + " = ?", new String[] { String.valueOf(rowId) });
		}
		close();
		return rowId != -1;
	}

	public boolean updateFavoriteId(int favoriteIdOld, int favoriteId) {
		open();
		ContentValues cv = new ContentValues();
		cv.put(KEY_FAVORITE_ID, favoriteId);

		boolean result = ourDatabase.update(DATABASE_TABLE, cv, KEY_FAVORITE_ID + " = ?",
				new String[] { String.valueOf(favoriteIdOld) }) > 0;
		close();
		return result;
	}

	/**
	 * Deleted on the device: one never sent is removed at once, the others wait with active 0.
	 */
	public boolean deleteFavoriteDevice(ClsFavorite fav) {
		if (fav.getFavoriteId() <= 0) {
			return deleteFavorite(fav.getFavoriteId());
		}
		open();
		ContentValues cv = new ContentValues();
		cv.put(KEY_ACTIVE, 0);

		boolean result = ourDatabase.update(DATABASE_TABLE, cv, KEY_FAVORITE_ID + " = ?",
				new String[] { String.valueOf(fav.getFavoriteId()) }) > 0;
		close();
		return result;
	}

	public boolean deleteFavorite(int favoriteId) {
		open();
		boolean result = ourDatabase.delete(DATABASE_TABLE, KEY_FAVORITE_ID + " = ?",
				new String[] { String.valueOf(favoriteId) }) > 0;
		close();
		return result;
	}

	public boolean deleteAllFavorite() {
		open();
		boolean result = ourDatabase.delete(DATABASE_TABLE, null, null) > 0;
		close();
		return result;
	}
}
