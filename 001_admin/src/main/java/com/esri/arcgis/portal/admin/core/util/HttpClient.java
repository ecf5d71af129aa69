/*
 * Provides static helpers that send HTTP GET, form POST and multipart POST requests and return the
 * whole response body as an in-memory stream, plus a reachability probe and a check that turns
 * error-shaped JSON replies into exceptions. Every request method first asks getNewHttpClient for
 * a client built for the URL's scheme, runs one request, fails on any status other than 200,
 * copies the body into a byte array and shuts the client's connection manager down in a finally
 * block. Protocol names, charset names, JSON keys and message fragments all come from the static
 * string table built once when the class loads. The request methods and assertResponseSuccess read
 * the shared static ObjectList.loopFlag on entry, and postFiles may invert it afterwards.
 */
package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.portal.util.StreamUtil;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.commons.web.rest.HttpException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;

/**
 * Stateless utility; apart from the string table filled by the static block, all state lives in
 * locals, and each request gets its own client that is discarded afterwards.
 */
public class HttpClient {
    /**
     * Used only by postFiles, as the value of a parameter set on each multipart request.
     */
    public static final int CONNECTION_TIMEOUT = 5000;
    /**
     * Lookup table of 41 entries filled by the static block; each method reads entries by fixed
     * index, so reordering the block's states would change which text each method uses.
     */
    private static final String[] strings;

