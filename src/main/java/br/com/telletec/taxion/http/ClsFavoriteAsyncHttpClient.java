/*
 * Sends favorite-address requests as JSON bodies to the app's API and reports each outcome to
 * registered listeners. Each public request method encodes its JSON parameters as UTF-8 bytes and
 * posts them to a path appended to the base URL read from resources. It then reads the reply
 * inside an anonymous JsonHttpResponseHandler. Success and failure paths both end in a private
 * fan-out method that calls every listener added through addListener. That call passes back the
 * caller's context arguments unchanged alongside a ClsMessageHttpClient status. A listener must be
 * added before the reply arrives, because the list is read only at that moment.
 */
package br.com.telletec.taxion.http;

import android.content.Context;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ClsFavorite;
import br.com.telletec.taxion.model.ClsMessageHttpClient;
import br.com.telletec.taxion.util.ClsUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class ClsFavoriteAsyncHttpClient extends AsyncHttpClient {

	/**
	 * Receivers of every result; the list allows duplicates, so a listener added twice is called
	 * twice per reply.
	 */
	private List<IneFavHttp> favHttpListeners = new ArrayList<IneFavHttp>();

	private Context ctx = null;

	/**
	 * Static, so each new instance rewrites it from resources for every instance; a URL can only
	 * be built after at least one constructor has run.
	 */
	private static String API_URL = null;

	public ClsFavoriteAsyncHttpClient(Context ctx) {

		this.ctx = ctx;

		ClsFavoriteAsyncHttpClient.API_URL = this.ctx.getString(R.string.api_url);

		// Timeout in milliseconds, so 22000 is 22 seconds.
		super.setTimeout(22000);

	}

	/**
	 * Plain concatenation with no separator, so "getFavorits" yields base plus "getFavorits" and
	 * the resource value must end with whatever separator the server expects.
	 */
	private String getAbsoluteUrl(String relativeUrl) {

		return API_URL + relativeUrl;

	}

	@Override
	public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		super.post(getAbsoluteUrl(url), params, responseHandler);
	}

	public void post(String url, StringEntity entity, AsyncHttpResponseHandler responseHandler) {
		// Posts the entity as the body with content type application/json, passing the stored
		// context along to the library with the request.
		super.post(this.ctx, getAbsoluteUrl(url), entity, "application/json", responseHandler);
	}

	public void post(String url, ByteArrayEntity entity, AsyncHttpResponseHandler responseHandler) {
		super.post(this.ctx, getAbsoluteUrl(url), entity, "application/json", responseHandler);
	}

	/**
	 * Bundles a status for listeners. The codes set in this file are 1 for a parsed favorites
	 * list, the server's own C value for insert and delete, 80 when a success body cannot be read,
	 * and 96 to 99 for the library's failure callbacks.
	 */
	private ClsMessageHttpClient msgHttpClient(int code, Object value, ClsMessageHttpClient.TypeMessage typeMessage, ClsMessageHttpClient.TypeResponse typeResponde, String description) {

		ClsMessageHttpClient resp = new ClsMessageHttpClient();

		resp.setCode(code);
		resp.setValue(value);
		resp.setTypeMessage(typeMessage);
		resp.setTypeReponde(typeResponde);
		resp.setDescription(description);

		return resp;

	}

	/**
	 * Downloads the favorites list; numberCalls and dateSyncFavorite are not sent but are echoed
	 * back to listeners so the caller can match each reply to its request.
	 */
	public void getFavorits(final int numberCalls, final Date dateSyncFavorite, JSONObject jsonParams) {
		
		ByteArrayEntity entity = null;

		try {
			entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
		} catch (Exception e) {}

		post("getFavorits", entity, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject res) {

				try {

					// getJSONArray throws when cFavoritosList is absent, which drops into the
					// catch and reports code 80 with null data.
					JSONArray lstFav = res.getJSONArray("cFavoritosList");

					ArrayList<ClsFavorite> lst = new ArrayList<ClsFavorite>();

					if (lstFav != null) {

						for (int i = 0; i < lstFav.length(); i++) {

							JSONObject obj = lstFav.getJSONObject(i);

							ClsFavorite fav = new ClsFavorite();

							fav.setFavoriteId(obj.getInt("favoritoID"));
							fav.setName(obj.getString("titulo"));
							fav.setAddress(obj.getString("rua"));
							fav.setAddressNumber(obj.getString("numero"));
							fav.setComplement(obj.getString("complemento"));
							fav.setReference(obj.getString("referencia"));
							fav.setNeighborhood(obj.getString("bairro"));
							fav.setCity(obj.getString("cidade"));
							fav.setState(obj.getString("estado"));
							fav.setLat(obj.getString("latitude"));
							fav.setLng(obj.getString("longitude"));
							// Every favorite received from the server is marked active with 1.
							fav.setActive(1);

							lst.add(fav);

						}

					}

					Date dateSyncServer = null;

					if(res.getString("dataSync") != null) {
						// The server time must be in day/month/year hours:minutes:seconds form to
						// match this pattern.
						dateSyncServer = ClsUtil.convertStringToDateTime(res.getString("dataSync"), "dd/MM/yyyy HH:mm:ss");
					}

					String deleteFavoriteDiffSerie = null;

					// An empty cFavoritosIDList is passed on as null, so listeners receive either
					// a non-empty ID series or null.
					if(res.getString("cFavoritosIDList") != null && !res.getString("cFavoritosIDList").equals("")) {
						deleteFavoriteDiffSerie = res.getString("cFavoritosIDList");
					}

					onGetFavoritsHttp(numberCalls, dateSyncFavorite, lst, dateSyncServer,deleteFavoriteDiffSerie,
							msgHttpClient(1, null, ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, "OK"));

				} catch (Exception e) {
					// Code 80 pairs TypeMessage.ERROR with TypeResponse.SUCCESS: the HTTP call
					// succeeded but its body did not have the expected fields.
					onGetFavoritsHttp(numberCalls, dateSyncFavorite, null, null, null,
							msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, e.getMessage()));
				}

			}

			@Override
			public void onFailure(Throwable e) {
				// Each failure overload reports its own code (96, 97 or 98), so a caller can tell
				// which library callback fired; the list, dates and series are all null.
				onGetFavoritsHttp(numberCalls, dateSyncFavorite, null, null, null,
						msgHttpClient(96, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
			}

			@Override
			public void onFailure(Throwable e, String responseBody) {
				onGetFavoritsHttp(numberCalls, dateSyncFavorite, null, null, null,
						msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				onGetFavoritsHttp(numberCalls, dateSyncFavorite, null, null, null,
						msgHttpClient(98, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
			}

		});	
	}
	
	/**
	 * Uploads favorites; lstFav is not read here but is handed back with the server reply so
	 * listeners can pair returned IDs with their local entries.
	 */
	public void setInsertListFavorits(final int numberCalls, final ArrayList<ClsFavorite> lstFav, JSONObject jsonParams) {
		
		ByteArrayEntity entity = null;

		try {
			entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
		} catch (Exception e) {}

		post("setInsertListFavorits", entity, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject res) {

				try {

					int code = res.getInt("C");
					String description = res.getString("D");

					String[] values = null;

					// Only code 1 splits V on commas, so "12,13,14" gives three IDs; any other
					// code leaves values null, while V still goes out raw as the message value.
					if(code == 1) {
						values = res.getString("V").split(",");
					}

					onSetInsertListFavoritsHttp(numberCalls, lstFav, values,
							msgHttpClient(code, res.getString("V"), ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, description));

				} catch (Exception e) {
					// A missing C, D or V field lands here with code 80 and null IDs.
					onSetInsertListFavoritsHttp(numberCalls, lstFav, null,
							msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, e.getMessage()));
				}

			}
			
			@Override
			public void onFailure(Throwable e) {
				onSetInsertListFavoritsHttp(numberCalls, lstFav, null,
						msgHttpClient(96, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
			}

			@Override
			public void onFailure(Throwable e, String responseBody) {
				onSetInsertListFavoritsHttp(numberCalls, lstFav, null,
						msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				
				onSetInsertListFavoritsHttp(numberCalls, lstFav, null,
						msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
			}

		});	
	}	

	/**
	 * Requests deletion; like the insert call, it echoes numberCalls and lstFav to listeners
	 * unchanged.
	 */
	public void setDeleteFavorits(final int numberCalls, final ArrayList<ClsFavorite> lstFav, JSONObject jsonParams) {
		
		ByteArrayEntity entity = null;

		try {
			entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
		} catch (Exception e) {}

		post("setDeleteFavorits", entity, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject res) {

				try {

					int code = res.getInt("C");
					String description = res.getString("D");

					String serie = null;

					// The series is kept only for code 1 and only when V is neither empty nor the
					// text "null", which is how a JSON null reads through getString.
					if(code == 1 && !res.getString("V").equals("null") && !res.getString("V").equals("")) {
						serie = res.getString("V");
					}

					onSetDeleteFavoritsHttp(numberCalls, lstFav, serie,
							msgHttpClient(code, res.getString("V"), ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, description));

				} catch (Exception e) {
					onSetDeleteFavoritsHttp(numberCalls, lstFav, null,
							msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, e.getMessage()));
				}

			}

			@Override
			public void onFailure(Throwable e) {
				onSetDeleteFavoritsHttp(numberCalls, lstFav, null,
						msgHttpClient(96, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
			}

			@Override
			public void onFailure(Throwable e, String responseBody) {
				onSetDeleteFavoritsHttp(numberCalls, lstFav, null,
						msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {

				onSetDeleteFavoritsHttp(numberCalls, lstFav, null,
						msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
			}

		});	
	}
	
	/**
	 * Listeners are called in the order they were added, and each receives the same list and
	 * message objects.
	 */
	private void onGetFavoritsHttp(int numberCalls, Date dateSyncFavorite, ArrayList<ClsFavorite> lst, Date dateSyncServer, String deleteFavoriteDiffSerie, ClsMessageHttpClient resp) {

		for (ClsFavoriteAsyncHttpClient.IneFavHttp listener : favHttpListeners) {
			listener.onGetFavoritsHttp(numberCalls, dateSyncFavorite, lst,dateSyncServer, deleteFavoriteDiffSerie, resp);
		}

	}

	private void onSetInsertListFavoritsHttp(int numberCalls, ArrayList<ClsFavorite> lstFav, String[] listId, ClsMessageHttpClient resp) {

		for (ClsFavoriteAsyncHttpClient.IneFavHttp listener : favHttpListeners) {
			listener.onSetInsertListFavoritsHttp(numberCalls, lstFav, listId, resp);
		}

	}

	private void onSetDeleteFavoritsHttp(int numberCalls, ArrayList<ClsFavorite> lstFav, String serie, ClsMessageHttpClient resp) {

		for (ClsFavoriteAsyncHttpClient.IneFavHttp listener : favHttpListeners) {
			listener.onSetDeleteFavoritsHttp(numberCalls, lstFav, serie,resp);
		}

	}

	/**
	 * One callback per request method; each also fires on failure, with null data arguments and
	 * the status carried in resp.
	 */
	public interface IneFavHttp {
		void onGetFavoritsHttp(int numberCalls, Date dateSyncFavorite, ArrayList<ClsFavorite> lst, Date dateSyncServer, String deleteFavoriteDiffSerie, ClsMessageHttpClient resp);
		void onSetInsertListFavoritsHttp(int numberCalls, ArrayList<ClsFavorite> lst, String[] listId, ClsMessageHttpClient resp);
		void onSetDeleteFavoritsHttp(int numberCalls, ArrayList<ClsFavorite> lstFav, String serie, ClsMessageHttpClient resp);
	}

	public void addListener(ClsFavoriteAsyncHttpClient.IneFavHttp listener) {
		favHttpListeners.add(listener);
	}

}
