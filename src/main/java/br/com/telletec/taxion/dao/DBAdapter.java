/*
 * Base class for the table adapters: one SQLiteOpenHelper, one database handle and an open counter
 * live in static fields, so every adapter shares the same connection. Subclasses call open()
 * before a query and close() after it, and the helper is closed only when the counter falls back
 * to zero. DbHelper builds the full current schema on a new install, and on an older file it adds
 * the columns that each later version introduced.
 */
package br.com.telletec.taxion.dao;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DBAdapter {

	public static String DATABASE_NAME = "taxion.db";
	/**
	 * Raising this makes SQLiteOpenHelper run onUpgrade on devices with an older file, so a new
	 * column has to go both into the CREATE string below and into a new oldVersion step.
	 */
	public final static int DATABASE_VERSION = 7;
	public static final String DATABASE_USER = "User";
	public static final String DATABASE_CONFIG = "Config";
	public static final String DATABASE_RIDE = "Ride";
	public static final String DATABASE_ROUTE = "Route";
	public static final String DATABASE_FAVORITE = "Favorite";

	public static Context ourContext;
	public static DbHelper ourHelper;
	public static SQLiteDatabase ourDatabase;
	/**
	 * Counts open() calls not yet matched by a decrementing close; reaching zero closes the
	 * helper.
	 */
	private static int countConnectionOpen = 0;
	
	boolean contextSet = false;

	/**
	 * Each construction stores ctx in the static ourContext, which open() later uses to build the
	 * shared helper.
	 */
	public DBAdapter(Context ctx) 
	{
		if(!contextSet){
			ourContext = ctx;
			contextSet = true;
		}
	}

	public static class DbHelper extends SQLiteOpenHelper 
	{
		public DbHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs only when the database file does not exist yet. The CREATE strings already hold
		 * every column up to version 7, so a fresh install needs no upgrade steps.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
		db.execSQL(tableUser);
		db.execSQL(tableConfig);
		db.execSQL(tableRide);
		db.execSQL(tableRoute);
		db.execSQL(tableFavorite);

		}

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // The checks are independent, so an old file runs every step above its version, in
            // order. Going from version 4 to 7 runs the <5, <6 and <7 steps, adding m_phone_1,
            // registerGCM and prog.
            if(oldVersion < 2){
                db.execSQL("ALTER TABLE Config ADD COLUMN " + "dateSyncFavorite" + " TEXT;");

                db.execSQL("ALTER TABLE Favorite ADD COLUMN " + "favoriteId" + " INTEGER;");
                db.execSQL("ALTER TABLE Favorite ADD COLUMN " + "reference" + " TEXT;");
                db.execSQL("ALTER TABLE Favorite ADD COLUMN " + "active" + " INTEGER;");
            }

            if(oldVersion < 3){
                db.execSQL("ALTER TABLE Ride ADD COLUMN " + "formaPGTO" + " TEXT;");
                db.execSQL("ALTER TABLE Ride ADD COLUMN " + "code" + " TEXT;");
                db.execSQL("ALTER TABLE Ride ADD COLUMN " + "codeName" + " TEXT;");

                db.execSQL("ALTER TABLE Favorite ADD COLUMN " + "formaPGTO" + " TEXT;");
                db.execSQL("ALTER TABLE Favorite ADD COLUMN " + "code" + " TEXT;");
                db.execSQL("ALTER TABLE Favorite ADD COLUMN " + "codeName" + " TEXT;");
            }

            if(oldVersion < 4){
                db.execSQL("ALTER TABLE User ADD COLUMN " + "photo" + " BLOB;");
            }
            if(oldVersion < 5){
            	db.execSQL("ALTER TABLE Ride ADD COLUMN " + "m_phone_1" + " TEXT;");
            }
            if(oldVersion < 6){
            	db.execSQL("ALTER TABLE User ADD COLUMN " + "registerGCM" + " TEXT;");
            }
            if(oldVersion < 7){
            	db.execSQL("ALTER TABLE Ride ADD COLUMN " + "prog" + " TEXT;");
            }

        }
	}

	/**
	 * The helper is built once from the application context and then reused by every adapter. Each
	 * call raises the counter and fetches ourDatabase again, because getWritableDatabase reopens
	 * the file after the helper has been closed.
	 */
	public DBAdapter open() throws SQLException 
	{
		// One helper for every adapter, so that they share its connection
		if(ourHelper == null){
			ourHelper = new DbHelper(ourContext.getApplicationContext());
		}
		
		countConnectionOpen++;
		ourDatabase = ourHelper.getWritableDatabase();
		return this;
	}

	public void close() 
	{
		// Every close() has to pair with an open(); the isOpen check avoids closing a database
		// that is already closed.
		countConnectionOpen--;
		
		if(countConnectionOpen == 0 && ourDatabase.isOpen()){
			ourHelper.close();
		}
	}
	
	public void close(boolean keepConnectionOpen) 
	{
		// With true the counter stays as it is, so an outer open() by the same caller is still
		// counted; the zero check runs either way.
		if(!keepConnectionOpen){
			countConnectionOpen--;
		}
		
		if(countConnectionOpen == 0 && ourDatabase.isOpen()){
			ourHelper.close();
		}
	}


	/**
	 * This schema is used only by onCreate. Its column names must match the KEY_ constants that
	 * the adapters query by.
	 */
	public static final String tableUser = "CREATE TABLE User (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"name TEXT, " +
			"email TEXT, " +
			"password TEXT, " +
			"cellphone TEXT, " +
			"fbid TEXT, "+
			"photo BLOB, "+
			"registerGCM TEXT);";

	public static final String tableConfig = "CREATE TABLE Config (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"iv TEXT, " +
			"lat TEXT, " +
			"lng TEXT, "+
			"dateSyncFavorite TEXT);";

	public static final String tableRide = "CREATE TABLE Ride (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"corridaId INTEGER, " +
			"os TEXT, " +
			"businessName TEXT, " +
			"coopName TEXT" +
			"businessName TEXT, " +
			
			
			
			"passenger TEXT, " +
			"address TEXT, " +
			"addressNumber TEXT, " +
			"addressComplement TEXT, " +
			"neighborhood TEXT, " +
			"city TEXT, " +
			"state TEXT, " +
			"reference TEXT, " +
			"phone_1 TEXT, " +
			"phone_2 TEXT, " +
			"cellphone TEXT, " +
			"userName TEXT, " +
			"destiny TEXT, " +
			"voucher TEXT, " +
			"payment TEXT, " +
			"cc TEXT, " +
			"registration TEXT, " +
			"flgStatus TEXT, " +
			"previsionDate TEXT, " +
			"solicityDate TEXT, " +
			"pa TEXT, " +
			"time TEXT, " +
			"error TEXT, " +
			"errorNumber TEXT, " +
			"lat TEXT, " +
			"lng TEXT, " +
			"vtr TEXT, " +
			"driversName TEXT, " +
			"placa TEXT, " +
			"coopPhone TEXT, " +
			"formaPGTO TEXT, " +
			"code TEXT, " +
			"codeName TEXT, " +
			"m_phone_1 TEXT, " +
			"prog TEXT);";

	public static final String tableRoute = "CREATE TABLE Route (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"corridaId INTEGER, " +			
			"date TEXT, " +
			"lat TEXT, " +
			"lng TEXT, "+
			"status TEXT);";

	public static final String tableFavorite = "CREATE TABLE Favorite (" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"favoriteId INTEGER, " +
			"name TEXT, " +
			"address TEXT, " +
			"addressNumber TEXT, " +
			"Complement TEXT, " +
			"neighborhood TEXT, " +
			"city TEXT, " +
			"state TEXT, " +
			"reference TEXT, " +
			"lat TEXT, " +
			"lng TEXT, " +
			"active INTEGER, " +
			"formaPGTO TEXT, " +
			"code TEXT, " +
			"codeName TEXT);";
}
