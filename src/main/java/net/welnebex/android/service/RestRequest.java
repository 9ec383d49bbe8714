/*
 * Builds and sends one HTTP call to a REST endpoint with Apache HttpClient, then turns the reply
 * into a RestResult or hands back the raw HttpResponse. A caller sets the action, object path and
 * optional payload and timeouts, then calls getData or getHttpData with extra path segments. Both
 * paths use formatRequest to build the URL and initRequestBase to make the method object with its
 * Accept header and JSON body. They run it on a fresh client that is shut down afterwards. When
 * the base URL contains the default service address, the URL gains an api key and uuid query, and
 * a JSON reply is unwrapped from its status and response members.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import kankan.wheel.R;

import net.welnebex.ResourceFinder;
import net.welnebex.android.WelneBex;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs a single request to a rest api
 * 
 */
public class RestRequest {
    /**
     * Charset used to turn the payload string into request body bytes, and named in the body's
     * content type.
     */
    private static final String ENCODING = "UTF-8";

    /**
     * Milliseconds to wait for a connection to open; 10000 is ten seconds.
     */
    public static final int REST_REQUEST_CONNECTION_TIMEOUT_DEFAULT = 10000;
    /**
     * Milliseconds the socket may wait for data once connected; 60000 is one minute.
     */
    public static final int REST_REQUEST_SOCKET_TIMEOUT_DEFAULT = 60000;
    public static final int REST_REQUEST_VERSION_DEFAULT = 1;
    /**
     * Top-level keys of a wrapped reply: status holds the request status and response holds the
     * object handed to callers.
     */
    private static final String STATUS_LABEL = "status";
    private static final String RESPONSE_LABEL = "response";
    private static final String ACCEPT = "Accept";
    private static final String APPLICATION_JSON = "application/json";

    private RestAction action;
    private String objectPath;
    private String baseUrl;
    private String payload;
    
    /**
     * When true the body is parsed as a JSON array and the status comes from the HTTP status line
     * instead of from the body.
     */
    private boolean responseIsArray = false;
    protected int connectionTimeout;
    protected int socketTimeout;
    
    public RestRequest() {
        // formatRequest, getData and getHttpData all test the base URL for this address, so
        // pointing the request elsewhere turns off both the api key query and the reply
        // unwrapping.
        this.baseUrl = "https://rest.panelservice.example/a/api/";
        
        this.connectionTimeout = REST_REQUEST_CONNECTION_TIMEOUT_DEFAULT;
        this.socketTimeout = REST_REQUEST_SOCKET_TIMEOUT_DEFAULT;
    }
    
    public RestAction getAction() {
        return action;
    }

    public void setAction(RestAction action) {
        this.action = action;
    }

    public String getObjectPath() {
        return objectPath;
    }

    public void setObjectPath(String objectPath) {
        this.objectPath = objectPath;
    }
    
    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public boolean getResponseIsArray() {
        return responseIsArray;
    }

    public void setResponseIsArray(boolean responseIsArray) {
        this.responseIsArray = responseIsArray;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
    
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }
    
    public RestResult getData(String ... params) {
        // The flag is true when the base URL contains the default service address, which makes
        // processResponseString read the reply as a status and response wrapper.
        return getDataInternal(getBaseUrl().contains("https://rest.panelservice.example/a/api/"), params);
    }
    
    public HttpResponse getHttpData(String ... params) throws Exception {
        // Unlike getData, this makes no connectivity check and lets exceptions from the request
        // reach the caller.
        return getHttpDataInternal(getBaseUrl().contains("https://rest.panelservice.example/a/api/"), params);
    }

    /** 
     * Performs the request to the API and parses out the contents into a RestResult
     * @param params path segments appended to the request url
     */
    private RestResult getDataInternal(boolean welnebex, String ... params) {
        RestResult res;
    
        try {
            Log.d("SURVEY", "Background Task started");
            
            // Check network connectivity
            if (!isNetworkAvailable()) {
                // No network available.
                RequestStatus status = new RequestStatus(501, getObjectPath(),
                        WelneBex.getContext().getString(R.string.error_network_notavailable));
                
                // A 501 status with the localized no-network text reports the failure without
                // making any network call.
                res = new RestResult();
                res.setStatus(status);
                return res;
            }

            res = doRequest(welnebex, params);

        } catch (Exception ex) {
            // Any exception escaping the connectivity check or doRequest becomes a 501 result
            // carrying the exception message, so getData itself does not throw.
            RequestStatus status = new RequestStatus(501, getObjectPath(),
                    "Error: " + ex.getMessage());
                
            res = new RestResult();
            res.setResponse(null);
            res.setStatus(status);
        }

        Log.d("SURVEY", "getData successful from rest call");
        return res;
    }
    
