/*
 * Stores rides and their route points in two tables that share the corridaId column. saveRide
 * upserts a ride by corridaId and may append one route row, getRide reads one ride together with
 * all of its route rows, and getRideList reads ride rows only. deleteRide and deleteRideNotIn
 * apply the same condition to both tables, so route rows go with their ride. Each public method
 * opens the inherited ourDatabase connection, does its work and closes it again before returning,
 * so no cursor or connection outlives a call.
 */
package br.com.telletec.taxion.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import br.com.telletec.taxion.model.ClsRide;
import br.com.telletec.taxion.model.ClsRoute;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the rides (table Ride, one row per corridaId) and the taxi positions read for each of
 * them (table Route). The service writes from its worker thread while a screen reads, so every
 * method runs under the DBAdapter class lock.
 */
public class ClsRideAdapter extends DBAdapter {

	// Colunas da tabela Ride
	public static final String KEY_ID = "_id";
	/**
	 * Key of a ride: saveRide matches rows on it, and the Route table repeats it so points can be
	 * found and deleted per ride.
	 */
	public static final String KEY_CORRIDA_ID = "corridaId";
	public static final String KEY_OS = "os";
	public static final String KEY_BUSINESS_NAME = "businessName";
	public static final String KEY_COOP_NAME = "coopName";
	public static final String KEY_PASSENGER = "passenger";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_ADDRESS_NUMBER = "addressNumber";
	public static final String KEY_ADDRESS_COMPLEMENT = "addressComplement";
	public static final String KEY_NEIGHBORHOOD = "neighborhood";
	public static final String KEY_CITY = "city";
	public static final String KEY_STATE = "state";
	public static final String KEY_REFERENCE = "reference";
	public static final String KEY_PHONE_1 = "phone_1";
	public static final String KEY_PHONE_2 = "phone_2";
	public static final String KEY_CELLPHONE = "cellphone";
	public static final String KEY_USER_NAME = "userName";
	public static final String KEY_DESTINY = "destiny";
	public static final String KEY_VOUCHER = "voucher";
	public static final String KEY_PAYMENT = "payment";
	public static final String KEY_CC = "cc";
	public static final String KEY_REGISTRATION = "registration";
	public static final String KEY_FLG_STATUS = "flgStatus";
	public static final String KEY_PREVISION_DATE = "previsionDate";
	public static final String KEY_SOLICITY_DATE = "solicityDate";
	public static final String KEY_PA = "pa";
	public static final String KEY_TIME = "time";
	public static final String KEY_ERROR = "error";
	public static final String KEY_ERROR_NUMBER = "errorNumber";
	public static final String KEY_LAT = "lat";
	public static final String KEY_LNG = "lng";
	public static final String KEY_VTR = "vtr";
	public static final String KEY_DRIVERS_NAME = "driversName";
	public static final String KEY_PLACA = "placa";
	public static final String KEY_COOP_PHONE = "coopPhone";
	public static final String KEY_M_PHONE_1 = "m_phone_1";
	public static final String KEY_PROG = "prog";
	// Colunas da tabela Route (corridaId, lat e lng como acima)
	public static final String KEY_DATE = "date";
	/**
	 * Used only in the Route table, together with KEY_DATE.
	 */
	public static final String KEY_STATUS = "status";
	///////////////////////////////////////////
	// Nome das tabelas
	public static final String DATABASE_TABLE = DATABASE_RIDE;
	/**
	 * Both table names come from constants inherited from DBAdapter, so the names used here and
	 * those used where the tables are created stay the same.
	 */
	public static final String DATABASE_TABLE_ROUTE = DATABASE_ROUTE;
	///////////////////////////////////////////
	/**
	 * Route dates are kept as text in the format the server sends them.
	 */
	private static final String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";

	/**
	 * readRide looks columns up by name, so the order here does not matter; a column read there
	 * but missing here gives getColumnIndex -1 and the read fails.
	 */
	private static final String[] COLUMNS_RIDE = new String[] { KEY_CORRIDA_ID, KEY_OS, KEY_BUSINESS_NAME,
			KEY_COOP_NAME, KEY_PASSENGER, KEY_ADDRESS, KEY_ADDRESS_NUMBER, KEY_ADDRESS_COMPLEMENT,
			KEY_NEIGHBORHOOD, KEY_CITY, KEY_STATE, KEY_REFERENCE, KEY_PHONE_1, KEY_PHONE_2, KEY_CELLPHONE,
			KEY_USER_NAME, KEY_DESTINY, KEY_VOUCHER, KEY_PAYMENT, KEY_CC, KEY_REGISTRATION, KEY_FLG_STATUS,
			KEY_PREVISION_DATE, KEY_SOLICITY_DATE, KEY_PA, KEY_TIME, KEY_ERROR, KEY_ERROR_NUMBER, KEY_LAT,
			KEY_LNG, KEY_VTR, KEY_DRIVERS_NAME, KEY_PLACA, KEY_COOP_PHONE, KEY_M_PHONE_1, KEY_PROG };

