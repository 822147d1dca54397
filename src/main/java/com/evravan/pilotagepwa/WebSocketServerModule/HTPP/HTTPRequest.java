/*
 * Sends one JSON request over HttpURLConnection and returns the parsed JSON response. Every
 * failure becomes an HTTPRequestError that carries a status code. The URL is the caller's host,
 * then the shared base path, then the request path. Headers, when given, are copied onto the
 * connection after JSON content headers are added to them, and a body is written only for POST and
 * PUT. Statuses of 400 or above are read from the error stream and thrown with that status, and
 * any other exception becomes a 500; getAuthHeaders builds the header table that make takes.
 */
package com.evravan.pilotagepwa.WebSocketServerModule.HTPP;

import android.util.Log;

import com.evravan.pilotagepwa.Debugger.Debugger;
import com.evravan.pilotagepwa.Env;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONObject;

public class HTTPRequest {
    static String Tag = "HTTP";
    public static class Methods {
        public static String POST = "POST";
        public static String GET = "GET";
        public static String PUT = "PUT";
        public static String DELETE = "DELETE";
    }
    /**
     * Read once when the class is initialised and placed between host and path in every URL built
     * by make.
     */
    static String apiBasePath = Env.apiURL;

    public static class HTTPRequestError extends Exception {
        /**
         * Starts at 200, but the only constructor always overwrites it with the given code.
         */
        protected int code = 200;

        public HTTPRequestError(String message, int code) {
            super(message);
            this.code = code;
            System.out.println("[HTTP][ERROR - " + code + "] " + message);
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Stores the token unchanged as the Authorization value and returns the same table it changed.
     * A new table is made when none is passed, and a second call replaces the earlier token, since
     * Hashtable keeps one value per key; a null token makes Hashtable.put throw
     * NullPointerException.
     */
    public static Hashtable<String, String> getAuthHeaders(String token, Hashtable<String, String> headers) {
        if (headers == null) headers = new Hashtable<>();

        headers.put("Authorization", token);
        return headers;
    }

    public static JSONObject make(String apiHost, String path, String method, Hashtable<String, String> headers, JSONObject body) throws HTTPRequestError {
        try {
            // Built by plain concatenation, so any slashes must come from the parts themselves; a
            // malformed result throws MalformedURLException, which the catch-all below turns into
            // a 500.
            URL target = new URL(apiHost + apiBasePath + path);
            Debugger.d(Tag, "[HTTP] making a http request to the api " + target);

            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setRequestMethod(method);
            if (headers != null) {
                Debugger.d(Tag, "[HTTP] adding headers");
                // Written into the caller's table, so the caller still holds these entries after
                // the call; with null headers neither header is sent.
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                Enumeration<String> iterator = headers.keys();
                while (iterator.hasMoreElements()) {
                    String key = iterator.nextElement();
                    connection.setRequestProperty(key, headers.get(key));
                }
                Debugger.d(Tag, "[HTTP] headers added");
            }

            // GET and DELETE never send a body even if one is passed; setDoOutput must be called
            // before getOutputStream.
            if ((method.equals(Methods.POST) || method.equals(Methods.PUT)) && body != null) {
                Debugger.d(Tag, "[HTTP] adding body payload");
                connection.setDoOutput(true);
                OutputStream stream = connection.getOutputStream();
                String jsonBody = body.toString();
                Log.d(Tag, "[HTTP] payload : " + jsonBody);
                // Encoded as UTF-8 so non-ASCII characters in the JSON reach the server intact.
                byte[] input = jsonBody.getBytes("UTF-8");
                stream.write(input, 0, input.length);
                Debugger.d(Tag, "[HTTP] body payload added");
            }



            // Sends the request if it has not gone out yet and blocks until the status line is
            // read.
            int responseCode = connection.getResponseCode();
            Debugger.d(Tag, "[HTTP] response code : " + responseCode);
            Debugger.d(Tag, "[HTTP] reading content");

            // For example, a 404 with body {"msg":"x"} throws with message "An api error
            // occurred{"msg":"x"}" and code 404.
            if (responseCode >= 400) {
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));

                String line;
                StringBuilder sb = new StringBuilder();
                // readLine strips line breaks, so the collected text is all lines joined with no
                // separator.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();

                Log.d(Tag, "[HTTP] End read" + sb.toString());
                throw new HTTPRequestError("An api error occurred" + sb.toString(), responseCode);

            } else {
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String line;
                StringBuilder sb = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                Debugger.d(Tag, "[HTTP] End read");

                // A non-JSON or empty success body makes this constructor throw JSONException,
                // which the catch-all turns into a 500.
                return new JSONObject(sb.toString());
            }


        } catch (HTTPRequestError e) {
            throw e;
        } catch (Exception error) {
            error.printStackTrace();
            // Connection, URL and JSON failures all end here with code 500; their detail survives
            // only in the printed stack trace.
            throw new HTTPRequestError("An api error occurred", 500);
        }
    }
}
