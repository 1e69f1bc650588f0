/*
 * Posts JSON geocoding requests to GetAddressWithNamePost under a base URL from resources and
 * forwards the reply text to listeners. geocode encodes its parameters as UTF-8 bytes and posts
 * them as application/json. Its handler calls every IneMapLinkHttp listener with a SUCESS or
 * FAILURE type plus the origin point it was given. Both the base URL and the request context come
 * from AppSingleton, so its context must be set before this class loads.
 */
package br.com.telletec.taxion.http;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.IneMapLink;
import br.com.telletec.taxion.ui.AppSingleton;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class ClsMapLinkAsyncHttpClient extends AsyncHttpClient {

  private List<IneMapLinkHttp> mapLinkHttpListeners = new ArrayList<IneMapLinkHttp>();
  static final String API_URL = AppSingleton.getContext().getString(R.string.maplink_url);

  public ClsMapLinkAsyncHttpClient() {
    super.setTimeout(25000);
  }

  private String getAbsoluteUrl(String relativeUrl) {
    // Plain concatenation with no separator or format suffix, so the path is used exactly as
    // given.
    return API_URL + relativeUrl;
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

  public void post(String url, StringEntity entity, AsyncHttpResponseHandler responseHandler) {
    super.post(AppSingleton.getContext(), getAbsoluteUrl(url), entity, "application/json", responseHandler);
  }

  public void post(String url, ByteArrayEntity entity, AsyncHttpResponseHandler responseHandler) {
    super.post(AppSingleton.getContext(), getAbsoluteUrl(url), entity, "application/json", responseHandler);
  }

  /**
   * latLngOri is not sent; only jsonParams forms the body, and the point is echoed back so a
   * listener knows which request the reply belongs to.
   */
  public void geocode(final LatLng latLngOri, JSONObject jsonParams) {

    ByteArrayEntity entity = null;

    try {
      entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
    } catch (Exception e) {}

    post("GetAddressWithNamePost", entity, new JsonHttpResponseHandler() {

      @Override
      public void onSuccess(JSONObject res) {
        // A listener exception is caught here, so later listeners in the list are skipped for this
        // reply.
        try {
          onGeocodeHttp(IneMapLink.TypeRespMapLink.SUCESS, latLngOri, res.toString());
        } catch (Exception e) {
        }
      }

      @Override
      public void onFailure(Throwable e, String responseBody) {
        // Both failure overloads report FAILURE with a null result.
        onGeocodeHttp(IneMapLink.TypeRespMapLink.FAILURE, latLngOri, null);
      }

      @Override
      public void onFailure(Throwable e, JSONObject errorResponse) {
        onGeocodeHttp(IneMapLink.TypeRespMapLink.FAILURE, latLngOri, null);
      }

    });


  }

  /**
   * Listeners are called in the order they were added.
   */
  private void onGeocodeHttp(IneMapLink.TypeRespMapLink typeResp, LatLng latLngOri, String result) {
    for (IneMapLinkHttp listener : mapLinkHttpListeners) {
      listener.onGeocodeHttp(typeResp, latLngOri, result);
    }
  }

  public interface IneMapLinkHttp {
    /**
     * result carries the whole response as JSON text on success and null on failure.
     */
    void onGeocodeHttp(IneMapLink.TypeRespMapLink typeResp, LatLng latLngOri, String result);
  }

  public void addListener(ClsMapLinkAsyncHttpClient.IneMapLinkHttp listener) {
    mapLinkHttpListeners.add(listener);
  }

}
