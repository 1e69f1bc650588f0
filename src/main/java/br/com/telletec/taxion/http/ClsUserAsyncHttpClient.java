/*
 * Wraps the async HTTP client so that every call names an endpoint relative to an API base URL
 * read from resources, with a 22-second timeout. Each endpoint method turns its JSON parameters
 * into a request body, posts it, and maps either the server's JSON reply (keys such as C, D and V)
 * or the transport failure into a ClsMessageHttpClient built by msgHttpClient. The methods return
 * nothing. Outcomes go to every registered IneUserHttp listener through one of four private
 * dispatch methods, so a listener must be added with addListener before a request is sent if it is
 * to hear that request's result. The caller's numberCalls, typeAction and context objects pass
 * through unchanged, letting listeners match a reply to its request. getToken and loginWithName
 * also mark the global app status as authorizing before sending.
 */
package br.com.telletec.taxion.http;

import android.content.Context;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.control.CtrUser;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsMessageHttpClient;
import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.model.IneUser;
import br.com.telletec.taxion.ui.App;

import com.facebook.CallbackManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Result codes set locally and reused by every handler: 80 when a success body cannot be read, and
 * 96, 97 or 99 for the three onFailure overloads (no body, text body, JSON body). Other codes come
 * from the server's "C" field.
 */
public class ClsUserAsyncHttpClient extends AsyncHttpClient {
    /**
     * Context used to read the base URL and passed to the entity-based post overloads.
     */
    private Context ctx;
    /**
     * Static, so it is shared by all instances, and each constructor call overwrites it with the
     * current resource value.
     */
    private static String API_URL = null;
    /**
     * Listeners are notified in the order they were added. A listener added twice is notified
     * twice, since ArrayList keeps duplicates.
     */
    private List<IneUserHttp> userHttpListeners = new ArrayList<IneUserHttp>();


    public ClsUserAsyncHttpClient(Context ctx)
    {
        this.ctx = ctx;
        // Must be set before any request is built, because getAbsoluteUrl concatenates it
        // directly.
        API_URL = ctx.getString(R.string.api_url);
        // Timeout is in milliseconds, so 22000 is 22 seconds.
        super.setTimeout(22000);
    }

    private String getAbsoluteUrl(String relativeUrl) {
        return API_URL + relativeUrl;
    }