	public ClsRideAdapter(Context ctx) {
		super(ctx);
	}

	/**
	 * Writes the ride over the row with the same corridaId, or inserts it when there is none. Only
	 * the fields that are set are written, so a history entry (which carries a few fields) does
	 * not wipe what getInfoDispatch stored. A non-null route is appended as the newest point.
	 */
	public boolean saveRide(ClsRide ride, ClsRoute route) {
		synchronized (DBAdapter.class) {
			boolean result;
			// Opened inside the lock and closed just before return, so another thread never sees
			// this call's connection half used.
			open();

			ContentValues cv = new ContentValues();
			// putValue leaves out null fields, so on an update those columns keep their stored
			// values and on an insert they take the column default.
			putValue(cv, KEY_CORRIDA_ID, ride.getCorridaId());
			putValue(cv, KEY_OS, ride.getOs());
			putValue(cv, KEY_BUSINESS_NAME, ride.getBusinessName());
			putValue(cv, KEY_COOP_NAME, ride.getCoopName());
			putValue(cv, KEY_PASSENGER, ride.getPassenger());
			putValue(cv, KEY_ADDRESS, ride.getAddress());
			putValue(cv, KEY_ADDRESS_NUMBER, ride.getAddressNumber());
			putValue(cv, KEY_ADDRESS_COMPLEMENT, ride.getAddressComplement());
			putValue(cv, KEY_NEIGHBORHOOD, ride.getNeighborhood());
			putValue(cv, KEY_CITY, ride.getCity());
			putValue(cv, KEY_STATE, ride.getState());
			putValue(cv, KEY_REFERENCE, ride.getReference());
			putValue(cv, KEY_PHONE_1, ride.getPhone_1());
			putValue(cv, KEY_PHONE_2, ride.getPhone_2());
			putValue(cv, KEY_CELLPHONE, ride.getCellphone());
			putValue(cv, KEY_USER_NAME, ride.getUserName());
			putValue(cv, KEY_DESTINY, ride.getDestiny());
			putValue(cv, KEY_VOUCHER, ride.getVoucher());
			putValue(cv, KEY_PAYMENT, ride.getPayment());
			putValue(cv, KEY_CC, ride.getCc());
			putValue(cv, KEY_REGISTRATION, ride.getRegistration());
			putValue(cv, KEY_FLG_STATUS, ride.getFlgStatus());
			putValue(cv, KEY_PREVISION_DATE, ride.getPrevisionDate());
			putValue(cv, KEY_SOLICITY_DATE, ride.getSolicityDate());
			putValue(cv, KEY_PA, ride.getPa());
			putValue(cv, KEY_TIME, ride.getTime());
			putValue(cv, KEY_ERROR, ride.getError());
			putValue(cv, KEY_ERROR_NUMBER, ride.getErrorNumber());
			putValue(cv, KEY_LAT, ride.getLat());
			putValue(cv, KEY_LNG, ride.getLng());
			putValue(cv, KEY_VTR, ride.getVtr());
			putValue(cv, KEY_DRIVERS_NAME, ride.getDriversName());
			putValue(cv, KEY_PLACA, ride.getPlaca());
			putValue(cv, KEY_COOP_PHONE, ride.getCoopPhone());
			putValue(cv, KEY_M_PHONE_1, ride.getM_phone_1());
			putValue(cv, KEY_PROG, ride.getProg());

			// update returns the number of rows changed. Example: the first save of corridaId "42"
			// changes 0 rows, so the row is inserted; a later save for "42" changes 1 row and
			// overwrites only its non-null fields.
			result = ourDatabase.update(DATABASE_TABLE, cv, KEY_CORRIDA_ID + " = ?",
					new String[] { ride.getCorridaId() }) > 0;
			if (!result) {
				// insert returns -1 on error, which becomes false here.
				result = ourDatabase.insert(DATABASE_TABLE, null, cv) != -1;
			}

			// A point is only stored once the ride row exists; from then on result is the outcome
			// of the route insert.
			if (result && route != null) {
				ContentValues cvRoute = new ContentValues();
				cvRoute.put(KEY_CORRIDA_ID, ride.getCorridaId());
				// Locale.US keeps the digits in the form parseDate reads back; a null date is left
				// out, so the column stays empty and parseDate returns null for it.
				putValue(cvRoute, KEY_DATE, route.getDate() != null
						? new SimpleDateFormat(DATE_FORMAT, Locale.US).format(route.getDate()) : null);
				// Coordinates are stored as text and turned back into doubles by
				// Double.parseDouble in getRide.
				cvRoute.put(KEY_LAT, String.valueOf(route.getLat()));
				cvRoute.put(KEY_LNG, String.valueOf(route.getLng()));
				putValue(cvRoute, KEY_STATUS, route.getStatus());
				result = ourDatabase.insert(DATABASE_TABLE_ROUTE, null, cvRoute) != -1;
			}

			close();
			return result;
		}
	}

