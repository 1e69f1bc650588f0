/*
 * Keeps the app user in the User table, using the shared DBAdapter connection and passing text
 * fields through ClsCryptoAux on the way in and out. saveUser clears the table and inserts one
 * row, and getUser reads it back. The update methods rewrite their columns on every row, so they
 * act on that one saved user. Each method calls open() before using ourDatabase and a close
 * variant afterwards.
 */
package br.com.telletec.taxion.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.util.ClsCryptoAux;

public class ClsUserAdapter extends DBAdapter {

	// Colunas da tabela
	public static final String KEY_ID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_CELLPHONE = "cellphone";
	public static final String KEY_FB_ID = "fbid";
	public static final String KEY_PHOTO = "photo";
	public static final String KEY_REGISTER_GCM = "registerGCM";
	///////////////////////////////////////////
	// Nome da tabela
	public static final String DATABASE_TABLE = "User";
	/////////////////////////////////////////// 
	private ClsCryptoAux crypto ;
	
	public ClsUserAdapter(Context ctx,ClsCryptoAux crypto) {
		super(ctx);
		this.crypto = crypto;
	}

	/**
	 * The null where clause removes every row, and the result is true when at least one row went.
	 * Passing true makes close(boolean) skip the counter decrement, for a caller such as saveUser
	 * that holds its own open.
	 */
	public boolean deleteUser(boolean keepConnectionOpen) 
	{
		open();
		long result = ourDatabase.delete(DATABASE_TABLE, null, null);  
		close(keepConnectionOpen);
		return result > 0;
	}

	public ClsUser getUser()
	{
		open();
		ClsUser user = null;
		Cursor c = ourDatabase.query(DATABASE_TABLE, new String[] { KEY_NAME ,KEY_EMAIL, KEY_PASSWORD,KEY_CELLPHONE,KEY_FB_ID,KEY_PHOTO,KEY_REGISTER_GCM},
				null, null, null, null, null);

		// A new ClsUser is built for each row, so the last row wins; on an empty table the loop is
		// skipped and null is returned. Photo and registerGCM are read as stored, while the other
		// fields are decrypted.
		if (c.moveToFirst()) 
		{
			do {

				user = new ClsUser();
				user.setName(crypto.decript(c.getString(c.getColumnIndex(KEY_NAME))));
				user.setEmail(crypto.decript(c.getString(c.getColumnIndex(KEY_EMAIL))));
				user.setPassword(crypto.decript(c.getString(c.getColumnIndex(KEY_PASSWORD))));
				user.setCellphone(crypto.decript(c.getString(c.getColumnIndex(KEY_CELLPHONE))));
				user.setFbID(crypto.decript(c.getString(c.getColumnIndex(KEY_FB_ID))));
				user.setPhoto(c.getBlob(c.getColumnIndex(KEY_PHOTO)));
				user.setRegisterGCM(c.getString(c.getColumnIndex(KEY_REGISTER_GCM)));

			} while (c.moveToNext());
		}
		c.close();
		close();
		return user;

	}

	public boolean saveUser(ClsUser user) 
	{
		boolean result = true;

		open();
		
		// verefica se os dados ja foram informados
		if(App.getAppStatus() != null){
			// A photo already held by the app's current user replaces the one in the argument, so
			// re-saving profile data keeps the stored picture; with no current user, the
			// argument's own photo is kept.
			if(App.getAppStatus().getUser() != null){
				user.setPhoto(App.getAppStatus().getUser().getPhoto());
			}
		}
		byte[] photoOld = user.getPhoto();
		
		// exclui a tabela caso ja exita algo salvo
		deleteUser(true);

		// The table was emptied just before, so this insert leaves the new row as its only
		// content. registerGCM is not put, so the column is null until updateTokenDevice runs.
		ContentValues cv = new ContentValues();
		cv.put(KEY_NAME, crypto.cript(user.getName()));
		cv.put(KEY_EMAIL, crypto.cript(user.getEmail()));
		cv.put(KEY_PASSWORD, crypto.cript(user.getPassword()));
		cv.put(KEY_CELLPHONE, crypto.cript(user.getCellphone()));
		cv.put(KEY_FB_ID, crypto.cript(user.getFbID()));
		cv.put(KEY_PHOTO,photoOld);

		long rowId = ourDatabase.insert(DATABASE_TABLE, null, cv);

		// SQLiteDatabase.insert returns -1 when the row could not be written.
		if (rowId == -1)
			result = false;

		close();

		return result;
	}
	
	public boolean updateUserInfo(String name, String cellphone){
		open();
		boolean result;
		
		ContentValues cv = new ContentValues();
		cv.put(KEY_NAME, crypto.cript(name));
		cv.put(KEY_CELLPHONE, crypto.cript(cellphone));
		
		// With no where clause every row is updated; the result is false when the table is still
		// empty because saveUser has not run.
		result = ourDatabase.update(DATABASE_TABLE, cv, null, null) > 0;
		
		close();
		
		return result;
	}
	
	public boolean updatePhoto(byte[] photo){
		open();
		boolean result;
		
		ContentValues cv = new ContentValues();
		cv.put(KEY_PHOTO, photo);
		
		result = ourDatabase.update(DATABASE_TABLE, cv, null, null) > 0;
		
		close();
		
		return result;
	}
	
	public boolean updateTokenDevice(String tokenDevice){
		open();
		boolean result;
		
		ContentValues cv = new ContentValues();
		cv.put(KEY_REGISTER_GCM, tokenDevice);
		
		result = ourDatabase.update(DATABASE_TABLE, cv, null, null) > 0;
		
		close();
		
		return result;
	}
}
