/*
 * Fetches the member's RSS feed descriptor from the service, downloads the feed it points to and
 * turns it into HTML with a bundled XSLT. doInBackground gets the "rss" object by POST and fills
 * an RSS model. downloadRss then GETs the feed URL and passes the body to xsltTransform, which
 * stores the HTML on the same model. The context kept at construction is needed to open the raw
 * XSLT resource. Any failure after the model is built still returns it, only without HTML.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import kankan.wheel.R;

import net.welnebex.android.model.RSS;
import net.welnebex.android.model.User;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class GetRSS extends WelneBexAsyncTask<User, Void, RSS> {
    private static final String GET_RSS_METHOD_NAME = "surveyanalytics.welnebex.rss";
    /**
     * Ten seconds to open a connection to the feed host.
     */
    public static final int REST_REQUEST_CONNECTION_TIMEOUT_DEFAULT = 10000;
    /**
     * Sixty seconds of waiting for data once the connection is open.
     */
    public static final int REST_REQUEST_SOCKET_TIMEOUT_DEFAULT = 60000;

    /**
     * Kept for resource lookups in xsltTransform.
     */
    private Context cntx;

    public GetRSS(Context context, IWelneBexAsyncTaskListener<RSS> handler) {
        super(context, handler);
        cntx = context;
    }

    @Override
    protected RSS doInBackground(User... params) {
        final User user = params[0];

        JSONObject json = new JSONObject();
        try {
            // The payload carries only the member id and no client version field.
            json.put("panelMemberID", user.getPanelMemberID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = json.toString();

        RestRequest request = new RestRequest();
        request.setAction(RestAction.POST);
        request.setPayload(jsonString);
        request.setObjectPath(GET_RSS_METHOD_NAME);

        RestResult result = request.getData(null);

        RSS rss = null;

        if (checkNoErrors(result)) {
            JSONObject response = result.getResponse();
            try {
                // A response without an "rss" object throws here, so rss stays null and the task
                // returns null.
                JSONObject bookJson = response.getJSONObject("rss");
                rss = new RSS();
                rss.fromJSONObj(bookJson, "");
                // Runs on the background thread and blocks until the feed is fetched and
                // transformed or the attempt fails.
                downloadRss(rss);
            } catch (JSONException e) {

            }
        }

        return rss;
    }

    /**
     * Downloads the feed at the rss url, transforms it to HTML and stores it in the rss object.
     *
     * @param rss
     */
    protected RSS downloadRss(RSS rss) {

        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = REST_REQUEST_CONNECTION_TIMEOUT_DEFAULT;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = REST_REQUEST_SOCKET_TIMEOUT_DEFAULT;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // A new client per call, with both timeouts applied; its connection manager is shut down
        // in the finally block.
        HttpClient client = new DefaultHttpClient(httpParameters);

        String Html = "";
        String req = rss.getUrl();
        HttpGet get = new HttpGet(req);
        try {
            Log.i("Epub", "executing request: " + req);
            HttpResponse response = client.execute(get);
            Log.d("Epub", "status: " + response.getStatusLine().toString());
            StatusLine sl = response.getStatusLine();
            // Only a 200 response gets a body transformed; any other status leaves the model's
            // HTML unset.
            if (sl.getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                // The entity stream is read by the transformer; when xsltTransform fails it
                // returns an empty string, which is still stored.
                Html = xsltTransform(entity.getContent());
                rss.setHtml(Html);
            }

        } catch (Exception e) {
        } finally {
            client.getConnectionManager().shutdown();
        }
        Log.d("Epub", "Background task finished");
        return rss;
    }

    private String xsltTransform(InputStream xml) {
        String result = "";
        InputStream xslt = null;
        try {
            // the XSLT is bundled as a raw resource in the APK
            xslt = this.cntx.getResources().openRawResource(R.raw.rss_xslt2);
            Source xsltSource = new StreamSource(xslt);
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Namespace awareness is needed so the stylesheet's namespace-qualified matches work
            // on the parsed feed.
            parserFactory.setNamespaceAware(true);
            XMLReader reader = parserFactory.newSAXParser().getXMLReader();
            // The feed's external DTD and entities are read as empty, so it cannot make the parser
            // open local files or other URLs.
            reader.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // Wrapping the feed in a SAXSource makes the transformer parse it with this reader and
            // its entity resolver instead of its own default parser.
            Source xmlSource = new SAXSource(reader, new InputSource(xml));

            TransformerFactory transFact =
                    TransformerFactory.newInstance();

            // Transformer object capable of applying the style
            // sheet to the document and run the transformation
            Transformer trans = transFact.newTransformer(xsltSource);

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            StreamResult streamResult = new StreamResult(output);

            // Apply styling and create the HTML
            trans.transform(xmlSource, streamResult);
            // Process the result
            result = new String(output.toByteArray());
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();

        } catch (TransformerFactoryConfigurationError e) {
            e.printStackTrace();

        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only the stylesheet stream is closed here; the feed stream belongs to the caller's
            // HTTP entity.
            if (xslt != null) {
                try {
                    xslt.close();
                } catch (IOException e) {

                }
            }
        }
        // return the transformed XML back to the caller
        return result;
    }

    /**
     * Read raw file from resource into string.
     */
    public static String readRawTextFile(Context ctx, int resId) {
        // Throws if resId does not name a raw resource, since this happens before the try.
        InputStream inputStream = ctx.getResources().openRawResource(resId);

        InputStreamReader inputreader = null;
        try {
            // Bytes are read as ISO-8859-1, so each byte maps to exactly one character.
            inputreader = new InputStreamReader(inputStream, "ISO-8859-1");
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line;
            StringBuilder text = new StringBuilder();

            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                // A newline follows every line, the last one included, so a file of "a" and "b"
                // lines reads as "a\nb\n".
                text.append('\n');
            }
            return text.toString();
        } catch (IOException e) {
            // A read error returns null instead of partial text.
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {

            }
        }
    }

    @Override
    protected void handleSuccess(RSS result) {
    }

    @Override
    protected void handleError(RSS result) {
    }

    @Override
    protected int getProgressMessageId() {
        // The string resource id used as the progress message while the feed loads.
        return R.string.loading_rss;
    }

}