	/**
	 * Returns null when the ride is not stored. The route comes newest first, so index 0 is the
	 * last taxi position read; it is null when no position was stored.
	 */
	public ClsRide getRide(String corridaId) {
		synchronized (DBAdapter.class) {
			ClsRide ride = null;
			open();

			// The limit "1" makes the query return at most one row, even if two rows carry the
			// same corridaId.
			Cursor c = ourDatabase.query(DATABASE_TABLE, COLUMNS_RIDE, KEY_CORRIDA_ID + " = ?",
					new String[] { corridaId }, null, null, null, "1");
			if (c.moveToFirst()) {
				ride = readRide(c);
			}
			c.close();

			if (ride != null) {
				List<ClsRoute> route = new ArrayList<ClsRoute>();
				// Sorted by _id rather than by the date text: the date may be null, and day-first
				// text does not sort in time order.
				c = ourDatabase.query(DATABASE_TABLE_ROUTE, new String[] { KEY_CORRIDA_ID, KEY_DATE, KEY_LAT,
						KEY_LNG, KEY_STATUS }, KEY_CORRIDA_ID + " = ?", new String[] { corridaId }, null, null,
						KEY_ID + " DESC");
				if (c.moveToFirst()) {
					do {
						ClsRoute point = new ClsRoute();
						point.setCorridaId(c.getString(c.getColumnIndex(KEY_CORRIDA_ID)));
						point.setDate(parseDate(c.getString(c.getColumnIndex(KEY_DATE))));
						// Rows written by saveRide always hold lat and lng, since both are put
						// without the null check.
						point.setLat(Double.parseDouble(c.getString(c.getColumnIndex(KEY_LAT))));
						point.setLng(Double.parseDouble(c.getString(c.getColumnIndex(KEY_LNG))));
						point.setStatus(c.getString(c.getColumnIndex(KEY_STATUS)));
						route.add(point);
					} while (c.moveToNext());
				}
				c.close();
				// An empty route list becomes null, so callers test for null rather than for size
				// 0.
				ride.setRoute(route.size() > 0 ? route : null);
			}

			close();
			return ride;
		}
	}

	/**
	 * The stored rides, newest (highest corridaId) first, at most limit of them. Routes are not
	 * read.
	 */
	public ArrayList<ClsRide> getRideList(int limit) {
		synchronized (DBAdapter.class) {
			ArrayList<ClsRide> lst = new ArrayList<ClsRide>();
			open();

			// The limit is passed as the SQL LIMIT text; in SQLite a limit of 0 returns no rows
			// and a negative one returns all of them.
			Cursor c = ourDatabase.query(DATABASE_TABLE, COLUMNS_RIDE, null, null, null, null,
					KEY_CORRIDA_ID + " DESC", String.valueOf(limit));
			if (c.moveToFirst()) {
				do {
					lst.add(readRide(c));
				} while (c.moveToNext());
			}
			c.close();

			close();
			return lst;
		}
	}

	/**
	 * Removes the ride and its route.
	 */
	public boolean deleteRide(String corridaId) {
		synchronized (DBAdapter.class) {
			open();
			String[] args = new String[] { corridaId };
			// The route rows are deleted even when no ride row matched, but only the ride count
			// goes into the result.
			long result = ourDatabase.delete(DATABASE_TABLE, KEY_CORRIDA_ID + " = ?", args);
			ourDatabase.delete(DATABASE_TABLE_ROUTE, KEY_CORRIDA_ID + " = ?", args);
			close();
			return result > 0;
		}
	}

	/**
	 * Removes every ride (and route) whose corridaId is not in the list. An empty list removes
	 * them all.
	 */
	public int deleteRideNotIn(List<String> corridaIds) {
		synchronized (DBAdapter.class) {
			open();
			String where = null;
			String[] args = null;
			// With an empty list, where and args stay null, and a delete with a null where clause
			// removes every row of both tables.
			if (corridaIds.size() > 0) {
				StringBuilder in = new StringBuilder();
				for (int i = 0; i < corridaIds.size(); i++) {
					// One placeholder per id. Example: ids "5" and "7" give "corridaId NOT IN
					// (?,?)" with args {"5","7"}, which keeps those two rides and their routes.
					in.append(i == 0 ? "?" : ",?");
				}
				where = KEY_CORRIDA_ID + " NOT IN (" + in.toString() + ")";
				args = corridaIds.toArray(new String[corridaIds.size()]);
			}
			// Returns the number of ride rows removed; removed route rows are not counted.
			int result = ourDatabase.delete(DATABASE_TABLE, where, args);
			ourDatabase.delete(DATABASE_TABLE_ROUTE, where, args);
			close();
			return result;
		}
	}