    static {
        // The block fills indices 0 through 40 exactly once each, in the order 0, 1, 2, …, 40.
        final String[] decoded = new String[41];
        String[] target = decoded;
        int index = 0;
        // Literal for index 0; each later literal is picked by the switch after the previous entry
        // is stored.
        String string = "\022\036\016b\003";
        // Starting state is -1, which the switch sends to its default branch to set up index 1.
        int crypt = -1;
        outer:
        while (true) {
            // The state is copied here because the switch below overwrites crypt while choosing
            // the next step.
            int current = crypt;
            char[] buffer = string.toCharArray();
            int length = buffer.length;
            int offset = 0;
            // every character is XOR-ed with a key that repeats every five positions
            while (length > offset) {
                char key = buffer[offset];
                // Worked example: a character with code 100 at position 2 (or 7, 12, …) is XOR-ed
                // with 72, giving 44.
                switch ((offset % 5)) {
                    case 0:
                        key = (char)(key ^ 71);
                        break;
                    case 1:
                        key = (char)(key ^ 74);
                        break;
                    case 2:
                        key = (char)(key ^ 72);
                        break;
                    case 3:
                        key = (char)(key ^ 79);
                        break;
                    default:
                        key = (char)(key ^ 59);
                        break;
                }
                buffer[offset] = key;
                offset++;
            }
            // Interning means equal entries share one String instance.
            target[index] = new String(buffer).intern();
            // Each branch keyed by the state just finished sets the next index (state + 2), the
            // next literal and the next state, then restarts the outer loop.
            switch (current) {
                case 0:
                    target = decoded;
                    index = 2;
                    string = "";
                    crypt = 1;
                    continue outer;
                case 1:
                    target = decoded;
                    index = 3;
                    string = "";
                    crypt = 2;
                    continue outer;
                case 2:
                    target = decoded;
                    index = 4;
                    string = "-9'!";
                    crypt = 3;
                    continue outer;
                case 3:
                    target = decoded;
                    index = 5;
                    string = "";
                    crypt = 4;
                    continue outer;
                case 4:
                    target = decoded;
                    index = 6;
                    string = "/><?\0254%+$^3d<&V\"%=;";
                    crypt = 5;
                    continue outer;
                case 5:
                    target = decoded;
                    index = 7;
                    string = "\022\036\016b\003";
                    crypt = 6;
                    continue outer;
                case 6:
                    target = decoded;
                    index = 8;
                    string = "";
                    crypt = 7;
                    continue outer;
                case 7:
                    target = decoded;
                    index = 9;
                    string = "\022\036\016b\003";
                    crypt = 8;
                    continue outer;
                case 8:
                    target = decoded;
                    index = 10;
                    string = "";
                    crypt = 9;
                    continue outer;
                case 9:
                    target = decoded;
                    index = 11;
                    string = "\"8: I";
                    crypt = 10;
                    continue outer;
                case 10:
                    target = decoded;
                    index = 12;
                    string = "";
                    crypt = 11;
                    continue outer;
                case 11:
                    target = decoded;
                    index = 13;
                    string = "$%,*";
                    crypt = 12;
                    continue outer;
                case 12:
                    target = decoded;
                    index = 14;
                    string = "*/;<Z /";
                    crypt = 13;
                    continue outer;
                case 13:
                    target = decoded;
                    index = 15;
                    string = "#/<.R+9";
                    crypt = 14;
                    continue outer;
                case 14:
                    target = decoded;
                    index = 16;
                    string = "\"8: I";
                    crypt = 15;
                    continue outer;
                case 15:
                    target = decoded;
                    index = 17;
                    string = "\023\006\033";
                    crypt = 16;
                    continue outer;
                case 16:
                    target = decoded;
                    index = 18;
                    string = "/><?";
                    crypt = 17;
                    continue outer;
                case 17:
                    target = decoded;
                    index = 19;
                    string = "/><?H";
                    crypt = 18;
                    continue outer;
                case 18:
                    target = decoded;
                    index = 20;
                    string = "!#$*";
                    crypt = 19;
                    continue outer;
                case 19:
                    target = decoded;
                    index = 21;
                    string = "#/<.R+9";
                    crypt = 20;
                    continue outer;
                case 20:
                    target = decoded;
                    index = 22;
                    string = "*/;<Z /;";
                    crypt = 21;
                    continue outer;
                case 21:
                    target = decoded;
                    index = 23;
                    string = "4>);N4";
                    crypt = 22;
                    continue outer;
                case 22:
                    target = decoded;
                    index = 24;
                    string = "";
                    crypt = 23;
                    continue outer;
                case 23:
                    target = decoded;
                    index = 25;
                    string = "*/;<Z /;";
                    crypt = 24;
                    continue outer;
                case 24:
                    target = decoded;
                    index = 26;
                    string = "4?+,^49";
                    crypt = 25;
                    continue outer;
                case 25:
                    target = decoded;
                    index = 27;
                    string = "\"8: I";
                    crypt = 26;
                    continue outer;
                case 26:
                    target = decoded;
                    index = 28;
                    string = "";
                    crypt = 27;
                    continue outer;
                case 27:
                    target = decoded;
                    index = 29;
                    string = "";
                    crypt = 28;
                    continue outer;
                case 28:
                    target = decoded;
                    index = 30;
                    string = "*/;<Z /";
                    crypt = 29;
                    continue outer;
                case 29:
                    target = decoded;
                    index = 31;
                    string = "";
                    crypt = 30;
                    continue outer;
                case 30:
                    target = decoded;
                    index = 32;
                    string = "";
                    crypt = 31;
                    continue outer;
                case 31:
                    target = decoded;
                    index = 33;
                    string = "4>);N4";
                    crypt = 32;
                    continue outer;
                case 32:
                    target = decoded;
                    index = 34;
                    string = "";
                    crypt = 33;
                    continue outer;
                case 33:
                    target = decoded;
                    index = 35;
                    string = "\"8: I";
                    crypt = 34;
                    continue outer;
                case 34:
                    target = decoded;
                    index = 36;
                    string = "";
                    crypt = 35;
                    continue outer;
                case 35:
                    target = decoded;
                    index = 37;
                    string = "\"8: I";
                    crypt = 36;
                    continue outer;
                case 36:
                    target = decoded;
                    index = 38;
                    string = "4?+,^49";
                    crypt = 37;
                    continue outer;
                case 37:
                    target = decoded;
                    index = 39;
                    string = "";
                    crypt = 38;
                    continue outer;
                case 38:
                    target = decoded;
                    index = 40;
                    string = "";
                    crypt = 39;
                    continue outer;
                case 39:
                    // State 39 follows the write to index 40, so the table is published only after
                    // every slot has been written.
                    strings = decoded;
                    break outer;
                // Reached only on the first pass, when the state is still -1.
                default:
                    target = decoded;
                    index = 1;
                    string = "";
                    crypt = 0;
                    continue outer;
            }
        }
    }

    /**
     * Converts a JSON reply that carries an error object into an HttpException built from its
     * numeric code, message and one detail string; returns null when the key is absent, when the
     * code is 0, or when reading the JSON throws.
     */
    public static HttpException getHttpException(JSONObject jsonObject) {
        try {
            if (jsonObject.has(strings[11])) {
                JSONObject error = jsonObject.getJSONObject(strings[16]);
                int code = error.optInt(strings[13]);
                String msg = error.optString(strings[14]);
                String detail = error.optString(strings[15]);
                if (msg == null) {
                    msg = strings[12];
                }
                // optInt gives 0 when the code is missing or not numeric, so an error object
                // without a usable code yields null rather than an exception.
                if (code == 0) {
                    return null;
                } else {
                    return new HttpException(code, msg, null, new String[]{detail});
                }
            }
        } catch (Exception e) {
            // Any failure while reading the error object, such as the entry not being an object,
            // is reported as null rather than thrown.
            return null;
        }

        return null;
    }

