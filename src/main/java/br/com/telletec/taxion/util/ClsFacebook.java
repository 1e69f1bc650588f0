/*
 * Runs a Facebook login and turns the result into a ClsUser, then reports the outcome to every
 * registered IneFacebook listener. facebookLogin registers a callback on the shared LoginManager
 * and starts login with the public_profile and email permissions. On success it issues an
 * asynchronous Graph "me" request, whose result setDataFromFbGraphUserNew sorts into complete,
 * failure or no-internet events. downloadAvatar separately fetches a profile picture on an
 * AsyncTask and hands the Bitmap to the listeners. Listeners must be added through addListener
 * before these events fire, because each notifier only walks the list as it stands at that moment.
 */
package br.com.telletec.taxion.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.model.IneFacebook;
import br.com.telletec.taxion.model.IneUser;
import br.com.telletec.taxion.ui.AppSingleton;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ClsFacebook {

    private List<IneFacebook> facebookListeners = new ArrayList<>();

    private IneUser.TypeAction objTypeAction;
    /**
     * This field is replaced at each facebookLogin and filled once the Graph response arrives.
     */
    private ClsUser objUser;

    public void facebookLogin(Activity act, CallbackManager callbackManager, IneUser.TypeAction typeAction) {
        objUser = new ClsUser();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The profile is fetched in a second asynchronous step, so listeners hear nothing
                // until this request completes.
                GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject me,
                                    GraphResponse response) {

                                setDataFromFbGraphUserNew(typeAction, me, response);
                            }
                        }
                ).executeAsync();
            }

            @Override
            public void onCancel() {
                onFailure(typeAction, "Login com Facebook cancelado!");
            }

            @Override
            public void onError(FacebookException exception) {
                // The Facebook session is cleared before the failure is reported.
                LoginManager.getInstance().logOut();
                onFailure(typeAction, "Erro ao fazer Login com Facebook!");
            }
        });

        LoginManager.getInstance().logInWithReadPermissions(act, Arrays.asList("public_profile", "email"));
    }

    /**
     * The branches are checked in order: a Graph error gives a generic failure, and a profile with
     * an email fills objUser and completes. optString returns "" for a missing key, so a profile
     * without an email lands in the email-authorisation failure. A null profile is split by
     * connectivity into a failure or onNotInternet.
     */
    void setDataFromFbGraphUserNew(IneUser.TypeAction typeAction, JSONObject me, GraphResponse response) {
        if(response.getError() == null){

            if(me != null && !me.optString("email").isEmpty()){
                objUser.setFbID(me.optString("id"));
                objUser.setEmail(me.optString("email"));
                objUser.setName(me.optString("name"));

                onComplete(typeAction, objUser);
            }else if(me != null && me.optString("email").isEmpty()){
                onFailure(typeAction, "Login com Facebook n\u00e3o autorizado, verifique se " +
                        "seu e-mail j\u00e1 foi autorizado no Facebook!");
            }else{
                // The connectivity check decides whether a missing profile is reported as a
                // refusal or as lost internet.
                if(ClsUtil.isOnline()){
                    onFailure(typeAction, "Login com Facebook n\u00e3o autorizado!");
                }else{
                    onNotInternet(typeAction);
                }
            }
        }else{
            onFailure(typeAction, "Erro ao fazer Login com Facebook!");
        }
    }

    /**
     * synchronized only covers creating and starting the task. The download itself runs later on a
     * background thread, and onPostExecute delivers the result on the UI thread.
     */
    public synchronized void downloadAvatar(String facebookID) {
        AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
            @Override
            public Bitmap doInBackground(String... params) {   Bitmap img = null;
                InputStream is;
                try {

                    is = new URL(AppSingleton.getContext().getString(R.string.facebook_graph_url) + params[0] + "/picture").openStream();

                } catch (Exception e) {
                    // If opening the stream fails, a null Bitmap is returned, and listeners
                    // receive onAvatar(null).
                    return img;
                }
                img = ClsUtil.convertDrawableToBitmap(Drawable.createFromStream(is, "facebook-pictures"));
                try {
                    is.close();
                } catch (Exception e) {
                }
                return img;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                onAvatar(result);
            }
        };

        task.execute(facebookID);
    }

    /**
     * Each notifier calls the listeners in the order they were added.
     */
    private void onComplete(IneUser.TypeAction typeAction, ClsUser objUser) {
        for (IneFacebook listener : facebookListeners) {
            listener.onComplete(typeAction, objUser);
        }
    }

    private void onFailure(IneUser.TypeAction typeAction, String description){
        for (IneFacebook listener : facebookListeners) {
            listener.onFailure(typeAction, description);
        }
    }

    private void onAvatar(Bitmap bitmap){
        for (IneFacebook listener : facebookListeners) {
            listener.onAvatar(bitmap);
        }
    }

    private void onNotInternet(IneUser.TypeAction typeAction){
        for (IneFacebook listener : facebookListeners) {
            listener.onNotInternet(typeAction);
        }
    }

    public void addListener(IneFacebook listener) {
        facebookListeners.add(listener);
    }
}