	/**
	 * Expects a cursor on a row read with COLUMNS_RIDE; it neither moves nor closes the cursor,
	 * which stays with the caller.
	 */
	private ClsRide readRide(Cursor c) {
		ClsRide ride = new ClsRide();
		ride.setCorridaId(c.getString(c.getColumnIndex(KEY_CORRIDA_ID)));
		ride.setOs(c.getString(c.getColumnIndex(KEY_OS)));
		ride.setBusinessName(c.getString(c.getColumnIndex(KEY_BUSINESS_NAME)));
		ride.setCoopName(c.getString(c.getColumnIndex(KEY_COOP_NAME)));
		ride.setPassenger(c.getString(c.getColumnIndex(KEY_PASSENGER)));
		ride.setAddress(c.getString(c.getColumnIndex(KEY_ADDRESS)));
		ride.setAddressNumber(c.getString(c.getColumnIndex(KEY_ADDRESS_NUMBER)));
		ride.setAddressComplement(c.getString(c.getColumnIndex(KEY_ADDRESS_COMPLEMENT)));
		ride.setNeighborhood(c.getString(c.getColumnIndex(KEY_NEIGHBORHOOD)));
		ride.setCity(c.getString(c.getColumnIndex(KEY_CITY)));
		ride.setState(c.getString(c.getColumnIndex(KEY_STATE)));
		ride.setReference(c.getString(c.getColumnIndex(KEY_REFERENCE)));
		ride.setPhone_1(c.getString(c.getColumnIndex(KEY_PHONE_1)));
		ride.setPhone_2(c.getString(c.getColumnIndex(KEY_PHONE_2)));
		ride.setCellphone(c.getString(c.getColumnIndex(KEY_CELLPHONE)));
		ride.setUserName(c.getString(c.getColumnIndex(KEY_USER_NAME)));
		ride.setDestiny(c.getString(c.getColumnIndex(KEY_DESTINY)));
		ride.setVoucher(c.getString(c.getColumnIndex(KEY_VOUCHER)));
		ride.setPayment(c.getString(c.getColumnIndex(KEY_PAYMENT)));
		ride.setCc(c.getString(c.getColumnIndex(KEY_CC)));
		ride.setRegistration(c.getString(c.getColumnIndex(KEY_REGISTRATION)));
		ride.setFlgStatus(c.getString(c.getColumnIndex(KEY_FLG_STATUS)));
		ride.setPrevisionDate(c.getString(c.getColumnIndex(KEY_PREVISION_DATE)));
		ride.setSolicityDate(c.getString(c.getColumnIndex(KEY_SOLICITY_DATE)));
		ride.setPa(c.getString(c.getColumnIndex(KEY_PA)));
		ride.setTime(c.getString(c.getColumnIndex(KEY_TIME)));
		ride.setError(c.getString(c.getColumnIndex(KEY_ERROR)));
		ride.setErrorNumber(c.getString(c.getColumnIndex(KEY_ERROR_NUMBER)));
		ride.setLat(c.getString(c.getColumnIndex(KEY_LAT)));
		ride.setLng(c.getString(c.getColumnIndex(KEY_LNG)));
		ride.setVtr(c.getString(c.getColumnIndex(KEY_VTR)));
		ride.setDriversName(c.getString(c.getColumnIndex(KEY_DRIVERS_NAME)));
		ride.setPlaca(c.getString(c.getColumnIndex(KEY_PLACA)));
		ride.setCoopPhone(c.getString(c.getColumnIndex(KEY_COOP_PHONE)));
		ride.setM_phone_1(c.getString(c.getColumnIndex(KEY_M_PHONE_1)));
		ride.setProg(c.getString(c.getColumnIndex(KEY_PROG)));
		return ride;
	}

	/**
	 * Null or unparsable text gives a null date instead of an exception, so one bad stored value
	 * does not stop the route from being read.
	 */
	private Date parseDate(String value) {
		try {
			return value != null ? new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(value) : null;
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Skipping null means saveRide can never clear a stored field: writing null over a value has
	 * to go through another statement.
	 */
	private void putValue(ContentValues cv, String key, String value) {
		if (value != null) {
			cv.put(key, value);
		}
	}
}