    /**
     * Sends a GET with the parameters URL-encoded into the query string and the given headers; any
     * failure, including a non-200 status, is rethrown as a RuntimeException wrapping the cause.
     */
    public static InputStream get(String url, Map<String, String> params, Map<String, String> headers) {
        // The flag is read once; each loop below repeats only while this copy is false and
        // otherwise stops after its first key.
        boolean loopFlag = ObjectList.loopFlag;
        ByteArrayInputStream bais = null;
        DefaultHttpClient httpClient = null;
        try {
            try {
                httpClient = getNewHttpClient(url);
                // Every pair is followed by "&", so the query string always ends with one, and the
                // pair order follows the map's key iteration order.
                String parameters = "";
                if (params != null) {
                    Set<String> keys = params.keySet();
                    Iterator<String> iterator = keys.iterator();
                    do {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        String key = iterator.next();
                        String encodedKey = URLEncoder.encode(key, strings[7]);
                        // URLEncoder.encode throws NullPointerException for a null value, so a
                        // null parameter value makes the whole call fail.
                        parameters = parameters + encodedKey + "=" + URLEncoder.encode(params.get(key), strings[9]);
                        parameters = parameters + "&";
                    } while (!loopFlag);
                }
                url = url + "?" + parameters;
                HttpGet httpRequest = new HttpGet(url);
                // setHeader replaces any existing header of the same name, so each key in the map
                // yields one header.
                if (headers != null) {
                    Set<String> keys = headers.keySet();
                    Iterator<String> iterator = keys.iterator();
                    do {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        String key = iterator.next();
                        httpRequest.setHeader(key, headers.get(key));
                    } while (!loopFlag);
                }
                HttpResponse response = httpClient.execute(httpRequest);
                int status = response.getStatusLine().getStatusCode();
                // Any status other than 200, including other 2xx and redirects the client does not
                // follow, is treated as failure; the message includes the status and the final
                // URL.
                if (status != 200) {
                    throw new Exception(strings[10] + status + strings[8] + url);
                }
                HttpEntity entity = response.getEntity();
                InputStream respContent = entity.getContent();
                // The body is copied fully into memory because the finally block shuts the
                // connection manager down, which would leave a live entity stream unreadable.
                byte[] content = StreamUtil.readBytesFromStream(respContent);
                bais = new ByteArrayInputStream(content);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } finally {
            // Runs on success and on failure; the client is never reused after this call.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return bais;

    }

    /**
     * Uploads files and string fields as one multipart POST and returns the response body; unlike
     * get and post, a non-200 status surfaces as a checked Exception, and only IOExceptions are
     * wrapped in RuntimeException.
     */
    public static InputStream postFiles(String url, Map<String, String> files2Upload, Map<String, String> params, Map<String, String> headers) throws Exception {
        boolean loopFlag = ObjectList.loopFlag;
        ByteArrayInputStream bais = null;
        DefaultHttpClient httpClient = null;
        try {
            // A null map is replaced so the "f" field can always be added.
            if (params == null) {
                params = new HashMap<>();
            }

            // The caller's map is changed in place: an "f" entry is added unless one is already
            // present, so callers reusing the map will see it.
            if (!params.containsKey("f")) {
                params.put("f", strings[4]);
            }

            httpClient = getNewHttpClient(url);
            HttpPost httpRequest = new HttpPost(url);
            if (headers != null) {
                Iterator<String> iterator = headers.keySet().iterator();

                do {
                    if (!iterator.hasNext()) {
                        break;
                    }

                    String header = iterator.next();
                    httpRequest.setHeader(header, headers.get(header));
                } while (!loopFlag);
            }

            // The value is set on the request's own parameters, so it applies only to this
            // request.
            httpRequest.getParams().setParameter(strings[6], CONNECTION_TIMEOUT);
            MultipartEntity entity = new MultipartEntity();
            String key;
            // Each map value is a local file path; the map key becomes the multipart part name
            // under which that file is sent.
            if (files2Upload != null) {
                Iterator<String> iterator = files2Upload.keySet().iterator();

                do {
                    if (!iterator.hasNext()) {
                        break;
                    }

                    key = iterator.next();
                    String file2Upload = files2Upload.get(key);
                    FileBody bin = new FileBody(new File(file2Upload));
                    entity.addPart(key, bin);
                } while (!loopFlag);
            }

            // params was made non-null above, so this branch always runs and at least the "f"
            // field is sent.
            if (params != null) {
                Iterator<String> iterator = params.keySet().iterator();

                do {
                    if (!iterator.hasNext()) {
                        break;
                    }

                    key = iterator.next();

                    StringBody comment;
                    try {
                        // Every text field is encoded with the charset named by table entry 0, the
                        // same charset post uses for its form body.
                        comment = new StringBody(params.get(key), Charset.forName(strings[0]));
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }

                    entity.addPart(key, comment);
                } while (!loopFlag);
            }

            httpRequest.setEntity(entity);
            HttpResponse response = httpClient.execute(httpRequest);
            int status = response.getStatusLine().getStatusCode();
            // This Exception is not an IOException, so the catch below lets it propagate unwrapped
            // to the caller.
            if (status != 200) {
                throw new Exception(strings[3] + status + strings[5] + url);
            }

            HttpEntity responseEntity = response.getEntity();
            InputStream respContent = responseEntity.getContent();
            byte[] content = StreamUtil.readBytesFromStream(respContent);
            bais = new ByteArrayInputStream(content);
        } catch (IOException e) {
            // Network and file-reading failures, including a missing upload file, arrive here as
            // IOExceptions and are rethrown unchecked.
            throw new RuntimeException(e);
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }

        }

        // Runs only after a successful upload; when SiteManager.flowCounter is non-zero the shared
        // flag is set to the opposite of the value read on entry, which changes how later loops in
        // this class behave.
        if (SiteManager.flowCounter != 0) {
            ObjectList.loopFlag = !loopFlag;
        }
        return bais;
    }

    /**
     * Sends the parameters as a URL-encoded form body together with the given headers and returns
     * the response body; every failure, including a non-200 status, is rethrown as a
     * RuntimeException.
     */
    public static InputStream post(String url, Map<String, String> params, Map<String, String> headers) {
        boolean loopFlag = ObjectList.loopFlag;
        ByteArrayInputStream bais = null;
        DefaultHttpClient httpClient = null;

        try {
            try {
                httpClient = getNewHttpClient(url);
                HttpPost httpRequest = new HttpPost(url);
                Iterator<String> iterator;
                if (headers != null) {
                    iterator = headers.keySet().iterator();

                    do {
                        if (!iterator.hasNext()) {
                            break;
                        }

                        String header = iterator.next();
                        httpRequest.setHeader(header, headers.get(header));
                    } while (!loopFlag);
                }

                List<BasicNameValuePair> pairs = new ArrayList<>();
                // With null params no entity is attached, so the POST goes out with an empty body.
                if (params != null) {
                    iterator = params.keySet().iterator();

                    do {
                        if (!iterator.hasNext()) {
                            break;
                        }

                        String key = iterator.next();
                        pairs.add(new BasicNameValuePair(key, params.get(key)));
                    } while (!loopFlag);

                    httpRequest.setEntity(new UrlEncodedFormEntity(pairs, strings[0]));
                }

                HttpResponse response = httpClient.execute(httpRequest);
                int status = response.getStatusLine().getStatusCode();
                // Same rule as get: only status 200 counts as success, and the message carries the
                // status and URL.
                if (status != 200) {
                    throw new Exception(strings[1] + status + strings[2] + url);
                }

                HttpEntity entity = response.getEntity();
                InputStream respContent = entity.getContent();
                byte[] content = StreamUtil.readBytesFromStream(respContent);
                bais = new ByteArrayInputStream(content);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }

        }

        return bais;
    }

    /**
     * Reports whether a URL can be reached: null or any exception gives false, and otherwise true
     * regardless of the HTTP status returned.
     */
    public static boolean isURLAlive(String url) {
        if (url == null) {
            return false;
        }

        HttpGet httpRequest = null;
        DefaultHttpClient httpClient = null;
        try {
            URL pingURL = new URL(url);
            String protocol = pingURL.getProtocol();
            // For the protocol named by table entry 20, a plain URLConnection is opened and
            // connected instead of using the HTTP client, and a successful connect alone counts as
            // alive.
            if (protocol.toLowerCase().equals(strings[20])) {
                pingURL.openConnection().connect();
                return true;
            }

            // The status is never checked, so even a 404 or 500 reply yields true; only a failure
            // to get any response yields false.
            httpRequest = new HttpGet(url);
            httpClient = getNewHttpClient(url);
            HttpResponse response = httpClient.execute(httpRequest);
            response.getEntity();
            return true;
        } catch (Exception e) {
            if (httpRequest != null) {
                // Aborting releases the connection of a request that was started but failed.
                httpRequest.abort();
            }
            return false;
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Throws an Exception naming the URL when the JSON reply signals failure in any of three
     * shapes, checked in order; returns normally when none matches.
     */
    public static void assertResponseSuccess(JSONObject jsonRespObj, String url) throws Exception {
        boolean loopFlag = ObjectList.loopFlag;
        try {
            String msgs;
            String jData;
            StringBuilder sb;
            JSONArray jArray;
            // First shape: a status entry whose text matches table entry 37, ignoring case, is a
            // failure.
            boolean hasStatus = jsonRespObj.has(strings[33]);
            if (hasStatus) {
                try {
                    if (jsonRespObj.getString(strings[23]).equalsIgnoreCase(strings[37])) {
                        sb = new StringBuilder();
                        sb.append(strings[32]);
                        // When a message array is present, the builder is replaced, so the default
                        // text from entry 32 is dropped and the array elements are joined with no
                        // separator; for ["a","b"] the tail is "ab".
                        jArray = jsonRespObj.optJSONArray(strings[22]);
                        if (jArray != null) {
                            sb = new StringBuilder();

                            for (int i = 0; i < jArray.length(); ++i) {
                                sb.append(jArray.get(i));
                                if (loopFlag) {
                                    break;
                                }
                            }
                        }
                        throw new Exception(strings[29] + url + strings[40] + sb.toString());
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
            // Second shape is checked only when the first key was absent, or when the flag is set,
            // and fails when the boolean entry is false.
            if ((!hasStatus || loopFlag) && jsonRespObj.has(strings[26])) {
                try {
                    if (!jsonRespObj.getBoolean(strings[38])) {
                        sb = new StringBuilder();
                        sb.append(strings[34]);
                        jArray = jsonRespObj.optJSONArray(strings[25]);
                        if (jArray != null) {
                            // As in the first check, a present array replaces the default text
                            // from entry 34.
                            sb = new StringBuilder();

                            for (int i = 0; i < jArray.length(); ++i) {
                                sb.append(jArray.get(i));
                                if (loopFlag) {
                                    break;
                                }
                            }
                        }

                        jData = strings[36] + url + strings[31] + sb.toString();
                        throw new Exception(jData);
                    }
                } catch (Exception e) {
                    throw e;
                }
            }

            // Third shape: an error object present at all is treated as failure, whatever its
            // code.
            if (jsonRespObj.has(strings[35])) {
                JSONObject error = jsonRespObj.getJSONObject(strings[27]);
                String msg = error.optString(strings[30]);
                jData = error.optString(strings[21]);
                // Message and details are joined with one space, so missing values give text with
                // a stray space rather than a null.
                msgs = msg + " " + jData;
                if (msgs == null) {
                    msgs = strings[28];
                }

                throw new Exception(strings[24] + url + strings[39] + msgs);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Builds a new client for one URL; the caller owns it and must shut down its connection
     * manager, as every method in this class does in its finally block.
     */
    public static DefaultHttpClient getNewHttpClient(String url) throws MalformedURLException, KeyManagementException, NoSuchAlgorithmException {
        Args.checkForNull(new Object[]{url});
        // A malformed URL fails here with MalformedURLException before any client is built.
        URL httpUrl = new URL(url);

        // For the scheme named by table entry 18, compared ignoring case, the library's default
        // client and connection manager are used unchanged.
        if (httpUrl.getProtocol().equalsIgnoreCase(strings[18])) {
            return new DefaultHttpClient();
        }

        SSLContext ctx = SSLContext.getInstance(strings[17]);
        // Passing null key and trust managers makes the context use the JDK's default trust store
        // and supplies no client certificate.
        ctx.init(null, null, new SecureRandom());
        // The browser-compatible verifier accepts a certificate whose wildcard name matches the
        // host, including wildcards that span subdomains.
        SSLSocketFactory sf = new SSLSocketFactory(ctx, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        int port = (httpUrl.getPort() != -1) ? httpUrl.getPort() : httpUrl.getDefaultPort();
        // The registry holds only this one scheme on this one port, so the client can serve only
        // requests that use the scheme name in entry 19 and reach that port.
        Scheme sch = new Scheme(strings[19], port, sf);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(sch);

        // A thread-safe pooling manager is used, although each helper here sends only one request
        // through it before shutting it down.
        ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(registry);
        return new DefaultHttpClient(mgr);
    }
}
