/*
 * Sends dispatch, ride and business requests to one JSON web API and turns each reply into
 * callbacks on registered listeners. Each public request method serializes the caller's JSON
 * object as a UTF-8 body and posts it to the API base URL joined with a fixed method name. An
 * anonymous response handler parses the reply into rides, routes, businesses or taxi markers and
 * wraps the outcome in a ClsMessageHttpClient with a numeric code. It then calls a private fan-out
 * method that invokes the matching IneDispHttp method on every listener. Because the listener list
 * is read only when a reply arrives, listeners must be added with addListener before then. The
 * caller's numberCalls and key arguments are echoed back so that replies can be matched to
 * requests.
 */
package br.com.telletec.taxion.http;

import android.content.Context;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ClsBusiness;
import br.com.telletec.taxion.model.ClsDispatch;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.ClsMessageHttpClient;
import br.com.telletec.taxion.model.ClsMessageHttpClient.TypeMessage;
import br.com.telletec.taxion.model.ClsMessageHttpClient.TypeResponse;
import br.com.telletec.taxion.model.ClsRide;
import br.com.telletec.taxion.model.ClsRoute;
import br.com.telletec.taxion.util.ClsUtil;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps its base URL in a static field and its listeners per instance; every request method
 * returns at once and reports only through listener callbacks. The failure codes follow one
 * scheme. A received reply that cannot be parsed gives 80 (81 in getLastCorrida), marked SUCCESS
 * because the exchange itself completed. The three library failure overloads give 96 (throwable
 * only), 97 (with a text body) and 99 (with a JSON body), marked FALILURE.
 */
public class ClsDispatchAsyncHttpClient extends AsyncHttpClient{

	/**
	 * Used to read the API URL resource and passed to the library with each JSON post.
	 */
	private Context ctx;
	/**
	 * Static, so constructing any instance overwrites the base URL that every other instance uses;
	 * it is null until the first constructor runs.
	 */
	private static String API_URL=null;
	/**
	 * Listeners in registration order; duplicates are kept and each copy is called, and nothing
	 * here removes entries.
	 */
	private List<IneDispHttp> dispHttpListeners = new ArrayList<IneDispHttp>();

	/**
	 * Each method receives the caller's numberCalls unchanged and, where there is one, the
	 * request's echoed key. It also gets parsed results, or null on any error, and a message whose
	 * code and types tell success from error.
	 */
	public interface IneDispHttp {
		/**
		 * On success the message value carries the reply's V string, and dis is the caller's
		 * object passed back untouched.
		 */
		public void onGetTaxiPostHttp(int numberCalls, ClsDispatch dis, ClsMessageHttpClient resp);
		public void onSetCancelDispatchHttp(int numberCalls, String corridaId, ClsMessageHttpClient resp);
		public void onGetInfoDispatchHttp(int numberCalls, String corridaId, ClsRide ride, ClsRoute route, ClsMessageHttpClient resp);
		/**
		 * The second argument carries the reply's V field, or null on any error, not an id
		 * supplied by the caller.
		 */
		public void onGetLastOSHttp(int numberCalls, String corridaId, ClsMessageHttpClient resp);
		public void onGetInfoLastDispatchHttp(int numberCalls, ClsRide ride, ClsRoute route, ClsMessageHttpClient resp);
		public void onSetDispatchStatusRenewHttp(int numberCalls, String corridaId, ClsMessageHttpClient resp);
		public void onSetDispatchTripuladoHttp(int numberCalls, String corridaId, ClsMessageHttpClient resp);
		/**
		 * listRideSerie holds the kept ride ids, each preceded by a comma.
		 */
		public void onGetLastCorridaHttp(int numberCalls, ArrayList<ClsRide> ride,String listRideSerie, ClsMessageHttpClient resp);
		/**
		 * On success the message value is the F of a terminator entry if the reply had one,
		 * otherwise null.
		 */
		public void onGetListBusinessNameHttp(int numberCalls, String filter, ArrayList<ClsBusiness> bus, ClsMessageHttpClient resp);
		public void onGetBusinessNameHttp(int numberCalls, String code, String name, ClsMessageHttpClient resp);
		public void onSetRemoveDispatchHttp(int numberCalls, String corridaId, ClsMessageHttpClient resp);
		/**
		 * On success the list of taxi markers travels as the message value, not as a parameter.
		 */
		public void onGetVtrsPerimeterHttp(int numberCalls, String lat,String lon, ClsMessageHttpClient resp);
	}

	/**
	 * Reads the base URL from the api_url string resource before any request can be built from it.
	 */
	public ClsDispatchAsyncHttpClient(Context ctx) {
		this.ctx = ctx;
		ClsDispatchAsyncHttpClient.API_URL = this.ctx.getString(R.string.api_url);
		// Timeout of 22000 ms, that is 22 seconds, for every request made through this client.
		super.setTimeout(22000);
	}

