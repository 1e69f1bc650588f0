package br.com.telletec.taxion.control;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import br.com.telletec.taxion.dao.ClsFavoriteAdapter;
import br.com.telletec.taxion.http.ClsFavoriteAsyncHttpClient;
import br.com.telletec.taxion.http.ClsFavoriteAsyncHttpClient.IneFavHttp;
import br.com.telletec.taxion.model.ClsAddress;
import br.com.telletec.taxion.model.ClsFavorite;
import br.com.telletec.taxion.model.ClsMessageHttpClient;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.util.ClsUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the favourite addresses in the Favorite table and synchronises them with the account:
 * getFavorits since the stored sync date, then setInsertListFavorits for the ones saved on the
 * device, then setDeleteFavorits for the ones deleted on the device. The end of a sync goes to
 * the registered IneFavorite listeners.
 */
public class CtrFavorite implements IneFavHttp {
	private final String TAG = "CtrFavorite";

	/**
	 * Delay in milliseconds before a failed request is retried (1500 ms), at most maxCalls times.
	 */
	private int timeSleepFailure = 1500;
	private int maxCalls = 3;
	private List<IneFavorite> favListeners = new ArrayList<IneFavorite>();

	private ClsFavoriteAdapter daoFav;
	private ClsFavoriteAsyncHttpClient favApi;
	private CtrConfig ctrConf;
	/**
	 * A sync asked for while one runs is made once the running one ends.
	 */
	private boolean syncing = false;
	private boolean syncAgain = false;

	public interface IneFavorite {
		void onSyncFavorite(boolean success);
	}

	public CtrFavorite(Context ctx, CtrConfig ctrConf) {
		daoFav = new ClsFavoriteAdapter(ctx);
		favApi = new ClsFavoriteAsyncHttpClient(ctx);
		favApi.addListener(this);
		this.ctrConf = ctrConf;
	}

	public ArrayList<ClsFavorite> getFavorites() {
		return daoFav.getFavorites();
	}

	/**
	 * Saves the address on the device under the name; the next sync sends it.
	 */
	public boolean saveFavorite(String name, ClsAddress address) {
		ClsFavorite fav = new ClsFavorite();
		fav.setName(name);
		fav.setAddress(address.getAddress());
		fav.setAddressNumber(address.getNumber());
		fav.setComplement(address.getComplement());
		fav.setNeighborhood(address.getNeighborhood());
		fav.setCity(address.getCity());
		fav.setState(address.getState());
		fav.setReference(address.getReference());
		fav.setLat(String.valueOf(address.getLat()));
		fav.setLng(String.valueOf(address.getLng()));
		fav.setActive(1);
		return daoFav.insertFavorite(fav);
	}

	/**
	 * Deletes the favourite on the device; the next sync deletes it on the server.
	 */
	public boolean deleteFavorite(ClsFavorite fav) {
		return daoFav.deleteFavoriteDevice(fav);
	}

	/**
	 * The favourites belong to the account: on logout they and the sync date are dropped.
	 */
	public void clearFavorite() {
		daoFav.deleteAllFavorite();
		ctrConf.saveDateSyncFavorite(null);
	}

	public void syncFavorite() {
		if (syncing) {
			syncAgain = true;
		} else {
			syncing = true;
			syncAgain = false;
			getFavorits(0);
		}
	}

	private void getFavorits(int numberCalls) {
		try {
			Date dateSync = ctrConf.getDateSyncFavorite();
			Log.i(TAG, "getFavorits: " + numberCalls + "|" + dateSync);
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sToken", App.getAppStatus().getCrypto().getTokenSalt());
			jsonParams.put("sDateSync", (dateSync == null) ? "" 
					: ClsUtil.convertDateTimeToString(dateSync, "dd/MM/yyyy HH:mm:ss"));
			favApi.getFavorits(numberCalls, dateSync, jsonParams);
		} catch (JSONException e) {
			onSyncFavorite(false);
		}
	}

	/**
	 * Sends the favourites saved on the device and not yet sent, if any.
	 */
	private void setInsertListFavorits(int numberCalls, ArrayList<ClsFavorite> lst) {
		if (lst.size() == 0) {
			setDeleteFavorits(0, daoFav.getFavoritesDeleted());
			return;
		}
		try {
			Log.i(TAG, "setInsertListFavorits: " + numberCalls + "|" + lst.size());
			JSONArray lstFav = new JSONArray();
			for (ClsFavorite fav : lst) {
				JSONObject obj = new JSONObject();
				obj.put("titulo", fav.getName());
				obj.put("rua", fav.getAddress());
				obj.put("numero", fav.getAddressNumber());
				obj.put("complemento", fav.getComplement());
				obj.put("referencia", fav.getReference());
				obj.put("bairro", fav.getNeighborhood());
				obj.put("cidade", fav.getCity());
				obj.put("estado", fav.getState());
				obj.put("latitude", fav.getLat());
				obj.put("longitude", fav.getLng());
				lstFav.put(obj);
			}
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sToken", App.getAppStatus().getCrypto().getTokenSalt());
			jsonParams.put("cFavoritosList", lstFav);
			favApi.setInsertListFavorits(numberCalls, lst, jsonParams);
		} catch (JSONException e) {
			onSyncFavorite(false);
		}
	}

