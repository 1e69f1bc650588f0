/*
 * Issues geocoding GET requests and forwards the raw JSON reply to registered listeners. A request
 * URL is the resource base, then the given path, then a /json suffix. The handler in geocode turns
 * success or failure into a call on each IneGMapsHttp listener. That call echoes the origin point
 * and the lookup type so callers can match replies to requests.
 */
package br.com.telletec.taxion.http;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.IneGMaps;
import br.com.telletec.taxion.ui.AppSingleton;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ClsGMapsAsyncHttpClient extends AsyncHttpClient {

  private List<IneGMapsHttp> gMapsHttpListeners = new ArrayList<IneGMapsHttp>();
  /**
   * Read during class initialization, so AppSingleton must already hold a context before this
   * class is first touched.
   */
  static final String API_URL = AppSingleton.getContext().getString(R.string.gmaps_url);
	static final String API_FORMAT = "/json";

  public ClsGMapsAsyncHttpClient() {
    super.setTimeout(25000);
  }

  private String getAbsoluteUrl(String relativeUrl) {
    // For example, "geocode" becomes base plus "geocode/json".
    return API_URL + relativeUrl + API_FORMAT;
  }

  @Override
  public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    // A null params selects the overload that sends no query string.
    if(params != null) {
      super.get(getAbsoluteUrl(url), params, responseHandler);
    } else {
      super.get(getAbsoluteUrl(url), responseHandler);
    }
  }
  
  @Override
  public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    super.post(getAbsoluteUrl(url), params, responseHandler);
  }
  
  public void geocode(final LatLng latLngOri, final IneGMapsHttp.TypeFindGeocode type, RequestParams params) {
    get("geocode", params, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(JSONObject res) {
        // The whole body is passed on as text, leaving parsing to the listeners.
        onGeocodeHttp(IneGMaps.TypeRespGMaps.SUCESS, latLngOri, res.toString(), type);
      }
      
      @Override
      public void onFailure(Throwable e, JSONObject errorResponse) {
        // Both failure overloads report FAILURE with a null result.
        onGeocodeHttp(IneGMaps.TypeRespGMaps.FAILURE, latLngOri, null, type);
      }

      @Override
      public void onFailure(Throwable throwable, String responseString) {
        onGeocodeHttp(IneGMaps.TypeRespGMaps.FAILURE, latLngOri, null, type);
      }
    });
  }
  
  private void onGeocodeHttp(IneGMaps.TypeRespGMaps typeResp, LatLng latLngOri, String result, IneGMapsHttp.TypeFindGeocode type) {
    for (IneGMapsHttp listener : gMapsHttpListeners) {
      listener.onGeocodeHttp(typeResp, latLngOri, result, type);
    }
  }

  public interface IneGMapsHttp {
    /**
     * The lookup type is only echoed back to listeners; it does not change the request that is
     * sent.
     */
    enum TypeFindGeocode {
      GOOGLE, MAPLINK
    }
    void onGeocodeHttp(IneGMaps.TypeRespGMaps typeResp, LatLng latLngOri, String result, TypeFindGeocode type);
  }

  public void addListener(ClsGMapsAsyncHttpClient.IneGMapsHttp listener) {
    gMapsHttpListeners.add(listener);
  }

}