    private HttpResponse getHttpDataInternal(boolean welnebex, String ... params) throws Exception {
        Log.d("SURVEY", "Background Task started");
        HttpResponse res;
        res = doHttpRequest(welnebex, params);

        Log.d("SURVEY", "getData successful from rest call");
        return res;
    }
    
    /**
     * Each call builds its own client with this request's timeouts and shuts its connection
     * manager down in finally, so no connection is reused between requests.
     */
    private RestResult doRequest(boolean welnebex, String ... params) {
        RestResult res = new RestResult();
        final HttpParams httpParameters = new BasicHttpParams();
   
        HttpConnectionParams.setConnectionTimeout(httpParameters, getConnectionTimeout());
        HttpConnectionParams.setSoTimeout(httpParameters, getSocketTimeout());
            
        // Create the client and perform http get request
        HttpClient client = new DefaultHttpClient(httpParameters);
        String req = formatRequest(params);

        Log.i("SURVEY", "forming request: " + maskApiKey(req));

        HttpRequestBase http = initRequestBase(req);
        // Falls back to a question mark when the package lookup fails; the version header is still
        // sent.
        String appVersion = "?";
        try {
            String packageName = WelneBex.getContext().getPackageName();          
            appVersion = WelneBex.getContext().getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        http.addHeader("WelneBex-Client-Version", appVersion);
        
        HttpResponse response;
        
        try {
            Log.i("SURVEY", "executing request: " + maskApiKey(req));
            response = client.execute(http);

            Log.d("SURVEY", "status: " + response.getStatusLine().toString());
            RequestStatus status = new RequestStatus(response.getStatusLine()
                    .getStatusCode(), getObjectPath(), 
                    response.getStatusLine().getReasonPhrase());
            
            // Any status other than 200 keeps only the status line as the result; a 200 hands the
            // body to processResponse, which fills the status and data.
            if (status.getResponseCode() != HttpStatus.SC_OK) {
                res.setStatus(status);
            } else {
                processResponse(response, welnebex, res);
            }
        } catch (Exception e) {
            // Failures while executing or parsing are reported as 500 with a localized connect
            // error; the exception text is only logged.
            RequestStatus status = new RequestStatus(
                    500, getObjectPath(), WelneBex.getContext().getString(R.string.error_unable_to_connect_to_server));
            res.setStatus(status);
            Log.i("SURVEY", "trapped generic exception: " + e.getMessage());           
        } finally {
            client.getConnectionManager().shutdown();
        }

        Log.d("SURVEY", "Background task finished");

        return res;
    }
    
    private RestResult doHttpsRequest(boolean welnebex, String ... params) {
        String httpsURL = "https://accounts.google.com/ServiceLogin?service=mail&passive=true&rm=false&continue=https%3A%2F%2Fmail.google.com%2Fmail%2F&bsv=llya694le36z&ss=1&scc=1&ltmpl=default&ltmplcache=2&from=login";

        BufferedReader in = null;
        HttpsURLConnection con = null;
        OutputStream out = null;
        RestResult res = new RestResult();

        try {
            URL myurl = new URL(httpsURL);
            con = (HttpsURLConnection) myurl.openConnection();
            con.setConnectTimeout(getConnectionTimeout());
            HttpsURLConnection.setFollowRedirects(true);

            String appVersion = "?";
            try {
                String packageName = WelneBex.getContext().getPackageName();
                appVersion = WelneBex.getContext().getPackageManager().getPackageInfo(packageName, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            con.setRequestProperty(ACCEPT, APPLICATION_JSON);
            con.setRequestProperty("WelneBex-Client-Version", appVersion);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestMethod("POST");

            byte[] payload = getPayload().getBytes(ENCODING);
            con.setRequestProperty("Content-Length", String.valueOf(payload.length));
            out = con.getOutputStream();
            out.write(payload);
            con.connect();

            if (con.getResponseCode() == HttpStatus.SC_OK) {
                StringBuffer sb = new StringBuffer();
                InputStream ins = con.getInputStream();
                int ch;
                do {
                    ch = ins.read();
                    if (ch == -1) {
                        int responseCode = con.getResponseCode();
                        String errorMsg = con.getResponseMessage();
                        String responseString = sb.toString();
                        processResponseString(welnebex, res, responseCode, errorMsg, responseString);
                        break;
                    } else {
                        sb.append((char) ch);
                    }
                } while (true);
            } else {
                int responseCode = con.getResponseCode();
                String errorMsg = con.getResponseMessage();
                RequestStatus status = new RequestStatus(responseCode, getObjectPath(), errorMsg);
                res.setStatus(status);
            }                
        } catch (Exception e) {
            RequestStatus status = new RequestStatus(
                    500, getObjectPath(), WelneBex.getContext().getString(R.string.error_unable_to_connect_to_server));
            res.setStatus(status);
            Log.i("SURVEY", "trapped generic exception: " + e.getMessage());           
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception e) {
            }
        }

        return res;
    }
    
    /**
     * Returns the raw response for callers that read the status and body themselves. Exceptions
     * propagate to the caller after finally has shut the client down.
     */
    private HttpResponse doHttpRequest(boolean welnebex, String ... params) throws Exception {
        final HttpParams httpParameters = new BasicHttpParams();
   
        HttpConnectionParams.setConnectionTimeout(httpParameters, getConnectionTimeout());
        HttpConnectionParams.setSoTimeout(httpParameters, getSocketTimeout());
            
        // Create the client and perform http get request
        HttpClient client = new DefaultHttpClient(httpParameters);
        String req = formatRequest(params);

        Log.i("SURVEY", "forming request: " + maskApiKey(req));

        HttpRequestBase http = initRequestBase(req);
        
        HttpResponse response;
        try {
            Log.i("SURVEY", "executing request: " + maskApiKey(req));
            response = client.execute(http);

            Log.d("SURVEY", "status: " + response.getStatusLine().toString());
            // Read the body now: shutting the connection manager down closes its stream.
            if (response.getEntity() != null) response.setEntity(new BufferedHttpEntity(response.getEntity()));
        } finally {
            client.getConnectionManager().shutdown();
        }
            Log.d("SURVEY", "Background task finished");

        return response;
    }
    
    /**
     * Hides the api key so that request urls can be logged.
     */
    private static String maskApiKey(String req) {
        // Example: base?apiKey=abc&uuid=7 becomes base?apiKey=***&uuid=7; the masked value runs up
        // to the next ampersand or the end of the string.
        return req.replaceAll("apiKey=[^&]*", "apiKey=***");
    }
    
    /**
     * Maps the RestAction to the matching Apache method object and then adds the Accept header and
     * payload; the action must be set before this runs, because the switch reads it.
     */
    private HttpRequestBase initRequestBase(String req) {
        HttpRequestBase http = null;
        
        switch (getAction()) {
        case GET:
            http = new HttpGet(req);
            break;
        case POST:
            http = new HttpPost(req);
            break;
        case DELETE:
            http = new HttpDelete(req);
            break;
        case PUT:
            http = new HttpPut(req);
            break;
        }
        
        setHeaders(http);
        setPayload(http);
        
        return http;
    }
    
    private void setHeaders(HttpRequestBase http) {
        http.setHeader(ACCEPT, APPLICATION_JSON);
    }
    
    /**
     * A body is attached only for POST and PUT, the only two types here that extend
     * HttpEntityEnclosingRequestBase; a payload set for GET or DELETE is ignored. If encoding
     * fails, no body is attached.
     */
    private void setPayload(HttpRequestBase http) {
        String payload = getPayload();
        if (payload != null && http instanceof HttpEntityEnclosingRequestBase) {
            Log.i("SURVEY", "payload: " + payload);
            
            // Add payload
            ByteArrayEntity entity;
            try {
                entity = new ByteArrayEntity(payload.getBytes(ENCODING));
                // The header reads application/json; charset=UTF-8.
                entity.setContentType(APPLICATION_JSON + "; charset=" + ENCODING);
                
                ((HttpEntityEnclosingRequestBase)http).setEntity(entity);
            } catch (UnsupportedEncodingException e) {
                Log.e("SURVEY", "Unsupported Encoding, using default:  " + e.getMessage());
            }
        }
    }
    
    /**
     * Extracts the data and status from the http response into the given RestResult
     */
    private void processResponse(HttpResponse response, boolean welnebex, RestResult res) {
        // Reads the whole body as a string and passes it on with the status line's code and
        // reason. JSON and IO errors are only logged; if parsing fails before a status is set, res
        // keeps a null status, which RestResult.hasError counts as an error.
        HttpEntity resEntity = response.getEntity();
        int responseCode = response.getStatusLine().getStatusCode();
        String errorMsg = response.getStatusLine().getReasonPhrase();
        
        if (resEntity != null) {
            try {
                
                String responseString = EntityUtils.toString(resEntity);
                Log.i("SURVEY", "Results: " + responseString);
                
                processResponseString(welnebex, res, responseCode, errorMsg, responseString);

            } catch (JSONException je) {
                Log.d("SURVEY", je.toString());       
            } catch (IOException ie) {
                Log.d("SURVEY", ie.toString());   
            }
        } else {
            // With no body, no status is set on res.
            Log.i("SURVEY", "Response entity = null");
        }
    }

    /**
     * For a wrapped reply holding status and response objects, the status is built from the status
     * member and res receives only the inner response object. For an unwrapped object reply, the
     * whole object is stored and no status is set here.
     */
    private void processResponseString(boolean welnebex, RestResult res, int responseCode, String errorMsg, String responseString) throws JSONException {
        if (!getResponseIsArray()) {
            JSONObject json = new JSONObject(responseString);
            
            if (welnebex) {
                JSONObject statusObj = json.getJSONObject(STATUS_LABEL);
                
                if (statusObj == null) {
                    res.setStatus(null);
                } else {
                    RequestStatus stat = RequestStatus.createFromJSON(statusObj);
                    Log.d("License", stat.getMethod());
                    res.setStatus(stat);
                }
                
                json = json.getJSONObject(RESPONSE_LABEL);             
            }                    
            // setResponse also fills the result's user record updates through
            // User.parseUserUpdates.
            res.setResponse(json);
        } else {
            // The response in an array, no utility in extracting a response from 
            // the array.
            JSONArray array =  new JSONArray(responseString);

            res.setArrayResponse(array);
            // Array replies carry no status member, so the status is built from the HTTP code and
            // reason.
            RequestStatus status =  new RequestStatus(responseCode, getObjectPath(), errorMsg);
            res.setStatus(status);
        }        
    }
    
    /**
     * Example: the base address, object path surveyanalytics.welnebex.inviteFriends and params x
     * and y give base + surveyanalytics.welnebex.inviteFriends/x/y. For the default service the
     * apiKey and uuid query follows. Segments are appended unencoded, and a null params array adds
     * none.
     */
    private String formatRequest(String ... params) {
        StringBuffer buf = new StringBuffer();
        
        buf.append(getBaseUrl());
        buf.append(getObjectPath());
        
        if (params != null) {
            for (int ii = 0; ii < params.length; ii++) {
                buf.append("/");
                buf.append(params[ii]);
            }
        }

        if (getBaseUrl().contains("https://rest.panelservice.example/a/api/")) {
            buf.append("?apiKey=");
            Context context = WelneBex.getContext();
            // The key is looked up by resource name at run time through ResourceFinder rather than
            // by a fixed resource id.
            int keyId = ResourceFinder.getResourceId(context,
                    net.welnebex.android.ui.campusu.R.string.class, "api_key");
            
            String apiKey = context.getString(keyId);                
            buf.append(apiKey);

            buf.append("&uuid=");
            buf.append(WelneBex.UM.getUuid());
        }

        return buf.toString();
    }
    
    /**
     * As the name implies this checks the existance of the network
     * @return returns false if safety checks fail returns true if all else is true
     */
    public boolean isNetworkAvailable() {    
        // Returns true only when the connectivity service exists and reports an active network
        // that is available; this does not show that the server is reachable.
        ConnectivityManager connectivity = (ConnectivityManager)WelneBex.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);              
        if (connectivity != null)               
        {
            NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isAvailable())
            {
                return true;
            }  
        }
        return false;
    }
}