	/**
	 * Sends the ids of the favourites deleted on the device, if any.
	 */
	private void setDeleteFavorits(int numberCalls, ArrayList<ClsFavorite> lst) {
		if (lst.size() == 0) {
			onSyncFavorite(true);
			return;
		}
		try {
			Log.i(TAG, "setDeleteFavorits: " + numberCalls + "|" + lst.size());
			String serie = "";
			for (ClsFavorite fav : lst) {
				serie += (serie.equals("") ? "" : ",") + fav.getFavoriteId();
			}
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sToken", App.getAppStatus().getCrypto().getTokenSalt());
			jsonParams.put("cFavoritosIDList", serie);
			favApi.setDeleteFavorits(numberCalls, lst, jsonParams);
		} catch (JSONException e) {
			onSyncFavorite(false);
		}
	}

	/**
	 * Codes 80 and 96 to 99 are transient: true when the request is to be repeated.
	 */
	private boolean retry(int numberCalls, ClsMessageHttpClient resp) {
		switch (resp.getCode()) {
		case 80:
		case 96:
		case 97:
		case 98:
		case 99:
			return numberCalls + 1 < maxCalls;
		default:
			return false;
		}
	}

	private void deleteSerie(String serie) {
		if (serie != null) {
			for (String id : serie.split(",")) {
				if (!id.trim().equals("")) {
					daoFav.deleteFavorite(Integer.parseInt(id.trim()));
				}
			}
		}
	}

	@Override
	public void onGetFavoritsHttp(final int numberCalls, Date dateSyncFavorite,
			ArrayList<ClsFavorite> lst, Date dateSyncServer, String deleteFavoriteDiffSerie,
			ClsMessageHttpClient resp) {
		Log.i(TAG, "onGetFavoritsHttp: " + resp.getCode() + "|" + resp.getDescription());
		if (resp.getCode() == 1) {
			// Store what came, drop the ids the server lists as deleted, keep its sync date.
			for (ClsFavorite fav : lst) {
				daoFav.saveFavorite(fav);
			}
			deleteSerie(deleteFavoriteDiffSerie);
			ctrConf.saveDateSyncFavorite(dateSyncServer);
			setInsertListFavorits(0, daoFav.getFavoritesNotSent());
		} else if (retry(numberCalls, resp)) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					getFavorits(numberCalls + 1);
				}
			}, timeSleepFailure);
		} else {
			onSyncFavorite(false);
		}
	}

	@Override
	public void onSetInsertListFavoritsHttp(final int numberCalls, final ArrayList<ClsFavorite> lst,
			String[] listId, ClsMessageHttpClient resp) {
		Log.i(TAG, "onSetInsertListFavoritsHttp: " + resp.getCode() + "|" + resp.getDescription());
		if (resp.getCode() == 1) {
			// The ids come in the order of the list sent.
			for (int i = 0; i < listId.length && i < lst.size(); i++) {
				daoFav.updateFavoriteId(lst.get(i).getFavoriteId(), Integer.parseInt(listId[i].trim()));
			}
			setDeleteFavorits(0, daoFav.getFavoritesDeleted());
		} else if (retry(numberCalls, resp)) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					setInsertListFavorits(numberCalls + 1, lst);
				}
			}, timeSleepFailure);
		} else {
			onSyncFavorite(false);
		}
	}

	@Override
	public void onSetDeleteFavoritsHttp(final int numberCalls, final ArrayList<ClsFavorite> lstFav,
			String serie, ClsMessageHttpClient resp) {
		Log.i(TAG, "onSetDeleteFavoritsHttp: " + resp.getCode() + "|" + resp.getDescription());
		if (resp.getCode() == 1) {
			deleteSerie(serie);
			onSyncFavorite(true);
		} else if (retry(numberCalls, resp)) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					setDeleteFavorits(numberCalls + 1, lstFav);
				}
			}, timeSleepFailure);
		} else {
			onSyncFavorite(false);
		}
	}

	private void onSyncFavorite(boolean success) {
		syncing = false;
		if (syncAgain) {
			syncFavorite();
		} else {
			for (IneFavorite ine : favListeners) {
				ine.onSyncFavorite(success);
			}
		}
	}

	public void addListener(IneFavorite listener) {
		favListeners.add(listener);
	}
}