	/**
	 * Plain concatenation with no separator added, so the resource must already end with whatever
	 * the method names need, such as a trailing slash before "getLastOS".
	 */
	private String getAbsoluteUrl(String method) {
		return API_URL + method;
	}


	/**
	 * Prefixes the relative url with the base URL in both branches.
	 */
	@Override
	public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		// A null params selects the library overload without parameters instead of passing null
		// through.
		if(params!=null){
			super.get(getAbsoluteUrl(url), params, responseHandler);
		}else{
			super.get(getAbsoluteUrl(url), responseHandler);
		}
	}

	/**
	 * Same prefixing for form-style posts; params are passed on as given.
	 */
	@Override
	public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		super.post(getAbsoluteUrl(url), params, responseHandler);
	}
	
	/**
	 * Posts a string body labelled application/json and passes ctx as the request's Android
	 * context.
	 */
	public void post(String url,  StringEntity entity, AsyncHttpResponseHandler responseHandler) {
		super.post(this.ctx, getAbsoluteUrl(url), entity, "application/json", responseHandler);
	}
	
	/**
	 * Byte-array variant, used by every request method in this class, with the same
	 * application/json content type.
	 */
	public void post(String url,  ByteArrayEntity entity, AsyncHttpResponseHandler responseHandler) {
		super.post(this.ctx, getAbsoluteUrl(url), entity, "application/json", responseHandler);
	}

	/**
	 * Builds the message each callback receives. typeResponde tells whether the HTTP exchange
	 * completed (SUCCESS) or the library reported an error (FALILURE), while typeMessage tells
	 * whether the content is OK or an ERROR.
	 */
	private ClsMessageHttpClient msgHttpClient(int code, Object value, TypeMessage typeMessage, TypeResponse typeResponde, String description){
		ClsMessageHttpClient resp = new ClsMessageHttpClient();
		resp.setCode(code);
		resp.setValue(value);
		resp.setTypeMessage(typeMessage);
		resp.setTypeReponde(typeResponde);
		resp.setDescription(description);
		return resp;
	}

	/**
	 * Posts to getTaxiPost. A parsed reply gives the listener code C, description D and value V.
	 */
	public void getTaxiPost(final int numberCalls, final ClsDispatch dis, JSONObject jsonParams){
		
		ByteArrayEntity par = null;
		// Any exception while encoding leaves par null, and the post below is still made with par
		// null; every request method below repeats this step.
		try {	
			par = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));	
		} catch (Exception e) {}
		
		post("getTaxiPost", par,new JsonHttpResponseHandler() {
			// The reply must be a JSON object holding C, D and V; a missing key throws and turns
			// into code 80, with the exception message as description.
			@Override
			public void onSuccess(JSONObject result) {
				try {
					// getInt accepts either a JSON number or a numeric string such as "5".
					int code = result.getInt("C");
					String description = result.getString("D");
					onGetTaxiPostHttp(numberCalls, dis, msgHttpClient(code, result.getString("V"), TypeMessage.OK, TypeResponse.SUCCESS, description));
				} catch (Exception e) {	
					// TypeResponse stays SUCCESS because the server answered; only its content
					// could not be read.
					onGetTaxiPostHttp(numberCalls, dis, msgHttpClient(80, null, TypeMessage.ERROR, TypeResponse.SUCCESS, e.getMessage()));	
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				// Code 96: the library failed with only a throwable to report.
				onGetTaxiPostHttp(numberCalls, dis, msgHttpClient(96, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
			
			@Override
			public void onFailure(Throwable e, String responseBody) {
				// Code 97: the failure came with a text body, which is not passed on.
				onGetTaxiPostHttp(numberCalls, dis, msgHttpClient(97, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				// Code 99: the failure came with a JSON object body, which is not passed on
				// either.
				onGetTaxiPostHttp(numberCalls, dis, msgHttpClient(99, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
				
		});
	}

	/**
	 * Posts to getInfoDispatch. When the reply's errorNumber is the string "1", it fills a ClsRide
	 * with the dispatch details and a ClsRoute with the vehicle's GPS fix, both tagged with the
	 * caller's corridaId, and sends code 1 with corridaId as the message value.
	 */
	public void getInfoDispatch(final int numberCalls, final String corridaId, JSONObject jsonParams){
	
		ByteArrayEntity par = null;
		try {	
			par = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));	
		} catch (Exception e) {}

		post("getInfoDispatch", par,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject result) {
				try {
					
					// Any errorNumber other than "1" is read as an int to become the error code,
					// with erro as description; errorNumber "3" gives code 3. A null result also
					// takes the else branch, where getInt throws and the catch reports code 80, as
					// does a non-numeric errorNumber.
					if(result != null && result.getString("errorNumber").equals("1")){
						
						// Every getString below is required: one absent key throws, discards the
						// partly filled ride and route, and reports code 80.
						ClsRide ride = new ClsRide();
						ClsRoute route = new ClsRoute();
							
						//Preenche ride
						ride.setCorridaId(corridaId);
						ride.setOs(result.getString("numCham"));
						ride.setBusinessName(result.getString("businessName"));
						ride.setCoopName(result.getString("coopName"));
						ride.setPassenger(result.getString("passenger"));
						ride.setAddress(result.getString("address"));
						ride.setAddressNumber(result.getString("addressNumber"));
						ride.setAddressComplement(result.getString("addressComplement"));
						ride.setNeighborhood(result.getString("neighborhood"));
						ride.setCity(result.getString("city"));
						ride.setState(result.getString("state"));
						ride.setReference(result.getString("reference"));
						ride.setPhone_1(result.getString("phone_1"));
						ride.setPhone_2(result.getString("phone_2"));
						ride.setCellphone(result.getString("cellphone"));
						ride.setUserName(result.getString("userName"));
						ride.setDestiny(result.getString("destiny"));
						ride.setVoucher(result.getString("voucher"));
						ride.setPayment(result.getString("payment"));
						ride.setCc(result.getString("cc"));
						ride.setRegistration(result.getString("registration"));
						ride.setFlgStatus(result.getString("flgStatus"));
						ride.setPrevisionDate(result.getString("previsionDate"));
						ride.setSolicityDate(result.getString("solicityDate"));
						ride.setPa(result.getString("pA"));
						ride.setTime(result.getString("time"));
						ride.setError(result.getString("erro"));
						ride.setErrorNumber(result.getString("errorNumber"));
						ride.setVtr(result.getString("titulo"));
						
						ride.setLat(result.getString("lat"));
						ride.setLng(result.getString("lng"));
						
						ride.setDriversName(result.getString("driversName"));
						ride.setPlaca(result.getString("placa"));
						ride.setCoopPhone(result.getString("coopPhone"));
						ride.setM_phone_1(result.getString("m_phone_1"));
						ride.setProg(result.getString("prog"));
						
						//Preenche route
						route.setCorridaId(corridaId);
						// dataGPS is parsed with the day/month/year 24-hour pattern given here.
						route.setDate(ClsUtil.convertStringToDateTime(result.getString("dataGPS"),"dd/MM/yyyy HH:mm:ss"));
						// latVtr and lngVtr pass through ClsUtil.correctPosition, while the ride's
						// lat and lng above are stored exactly as received.
						route.setLat(ClsUtil.correctPosition(result.getString("latVtr")));
						route.setLng(ClsUtil.correctPosition(result.getString("lngVtr")));
						// The route reuses flgStatus, so the ride and the route report the same
						// status.
						route.setStatus(result.getString("flgStatus"));
						
						//Dispara evento
						onGetInfoDispatchHttp(numberCalls, corridaId, ride, route, msgHttpClient(1,corridaId,TypeMessage.OK,TypeResponse.SUCCESS,"OK"));
					
					}else{						
						onGetInfoDispatchHttp(numberCalls, corridaId, null, null, msgHttpClient(result.getInt("errorNumber"),null,TypeMessage.ERROR,TypeResponse.SUCCESS,result.getString("erro")));
					}
					
				} catch (Exception e) {	
					// On this path, and when a listener throws during the success callback above,
					// every listener receives code 80 with null ride and route.
					onGetInfoDispatchHttp(numberCalls, corridaId, null, null, msgHttpClient(80, null, TypeMessage.ERROR, TypeResponse.SUCCESS, e.getMessage()));
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				onGetInfoDispatchHttp(numberCalls, corridaId, null, null, msgHttpClient(96, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
			
			@Override
			public void onFailure(Throwable e, String responseBody) {
				onGetInfoDispatchHttp(numberCalls, corridaId, null, null, msgHttpClient(97, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				onGetInfoDispatchHttp(numberCalls, corridaId, null, null, msgHttpClient(99, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
				
		});
	}

	/**
	 * Works like getInfoDispatch but takes no id from the caller. The ride's corridaId comes from
	 * the reply's own corridaId key and is copied to the route. The success message value is null
	 * rather than an id.
	 */
	public void getInfoLastDispatch(final int numberCalls, JSONObject jsonParams){
	
		ByteArrayEntity par = null;
		try {	
			par = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));	
		} catch (Exception e) {}

		post("getInfoLastDispatch", par,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject result) {
				try {
					
					// Same success test and error mapping as getInfoDispatch, including code 80
					// for a null reply.
					if(result != null && result.getString("errorNumber").equals("1")){
						
						ClsRide ride = new ClsRide();
						ClsRoute route = new ClsRoute();
							
						//Preenche ride
						ride.setCorridaId(result.getString("corridaId"));
						ride.setOs(result.getString("numCham"));
						ride.setBusinessName(result.getString("businessName"));
						ride.setCoopName(result.getString("coopName"));
						ride.setPassenger(result.getString("passenger"));
						ride.setAddress(result.getString("address"));
						ride.setAddressNumber(result.getString("addressNumber"));
						ride.setAddressComplement(result.getString("addressComplement"));
						ride.setNeighborhood(result.getString("neighborhood"));
						ride.setCity(result.getString("city"));
						ride.setState(result.getString("state"));
						ride.setReference(result.getString("reference"));
						ride.setPhone_1(result.getString("phone_1"));
						ride.setPhone_2(result.getString("phone_2"));
						ride.setCellphone(result.getString("cellphone"));
						ride.setUserName(result.getString("userName"));
						ride.setDestiny(result.getString("destiny"));
						ride.setVoucher(result.getString("voucher"));
						ride.setPayment(result.getString("payment"));
						ride.setCc(result.getString("cc"));
						ride.setRegistration(result.getString("registration"));
						ride.setFlgStatus(result.getString("flgStatus"));
						ride.setPrevisionDate(result.getString("previsionDate"));
						ride.setSolicityDate(result.getString("solicityDate"));
						ride.setPa(result.getString("pA"));
						ride.setTime(result.getString("time"));
						ride.setError(result.getString("erro"));
						ride.setErrorNumber(result.getString("errorNumber"));
						ride.setVtr(result.getString("titulo"));
						
						ride.setLat(result.getString("lat"));
						ride.setLng(result.getString("lng"));
						
						ride.setDriversName(result.getString("driversName"));
						ride.setPlaca(result.getString("placa"));
						ride.setCoopPhone(result.getString("coopPhone"));
						ride.setM_phone_1(result.getString("m_phone_1"));
						ride.setProg(result.getString("prog"));
						
						//Preenche route
						route.setCorridaId(ride.getCorridaId());
						// Same date pattern and position correction as getInfoDispatch.
						route.setDate(ClsUtil.convertStringToDateTime(result.getString("dataGPS"),"dd/MM/yyyy HH:mm:ss"));
						route.setLat(ClsUtil.correctPosition(result.getString("latVtr")));
						route.setLng(ClsUtil.correctPosition(result.getString("lngVtr")));
						route.setStatus(result.getString("flgStatus"));
						
						//Dispara evento
						onGetInfoLastDispatchHttp(numberCalls, ride, route, msgHttpClient(1,null,TypeMessage.OK,TypeResponse.SUCCESS,"OK"));
					
					}else{						
						onGetInfoLastDispatchHttp(numberCalls, null, null, msgHttpClient(result.getInt("errorNumber"),null,TypeMessage.ERROR,TypeResponse.SUCCESS,result.getString("erro")));
					}
					
				} catch (Exception e) {	
					// A listener exception thrown during the success callback is also caught here,
					// so the same event is sent again to all listeners as code 80.
					onGetInfoLastDispatchHttp(numberCalls, null, null, msgHttpClient(80, null, TypeMessage.ERROR, TypeResponse.SUCCESS, e.getMessage()));
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				onGetInfoLastDispatchHttp(numberCalls, null, null, msgHttpClient(96, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
			
			@Override
			public void onFailure(Throwable e, String responseBody) {
				onGetInfoLastDispatchHttp(numberCalls, null, null, msgHttpClient(97, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				onGetInfoLastDispatchHttp(numberCalls, null, null, msgHttpClient(99, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
				
		});
	}

	/**
	 * Posts to setCancelDispatch. A parsed reply gives code C and description D with a null value,
	 * and corridaId is only echoed.
	 */
	public void setCancelDispatch(final int numberCalls, final String corridaId, JSONObject jsonParams){
		
		ByteArrayEntity par = null;
		try {	
			par = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));	
		} catch (Exception e) {}
		
		post("setCancelDispatch", par,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject result) {
				try {
					int code = result.getInt("C");
					String description = result.getString("D");
					onSetCancelDispatchHttp(numberCalls, corridaId, msgHttpClient(code, null, TypeMessage.OK, TypeResponse.SUCCESS, description));
				} catch (Exception e) {	
					// The exception message becomes the description, so its text depends on which
					// JSON key was missing.
					onSetCancelDispatchHttp(numberCalls, corridaId, msgHttpClient(80, null, TypeMessage.ERROR, TypeResponse.SUCCESS, e.getMessage()));	
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				onSetCancelDispatchHttp(numberCalls, corridaId, msgHttpClient(96, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
			
			@Override
			public void onFailure(Throwable e, String responseBody) {
				onSetCancelDispatchHttp(numberCalls, corridaId, msgHttpClient(97, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				onSetCancelDispatchHttp(numberCalls, corridaId, msgHttpClient(99, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
				
		});
	}

	/**
	 * Posts to getLastOS. Only C and D build the message; V is handed to listeners in the id
	 * parameter.
	 */
	public void getLastOS(final int numberCalls, JSONObject jsonParams){
		
		ByteArrayEntity par = null;
		try {	
			par = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));	
		} catch (Exception e) {}
		
		post("getLastOS", par,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject result) {
				try {
					int code = result.getInt("C");
					String description = result.getString("D");
					// V is read before the message is built, so a reply without V fails as code 80
					// even when C and D are present.
					onGetLastOSHttp(numberCalls, result.getString("V"), msgHttpClient(code, null, TypeMessage.OK, TypeResponse.SUCCESS, description));
				} catch (Exception e) {	
					// On any error the id parameter is null, so numberCalls is the only way to
					// match this reply to its request.
					onGetLastOSHttp(numberCalls, null, msgHttpClient(80, null, TypeMessage.ERROR, TypeResponse.SUCCESS, e.getMessage()));	
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				onGetLastOSHttp(numberCalls, null, msgHttpClient(96, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
			
			@Override
			public void onFailure(Throwable e, String responseBody) {
				onGetLastOSHttp(numberCalls, null, msgHttpClient(97, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				onGetLastOSHttp(numberCalls, null, msgHttpClient(99, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
				
		});
	}

	/**
	 * The reply's V becomes the message value. The caller's corridaId is only passed back.
	 */
	public void setDispatchTripulado(final int numberCalls, final String corridaId, JSONObject jsonParams){
		
		// Same encoding step as getTaxiPost.
		ByteArrayEntity par = null;
		try {	
			par = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));	
		} catch (Exception e) {}
		
		post("setDispatchTripulado", par,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject result) {
				// C, D and V are all required; lacking any one yields code 80 whatever C says.
				try {
					int code = result.getInt("C");
					String description = result.getString("D");
					onSetDispatchTripuladoHttp(numberCalls, corridaId, msgHttpClient(code, result.getString("V"), TypeMessage.OK, TypeResponse.SUCCESS, description));
				} catch (Exception e) {	
					onSetDispatchTripuladoHttp(numberCalls, corridaId, msgHttpClient(80, null, TypeMessage.ERROR, TypeResponse.SUCCESS, e.getMessage()));	
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				onSetDispatchTripuladoHttp(numberCalls, corridaId, msgHttpClient(96, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
			
			@Override
			public void onFailure(Throwable e, String responseBody) {
				onSetDispatchTripuladoHttp(numberCalls, corridaId, msgHttpClient(97, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				onSetDispatchTripuladoHttp(numberCalls, corridaId, msgHttpClient(99, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
				
		});
	}
	
	/**
	 * Posts to setDispatchStatusRenew with the same C/D/V mapping as setDispatchTripulado, echoing
	 * corridaId.
	 */
	public void setDispatchStatusRenew(final int numberCalls, final String corridaId, JSONObject jsonParams){
		
		ByteArrayEntity par = null;
		try {	
			par = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));	
		} catch (Exception e) {}
		
		post("setDispatchStatusRenew", par,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject result) {
				try {
					int code = result.getInt("C");
					String description = result.getString("D");
					onSetDispatchStatusRenewHttp(numberCalls, corridaId, msgHttpClient(code, result.getString("V"), TypeMessage.OK, TypeResponse.SUCCESS, description));
				} catch (Exception e) {	
					onSetDispatchStatusRenewHttp(numberCalls, corridaId, msgHttpClient(80, null, TypeMessage.ERROR, TypeResponse.SUCCESS, e.getMessage()));	
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				onSetDispatchStatusRenewHttp(numberCalls, corridaId, msgHttpClient(96, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
			
			@Override
			public void onFailure(Throwable e, String responseBody) {
				onSetDispatchStatusRenewHttp(numberCalls, corridaId, msgHttpClient(97, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				onSetDispatchStatusRenewHttp(numberCalls, corridaId, msgHttpClient(99, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
				
		});
	}
	/**
	 * Posts to getLastCorrida and expects a JSON array. Elements whose errorNumber is not "1" are
	 * skipped, so code 1 can come with fewer rides than there were elements.
	 */
	public void getLastCorrida(final int numberCalls,JSONObject jsonParams){
		
		ByteArrayEntity par = null;
		try {	
			par = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));	
		} catch (Exception e) {}
		
		post("getLastCorrida", par,new JsonHttpResponseHandler() {
			// Only the array form of onSuccess is overridden here, so the success path expects the
			// body to be a JSON array.
			@Override
			public void onSuccess(JSONArray result) {
				try {
					
					StringBuilder listRideSerie = new StringBuilder();
					ArrayList<ClsRide> lst = new ArrayList<ClsRide>();
					
					// Elements (corridaId 10, errorNumber "1"), (11, "2") and (12, "1") yield two
					// rides and listRideSerie ",10,12"; an empty array yields an empty list, ""
					// and code 1.
					for (int x = 0; x < result.length(); x++) {

						JSONObject json_data = result.getJSONObject(x);
						// getJSONObject throws for an element that is not an object, and getString
						// throws when errorNumber is missing; either way all rides parsed so far
						// are dropped and code 81 is reported.
						if(json_data != null && json_data.getString("errorNumber").equals("1")){
						
							ClsRide ride = new ClsRide();
													
							ride.setFlgStatus("-1"); //Last ride
							// Only the fields set below are filled for these entries.
							ride.setCorridaId(json_data.getString("corridaId"));
							ride.setAddress(json_data.getString("address"));
							ride.setAddressNumber(json_data.getString("addressNumber"));
							ride.setNeighborhood(json_data.getString("neighborhood"));
							ride.setCity(json_data.getString("city"));
							ride.setReference(json_data.getString("reference"));
							ride.setDestiny(json_data.getString("destiny"));
							ride.setSolicityDate(json_data.getString("solicityDate"));
							ride.setPrevisionDate(json_data.getString("previsionDate"));
							ride.setError(json_data.getString("erro"));
							ride.setErrorNumber(json_data.getString("errorNumber"));
							ride.setProg(json_data.getString("prog"));
							
							// The comma comes before each id, so the string starts with a comma
							// whenever any ride is kept.
							listRideSerie.append("," + ride.getCorridaId());
							
							lst.add(ride);
						}			

					}
				
					//Dispara evento
					onGetLastCorridaHttp(numberCalls,lst,listRideSerie.toString(),msgHttpClient(1, null, TypeMessage.OK, TypeResponse.SUCCESS, "OK"));
					
					
				} catch (Exception e) {	
					// Code 81 rather than 80 marks a parse failure of this list reply.
					onGetLastCorridaHttp(numberCalls,null,null,msgHttpClient(81, null, TypeMessage.ERROR, TypeResponse.SUCCESS, e.getMessage()));
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				onGetLastCorridaHttp(numberCalls,null,null,msgHttpClient(96, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
			
			@Override
			public void onFailure(Throwable e, String responseBody) {
				onGetLastCorridaHttp(numberCalls,null,null,msgHttpClient(97, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				onGetLastCorridaHttp(numberCalls,null,null,msgHttpClient(99, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
				
		});
	}

	/**
	 * Posts to getListBusinessName, echoing filter to listeners. The array reply becomes a list of
	 * ClsBusiness, each with name F and code C.
	 */
	public void getListBusinessName(final int numberCalls, final String filter, JSONObject jsonParams){
		
		ByteArrayEntity par = null;
		try {	
			par = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));	
		} catch (Exception e) {}
		
		post("getListBusinessName", par,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray result) {
				try {
					ArrayList<ClsBusiness> lst = new ArrayList<ClsBusiness>();
					
					for (int x = 0; x < result.length(); x++) {
						
						JSONObject json_data = result.getJSONObject(x);
						ClsBusiness bus = new ClsBusiness();

						// An entry with C "0" ends the list: the callback fires at once with the
						// entries gathered so far and that entry's F as the message value, and any
						// later entries are ignored. With [{C "7", F "A"}, {C "0", F "x"}, {C "9",
						// F "B"}], listeners get one business and value "x".
						if(json_data.getString("C").equals("0")){  //last element receive information
							onGetListBusinessNameHttp(numberCalls, filter, lst, msgHttpClient(1, json_data.getString("F"), TypeMessage.OK, TypeResponse.SUCCESS, "OK"));
							return;
						} else{
							bus.setName(json_data.getString("F"));
							bus.setCode(json_data.getString("C"));
						}
						
						lst.add(bus);
					}
					
					//Dispara evento
					onGetListBusinessNameHttp(numberCalls, filter, lst, msgHttpClient(1, null, TypeMessage.OK, TypeResponse.SUCCESS, "OK"));
			
				} catch (Exception e) {	
					// A listener exception thrown inside the loop's early callback is caught here
					// too, giving a second, code 80 event.
					onGetListBusinessNameHttp(numberCalls, filter, null, msgHttpClient(80, null, TypeMessage.ERROR, TypeResponse.SUCCESS, e.getMessage()));
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				onGetListBusinessNameHttp(numberCalls, filter, null, msgHttpClient(96, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
			
			@Override
			public void onFailure(Throwable e, String responseBody) {
				onGetListBusinessNameHttp(numberCalls, filter, null, msgHttpClient(97, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
			
			// This failure overload takes a JSONArray body, matching the array reply; code 99 as
			// elsewhere.
			@Override
			public void onFailure(Throwable e, JSONArray errorResponse) {
				onGetListBusinessNameHttp(numberCalls, filter, null, msgHttpClient(99, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
				
		});
	}

	/**
	 * Posts to getBusinessName. The reply's F becomes the name, code 1 is reported whenever F is
	 * present, and the caller's code is echoed.
	 */
	public void getBusinessName(final int numberCalls, final String code, JSONObject jsonParams){
		
		ByteArrayEntity par = null;
		try {	
			par = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));	
		} catch (Exception e) {}
		
		post("getBusinessName", par,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject result) {
				try {
					//Dispara evento
					onGetBusinessNameHttp(numberCalls, code, result.getString("F"), msgHttpClient(1, null, TypeMessage.OK, TypeResponse.SUCCESS, "OK"));
			
				} catch (Exception e) {	
					onGetBusinessNameHttp(numberCalls, code, null, msgHttpClient(80, null, TypeMessage.ERROR, TypeResponse.SUCCESS, e.getMessage()));
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				onGetBusinessNameHttp(numberCalls, code, null, msgHttpClient(96, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
			
			@Override
			public void onFailure(Throwable e, String responseBody) {
				onGetBusinessNameHttp(numberCalls, code, null, msgHttpClient(97, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				onGetBusinessNameHttp(numberCalls, code, null, msgHttpClient(99, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
				
		});
	}

	/**
	 * Posts to setRemoveDispatch with the same C/D mapping and null value as setCancelDispatch.
	 */
	public void setRemoveDispatch(final int numberCalls, final String corridaId, JSONObject jsonParams){
		
		ByteArrayEntity par = null;
		try {	
			par = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));	
		} catch (Exception e) {}
		
		post("setRemoveDispatch", par,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject result) {
				try {
					int code = result.getInt("C");
					String description = result.getString("D");
					onSetRemoveDispatchHttp(numberCalls, corridaId, msgHttpClient(code, null, TypeMessage.OK, TypeResponse.SUCCESS, description));
				} catch (Exception e) {	
					onSetRemoveDispatchHttp(numberCalls, corridaId, msgHttpClient(80, null, TypeMessage.ERROR, TypeResponse.SUCCESS, e.getMessage()));	
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				onSetRemoveDispatchHttp(numberCalls, corridaId, msgHttpClient(96, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
			
			@Override
			public void onFailure(Throwable e, String responseBody) {
				onSetRemoveDispatchHttp(numberCalls, corridaId, msgHttpClient(97, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				onSetRemoveDispatchHttp(numberCalls, corridaId, msgHttpClient(99, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
				
		});
	}
	
	/**
	 * Posts to getVtrsPerimeter. Each array element becomes a ClsMarkerTaxi, and the list goes out
	 * as the message value with a null description, with the caller's lat and lon echoed.
	 */
	public void getVtrsPerimeter(final int numberCalls, final String lat,final String lon, JSONObject jsonParams){
		
		ByteArrayEntity par = null;
		try {	
			par = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));	
		} catch (Exception e) {}
		
		post("getVtrsPerimeter", par,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray result) {
				try {
					
					List<ClsMarkerTaxi> lst = new ArrayList<ClsMarkerTaxi>();
					
					for (int x = 0; x < result.length(); x++) {
						JSONObject json_data = result.getJSONObject(x);
						
						ClsMarkerTaxi maker = new ClsMarkerTaxi();
						// Commas are replaced by dots before parsing, so "-23,5" becomes -23.5; a
						// value that still is not a number throws and fails the whole reply as
						// code 80.
						maker.setPosition(new LatLng(Double.parseDouble(json_data.getString("Lat").replaceAll(",", ".")), Double.parseDouble(json_data.getString("Lng").replaceAll(",", "."))));
						maker.setStatus(json_data.getString("Status"));
						
						// Status "S" picks the busy pin; every other status, an empty one
						// included, gets the free pin.
						if(maker.getStatus().equals("S")){
							maker.setIco(R.drawable.taxi_pin_busy);
						}else{
							maker.setIco(R.drawable.taxi_pin_free);
						}
	
						lst.add(maker);		
					}
						
					//Dispara evento
					onGetVtrsPerimeterHttp(numberCalls, lat, lon, msgHttpClient(1, lst, TypeMessage.OK, TypeResponse.SUCCESS, null));
					
				} catch (Exception e) {	
					// One bad element discards every marker already built; listeners get no
					// partial list.
					onGetVtrsPerimeterHttp(numberCalls, lat, lon, msgHttpClient(80, null, TypeMessage.ERROR, TypeResponse.SUCCESS, e.getMessage()));
				}
			}
			
			@Override
			public void onFailure(Throwable e) {
				onGetVtrsPerimeterHttp(numberCalls, lat, lon, msgHttpClient(96, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
			
			@Override
			public void onFailure(Throwable e, String responseBody) {
				onGetVtrsPerimeterHttp(numberCalls, lat, lon, msgHttpClient(97, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				onGetVtrsPerimeterHttp(numberCalls, lat, lon, msgHttpClient(99, null, TypeMessage.ERROR, TypeResponse.FALILURE, e.getMessage()));
			}
				
		});
	}
		
	
	/**
	 * Each fan-out method calls every registered listener in registration order, on the thread
	 * running the response handler. If a listener throws, the remaining listeners are skipped for
	 * that call.
	 */
	private void onGetTaxiPostHttp(int numberCalls, ClsDispatch dis, ClsMessageHttpClient resp) {
		 for(IneDispHttp listener:dispHttpListeners)
			 listener.onGetTaxiPostHttp(numberCalls, dis, resp);
	}
	
	private void onSetCancelDispatchHttp(int numberCalls,  String corridaId, ClsMessageHttpClient resp) {
		 for(IneDispHttp listener:dispHttpListeners)
			 listener.onSetCancelDispatchHttp(numberCalls, corridaId, resp);
	}
	
	private void onGetInfoDispatchHttp(int numberCalls,  String corridaId, ClsRide ride, ClsRoute route, ClsMessageHttpClient resp) {
		 for(IneDispHttp listener:dispHttpListeners)
			 listener.onGetInfoDispatchHttp(numberCalls, corridaId, ride, route, resp);
	}

	
	/**
	 * Forwards the reply's V in the corridaId slot, as set up in getLastOS.
	 */
	private void onGetLastOSHttp(int numberCalls,  String corridaId, ClsMessageHttpClient resp) {
		 for(IneDispHttp listener:dispHttpListeners)
			 listener.onGetLastOSHttp(numberCalls, corridaId, resp);
	}

	private void onGetInfoLastDispatchHttp(int numberCalls, ClsRide ride, ClsRoute route, ClsMessageHttpClient resp) {
		 for(IneDispHttp listener:dispHttpListeners)
			 listener.onGetInfoLastDispatchHttp(numberCalls,ride, route, resp);
	}
	
	private void onSetDispatchStatusRenewHttp(int numberCalls, String corridaId, ClsMessageHttpClient resp) {
		 for(IneDispHttp listener:dispHttpListeners)
			 listener.onSetDispatchStatusRenewHttp(numberCalls,corridaId, resp);
	}
	
	private void onSetDispatchTripuladoHttp(int numberCalls, String corridaId, ClsMessageHttpClient resp) {
		 for(IneDispHttp listener:dispHttpListeners)
			 listener.onSetDispatchTripuladoHttp(numberCalls,corridaId, resp);
	}
	
	/**
	 * ride and listRideSerie are either both set (code 1) or both null (error codes).
	 */
	private void onGetLastCorridaHttp(int numberCalls,ArrayList<ClsRide> ride,String listRideSerie, ClsMessageHttpClient resp) {
		 for(IneDispHttp listener:dispHttpListeners)
			 listener.onGetLastCorridaHttp(numberCalls,ride,listRideSerie, resp);
	}
	
	private void onGetListBusinessNameHttp(int numberCalls, String filter, ArrayList<ClsBusiness> bus, ClsMessageHttpClient resp) {
		 for(IneDispHttp listener:dispHttpListeners)
			 listener.onGetListBusinessNameHttp(numberCalls,filter, bus, resp);
	}
	
	private void onGetBusinessNameHttp(int numberCalls, String code, String name, ClsMessageHttpClient resp) {
		 for(IneDispHttp listener:dispHttpListeners)
			 listener.onGetBusinessNameHttp(numberCalls, code, name, resp);
	}
	
	private void onSetRemoveDispatchHttp(int numberCalls, String corridaId, ClsMessageHttpClient resp) {
		 for(IneDispHttp listener:dispHttpListeners)
			 listener.onSetRemoveDispatchHttp(numberCalls, corridaId, resp);
	}
	
	/**
	 * The marker list reaches listeners only inside resp's value.
	 */
	private void onGetVtrsPerimeterHttp(int numberCalls, String lat, String lon, ClsMessageHttpClient resp) {
		 for(IneDispHttp listener:dispHttpListeners)
			 listener.onGetVtrsPerimeterHttp(numberCalls, lat, lon, resp);
	}
	
	/**
	 * Appends without a duplicate check, so a listener added twice receives each event twice.
	 */
	public void addListener(IneDispHttp listener){
		this.dispHttpListeners.add(listener);
	}
}