    @Override
    public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // A null params object falls back to the overload without query parameters rather than
        // passing null through.
        if (params != null) {
            super.get(getAbsoluteUrl(url), params, responseHandler);
        } else {
            super.get(getAbsoluteUrl(url), responseHandler);
        }
    }

    @Override
    public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        super.post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Used for bodies built from StringEntity. The content type is always declared as JSON,
     * whatever the entity holds.
     */
    public void post(String url, StringEntity entity, AsyncHttpResponseHandler responseHandler) {
        super.post(ctx, getAbsoluteUrl(url), entity, "application/json", responseHandler);
    }

    /**
     * Same as the StringEntity overload, but for bodies already encoded to UTF-8 bytes by the
     * callers below.
     */
    public void post(String url, ByteArrayEntity entity, AsyncHttpResponseHandler responseHandler) {
        super.post(ctx, getAbsoluteUrl(url), entity, "application/json", responseHandler);
    }

    /**
     * Collects the five outcome fields in one object. value is endpoint-specific (a token, a
     * joined string, an email, or null) and is typed Object, so listeners must know which call
     * they are handling before they cast it.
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

    /*
    Descrição

    Método para obtenção de token. O token é entregue aos listeners em caso de sucesso.
     */
    public void getToken(final int numberCalls, final IneUser.TypeAction typeAction, final ClsUser user, final CallbackManager callbackManager) {

        // Set before the request leaves, so the authorizing state is visible while the call is in
        // flight. Resolving it is left to the listeners.
        App.getAppStatus().setStatusAuthorizationSession(ClsAppStatus.typeStatusAuthorization.AUTHORIZING);

        // No body is built for this endpoint, so the request is posted with a null entity.
        StringEntity entity = null;

        post("getToken", entity, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(JSONObject res){

                try
                {
                    // The server signals "no token" either with the literal text "null" or with
                    // "-1" in V. Either case yields code -1 with the server's D text as the
                    // description.
                    if ( (res.getString("V").equals("null")) || (res.getString("V").equals("-1")) )
                    {
                        onAuthenticationHttp(numberCalls, typeAction, user, callbackManager, msgHttpClient(-1, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, res.getString("D")));
                    }
                    else
                    {
                        // On success the token string itself is the message value and the code is
                        // 0.
                        onAuthenticationHttp(numberCalls, typeAction, user, callbackManager, msgHttpClient(0, res.getString("V"), ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, "OK"));
                    }
                }
                catch(Exception ex)
                {
                    // A missing V or D key makes getString throw, which lands here as code 80 with
                    // TypeResponse SUCCESS, because an HTTP reply did arrive.
                    onAuthenticationHttp(numberCalls, typeAction, user, callbackManager, msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // Each failure overload reports a different code but the same exception text. The
                // response body passed to the other overloads is not forwarded.
                onAuthenticationHttp(numberCalls, typeAction, user, callbackManager, msgHttpClient(96, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }

            @Override
            public void onFailure(Throwable e, String responseString) {
                onAuthenticationHttp(numberCalls, typeAction, user, callbackManager, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                onAuthenticationHttp(numberCalls, typeAction, user, callbackManager, msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }
        });
    }


    /*
    Descrição

    Método para efetuar login do usuário na aplicação. Em caso de sucesso, os dados do usuário retornados pelo
    servidor são entregues aos listeners.
     */
    public void loginWithName(JSONObject jsonParams, final int numberCalls, final IneUser.TypeAction typeAction, final CtrUser.TypeConnectionLogin typeConnection, final ClsUser user) {

        ByteArrayEntity entity = null;

        try {
            // If encoding throws, the exception is swallowed and entity stays null, so the post
            // still goes out without a body.
            entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }

        // This marks the login status, a separate flag from the session status set by getToken.
        App.getAppStatus().setStatusAuthorizationLogin(ClsAppStatus.typeStatusAuthorization.AUTHORIZING);

        post("loginWithName", entity, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(JSONObject res){

                int code = 0;
                String description = null;

                try
                {
                    // C decides the branch below. D is read first, so a reply without D goes to
                    // code 80 even when C is valid.
                    code = res.getInt("C");
                    description = res.getString("D");

                    if (code == 1) {
                        // optString returns an empty string for a missing key, so the null test
                        // never matches here. An absent Email is caught by the equals("") test,
                        // and a JSON null shows up as the text "null".
                        if ( (res.optString("Email") == null) || (res.optString("Email").equals("null")) ||  (res.optString("Email").equals("")) ){
                            // A login reported as successful (code 1) but with no usable email is
                            // downgraded to code 10, marked as an error, and the original user is
                            // passed on.
                            onLoginWithNameHttp(numberCalls, typeAction, typeConnection, user, msgHttpClient(10, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, description));
                        } else {

                            // A fresh user is built from the server's name, email and cellphone.
                            // The password and Facebook id are copied from the caller's user
                            // because the reply does not supply them.
                            ClsUser obj = new ClsUser();
                            obj.setName(res.getString("Name"));
                            obj.setEmail(res.getString("Email"));
                            obj.setPassword(user.getPassword());
                            obj.setCellphone(res.getString("Cellphone"));
                            obj.setFbID(user.getFbID());

                            // The value joins the P and E fields with a pipe: P "abc" and E "xyz"
                            // give "abc|xyz". Listeners must split on "|" to recover both.
                            onLoginWithNameHttp(numberCalls, typeAction, typeConnection, obj, msgHttpClient(code, res.getString("P") + "|" + res.getString("E"), ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, "OK"));
                        }
                    } else if ( code == 10 ){
                        // Server code 10 is passed through as OK, carrying only the E field and
                        // the caller's original user.
                        onLoginWithNameHttp(numberCalls, typeAction, typeConnection, user, msgHttpClient(code, res.getString("E"), ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, "OK"));
                    }
                    else
                    {
                        // Any other code is an error. The value is the Integer 1 only when the
                        // code is 0 and the user has a Facebook id, so listeners can tell that
                        // case apart; otherwise it is null.
                        onLoginWithNameHttp(numberCalls, typeAction, typeConnection, user, msgHttpClient(code, ((code == 0) && (user.getFbID() != null)) ? 1 : null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, description));
                    }
                }
                catch(Exception ex)
                {
                    onLoginWithNameHttp(numberCalls, typeAction, typeConnection, user, msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }
            }

            @Override
            public void onFailure(Throwable e) {
                onLoginWithNameHttp(numberCalls, typeAction, typeConnection, user, msgHttpClient(96, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }

            @Override
            public void onFailure(Throwable e, String responseString) {
                onLoginWithNameHttp(numberCalls, typeAction, typeConnection, user, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                onLoginWithNameHttp(numberCalls, typeAction, typeConnection, user, msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }
        });
    }

    /*
    Método para validar a conta de um usuário no portal.
     */
    public void accountValidatePost(final int numberCalls, final IneUser.TypeAction typeAction, final Object value, JSONObject jsonParams) {

        StringEntity entity = null;
        try {
            // StringEntity(String) encodes with the library's default charset. Unlike the
            // ByteArrayEntity callers, this body is not explicitly UTF-8.
            entity = new StringEntity(jsonParams.toString());
        } catch (UnsupportedEncodingException e) {
        }

        post("accountValidatePost", entity, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(JSONObject res){

                int code = 0;
                String description = null;

                try
                {
                    code = res.getInt("C");
                    description = res.getString("D");
                    // TypeMessage is OK for any parsed reply, whatever the server code is, so
                    // listeners must inspect the code to know whether the validation passed.
                    onOtherHttp(numberCalls, typeAction, value, msgHttpClient(code, null, ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, description));
                }
                catch(Exception ex)
                {
                    onOtherHttp(numberCalls, typeAction, value, msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }
            }

            @Override
            public void onFailure(Throwable e) {
                onOtherHttp(numberCalls, typeAction, value, msgHttpClient(96, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }

            @Override
            public void onFailure(Throwable e, String responseString) {
                onOtherHttp(numberCalls, typeAction, value, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                onOtherHttp(numberCalls, typeAction, value, msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }
        });
    }

    /*
    Descrição

    Método para realizar no servidor a validação da alteração dos dados do usuário.
    */
    public void setValidateUserUpdate(final int numberCalls, final IneUser.TypeAction typeAction, final Object value, JSONObject jsonParams) {

        StringEntity entity = null;
        try {
            // As in accountValidatePost, an encoding exception leaves entity null and the request
            // is still posted.
            entity = new StringEntity(jsonParams.toString());
        } catch (UnsupportedEncodingException e) {
        }

        post("setValidateUserUpdate", entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject res) {

                int code = 0;
                String description = null;

                try {
                    code = res.getInt("C");
                    description = res.getString("D");
                    // As in accountValidatePost, the server code and D are forwarded unchanged,
                    // and TypeMessage OK only means the reply was parsed.
                    onOtherHttp(numberCalls, typeAction, value, msgHttpClient(code, null, ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, description));
                } catch (Exception ex) {
                    onOtherHttp(numberCalls, typeAction, value, msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }
            }

            @Override
            public void onFailure(Throwable e) {
                onOtherHttp(numberCalls, typeAction, value, msgHttpClient(96, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }

            @Override
            public void onFailure(Throwable e, String responseString) {
                onOtherHttp(numberCalls, typeAction, value, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                onOtherHttp(numberCalls, typeAction, value, msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }
        });
    }

    /*
    Método para encerrar a sessão. Sem callback, a resposta do servidor é ignorada.
    */
    public void logoutSessionPost(JSONObject jsonParams, boolean callback, final int numberCalls, final IneUser.TypeAction typeAction) {

        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonParams.toString());
        } catch (UnsupportedEncodingException e) {
        }

        // Without callback the handler is null, so nothing is reported and no listener hears about
        // the logout.
        if (!callback) {
            post("logoutSessionPost", entity, null);
        } else {
            post("logoutSessionPost", entity, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject res) {

                    try {
                        // The reply body is not read, so any JSON success response counts as code
                        // 0 OK. The catch below only runs if a listener throws.
                        onLogoutSessionPostHttp(numberCalls, typeAction, msgHttpClient(0, null, ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, "OK"));
                    } catch (Exception ex) {
                        onLogoutSessionPostHttp(numberCalls, typeAction, msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    onLogoutSessionPostHttp(numberCalls, typeAction, msgHttpClient(96, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
                }

                @Override
                public void onFailure(Throwable e, String responseString) {
                    onLogoutSessionPostHttp(numberCalls, typeAction, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
                }

                @Override
                public void onFailure(Throwable e, JSONObject errorResponse) {
                    onLogoutSessionPostHttp(numberCalls, typeAction, msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
                }
            });
        }
    }

    /*
    Método para criar um novo usuário no portal.
    */
    public void newUserPost(final int numberCalls, final IneUser.TypeAction typeAction, final ClsUser user, JSONObject jsonParams) {

        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }

        post("newUserPost", entity, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(JSONObject res){

                int code = 0;
                String description = null;

                try
                {
                    code = res.getInt("C");
                    description = res.getString("D");
                    // The caller's user object is passed through as the listener's object so it
                    // can be reused after a successful creation.
                    onOtherHttp(numberCalls, typeAction, user, msgHttpClient(code, null, ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, description));
                }
                catch(Exception ex)
                {
                    onOtherHttp(numberCalls, typeAction, user, msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }
            }

            @Override
            public void onFailure(Throwable e) {
                onOtherHttp(numberCalls, typeAction, user, msgHttpClient(96, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }

            @Override
            public void onFailure(Throwable e, String responseString) {
                onOtherHttp(numberCalls, typeAction, user, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                onOtherHttp(numberCalls, typeAction, user, msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }
        });
    }

    /*
    Método para alterar o cadastro do usuário.
     */
    public void setUserUpdate(final int numberCalls, final IneUser.TypeAction typeAction, final ClsUser user, final JSONObject jsonParams) {

        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }

        post("setUserUpdate", entity, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject res) {

                int code = 0;
                String description = null;

                try {
                    code = res.getInt("C");
                    description = res.getString("D");
                    // V is required here. If it is missing, getString throws and the listener
                    // receives code 80 instead of the server's code.
                    onOtherHttp(numberCalls, typeAction, user, msgHttpClient(code, res.getString("V"), ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, description));
                } catch (Exception ex) {
                    onOtherHttp(numberCalls, typeAction, user, msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }
            }

            @Override
            public void onFailure(Throwable e) {
                onOtherHttp(numberCalls, typeAction, user, msgHttpClient(96, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }

            @Override
            public void onFailure(Throwable e, String responseString) {
                onOtherHttp(numberCalls, typeAction, user, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                onOtherHttp(numberCalls, typeAction, user, msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }
        });
    }

    /*
    Descrição

    Método para solicitar um novo código de acesso.
     */
    public void getNewAccessCode(final int numberCalls, final IneUser.TypeAction typeAction, final String email, JSONObject jsonParams) {

        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }

        post("getNewAccessCode", entity, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject res) {

                int code = 0;
                String description = null;

                try {
                    code = res.getInt("C");
                    description = res.getString("D");
                    // The email is handed back as the listener's object, and no value is extracted
                    // from the reply.
                    onOtherHttp(numberCalls, typeAction, email, msgHttpClient(code, null, ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, description));
                } catch (Exception ex) {
                    onOtherHttp(numberCalls, typeAction, email, msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }
            }

            @Override
            public void onFailure(Throwable e) {
                onOtherHttp(numberCalls, typeAction, email, msgHttpClient(96, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }

            @Override
            public void onFailure(Throwable e, String responseString) {
                onOtherHttp(numberCalls, typeAction, email, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                onOtherHttp(numberCalls, typeAction, email, msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }
        });

    }

    /*
    Descrição

        Método para restauração da conta no sistema, utilizado quando o usuário solicita a redefinição de senha da conta.
     */
    public void recoveryUserPasswordPost(final int numberCalls, final IneUser.TypeAction typeAction, final String email, JSONObject jsonParams) {

        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }

        post("recoveryUserPasswordPost", entity, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject res) {

                int code = 0;
                String description = null;

                try {
                    code = res.getInt("C");
                    description = res.getString("D");

                    // Only code 1 is treated as success, and its description is replaced with
                    // "OK". Every other code keeps the server's D text and is marked ERROR.
                    if (code == 1) {
                        onOtherHttp(numberCalls, typeAction, email, msgHttpClient(1, null, ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, "OK"));
                    } else {
                        onOtherHttp(numberCalls, typeAction, email, msgHttpClient(code, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, description));
                    }
                } catch (Exception ex) {
                    onOtherHttp(numberCalls, typeAction, email, msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }
            }

            @Override
            public void onFailure(Throwable e) {
                onOtherHttp(numberCalls, typeAction, email, msgHttpClient(96, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }

            @Override
            public void onFailure(Throwable e, String responseString) {
                onOtherHttp(numberCalls, typeAction, email, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                onOtherHttp(numberCalls, typeAction, email, msgHttpClient(99, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }
        });
    }

    /*
    Descrição

    Método para atualização do deviceToken no servidor.
     */
    public void setUpdateDeviceToken(final int numberCalls, final IneUser.TypeAction typeAction, final JSONObject jsonParams) {

        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(jsonParams.toString().getBytes("UTF-8"));
        } catch (Exception ex) {
        }

        // This endpoint uses the plain string handler instead of the JSON one, because its reply
        // is compared as raw text.
        post("setUpdateDeviceToken", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String res) {

                try {
                    // The match is exact and case-sensitive: only the body "true" counts as
                    // success, so "True" or "true\n" falls to the failure branch.
                    if (res.equals("true")) {
                        // On success the value echoes the sDeviceToken sent in the request rather
                        // than anything from the reply, which is why jsonParams is declared final.
                        onOtherHttp(numberCalls, typeAction, null, msgHttpClient(1, jsonParams.optString("sDeviceToken"), ClsMessageHttpClient.TypeMessage.OK, ClsMessageHttpClient.TypeResponse.SUCCESS, "OK"));
                    } else {
                        // Any other body gives code 0, marked ERROR with a fixed description.
                        onOtherHttp(numberCalls, typeAction, null, msgHttpClient(0, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, "Falha"));
                    }
                } catch (Exception ex) {
                    // The only thing that can throw here is a null body or a listener, since no
                    // JSON is parsed.
                    onOtherHttp(numberCalls, typeAction, null, msgHttpClient(80, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.SUCCESS, ex.getMessage()));
                }
            }

            // Only two failure overloads exist here, because this handler is not JSON-based, so
            // code 99 is never produced by this endpoint.
            @Override
            public void onFailure(Throwable e) {
                onOtherHttp(numberCalls, typeAction, null, msgHttpClient(96, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }

            @Override
            public void onFailure(Throwable e, String responseString) {
                onOtherHttp(numberCalls, typeAction, null, msgHttpClient(97, null, ClsMessageHttpClient.TypeMessage.ERROR, ClsMessageHttpClient.TypeResponse.FALILURE, e.getMessage()));
            }
        });
    }

    /**********************************************************************************************
    * Interfaces
    **********************************************************************************************/

    /*
    Interface dos listeners das respostas HTTP de usuário.
    */
    public interface IneUserHttp {
        /**
         * Receives getToken results. callbackManager is passed through untouched from the caller.
         */
        void onAuthenticationHttp(int numberCalls, IneUser.TypeAction typeAction, ClsUser user, CallbackManager callbackManager, ClsMessageHttpClient resp);
        /**
         * Receives loginWithName results. On the code-1 success path, user is the rebuilt object,
         * not the caller's.
         */
        void onLoginWithNameHttp(int numberCalls, IneUser.TypeAction typeAction, CtrUser.TypeConnectionLogin typeConnection, ClsUser user, ClsMessageHttpClient resp);
        /**
         * Receives results only when logoutSessionPost was called with callback set to true.
         */
        void onLogoutSessionPostHttp(int numberCalls, IneUser.TypeAction typeAction, ClsMessageHttpClient resp);
        /**
         * Shared by every remaining endpoint, so object's type depends on the call: a ClsUser, an
         * email String, a caller-supplied value, or null for the device token update.
         */
        void onOtherHttp(int numberCalls, IneUser.TypeAction typeAction, Object object, ClsMessageHttpClient resp);
    }

    private void onAuthenticationHttp(int numberCalls, IneUser.TypeAction typeAction, ClsUser user, CallbackManager callbackManager, ClsMessageHttpClient resp)
    {
        // Listeners are called synchronously in insertion order. An exception thrown by one stops
        // the loop and propagates into the response handler, which for onSuccess paths triggers a
        // second dispatch with code 80.
        for (ClsUserAsyncHttpClient.IneUserHttp listener : userHttpListeners) {
            listener.onAuthenticationHttp(numberCalls, typeAction, user, callbackManager, resp);
        }
    }

    private void onLoginWithNameHttp(int numberCalls, IneUser.TypeAction typeAction, CtrUser.TypeConnectionLogin typeConnection, ClsUser user, ClsMessageHttpClient resp)
    {
        for (ClsUserAsyncHttpClient.IneUserHttp listener : userHttpListeners) {
            listener.onLoginWithNameHttp(numberCalls, typeAction, typeConnection, user, resp);
        }
    }

    private void onLogoutSessionPostHttp(int numberCalls, IneUser.TypeAction typeAction, ClsMessageHttpClient resp)
    {
        for (ClsUserAsyncHttpClient.IneUserHttp listener : userHttpListeners) {
            listener.onLogoutSessionPostHttp(numberCalls, typeAction, resp);
        }
    }

    /**
     * Dispatch for the generic result path, following the same loop and order rules as the other
     * three.
     */
    private void onOtherHttp(int numberCalls, IneUser.TypeAction typeAction, Object object, ClsMessageHttpClient resp)
    {
        for (ClsUserAsyncHttpClient.IneUserHttp listener : userHttpListeners) {
            listener.onOtherHttp(numberCalls, typeAction, object, resp);
        }
    }

    /**
     * Must be called before issuing requests. There is no matching removal, so a listener stays
     * registered for the life of this client.
     */
    public void addListener(ClsUserAsyncHttpClient.IneUserHttp listener)
    {
        userHttpListeners.add(listener);
    }


}
