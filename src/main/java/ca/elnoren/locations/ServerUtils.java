/*
 * Sends form-encoded POST requests to the server named by SERVER_URL and parses the JSON answer
 * through one static helper, with no state beyond that constant.
 */
package ca.elnoren.locations;

import android.util.Log;
import android.util.Pair;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ServerUtils {

    /** The system property "locations.server" points the app at another server. */
    public static final String SERVER_URL = System.getProperty("locations.server", "http://locations.example");

    /**
     * Posts the form-encoded params to the server's path and gives its JSON answer, or null when
     * the post failed or the server did not answer 200; a failure is logged.
     */
    static JSONObject post(String path, List<Pair<String, String>> params) {
        try {
            // The path is appended to SERVER_URL as given, with no separator added.
            URL url = new URL(SERVER_URL + path);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(Utils.getQuery(params));
            // Closing the writer flushes the body before getResponseCode sends the request and
            // reads the status.
            writer.close();
            if (urlConnection.getResponseCode() == 200) {
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                // The whole body is read into a string and then parsed; a body that is not a JSON
                // object throws, is caught below, and leads to null.
                return new JSONObject(Utils.convertInputStreamToString(inputStream));
            }
            Log.d("SERVER", path + " answered " + urlConnection.getResponseCode());
        } catch (Exception e) {
            Log.d("SERVER", path + " failed: " + e);
        }
        return null;
    }
}
