/*
 * Static helpers for the app: dp to pixel conversion, turning a colour's hue, form-encoding
 * request parameters, and reading a whole stream as UTF-8 text.
 */
package ca.elnoren.locations;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class Utils {

    public static int dpToPx(Context context, int dp) {
        // Example: 16 dp at density 1.5 gives 24 px. Math.round rounds halves up.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The same colour with its hue turned by degrees; alpha, saturation and value are kept.
     */
    public static int addHueToColor(int color, int degrees) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // The hue wraps past 360. Example: 350 plus 20 gives 370 % 360 = 10.
        hsv[0] = (hsv[0] + degrees) % 360;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Form-encodes the pairs in order, as application/x-www-form-urlencoded in UTF-8.
     */
    public static String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (Pair<String, String> pair : params) {
            // A separator goes before every pair but the first. An empty list gives "".
            if (result.length() > 0) {
                result.append('&');
            }
            // URLEncoder turns a space into '+' and '@' into %40, so "a b@c" becomes "a+b%40c".
            result.append(URLEncoder.encode(pair.first, "UTF-8"));
            result.append('=');
            result.append(URLEncoder.encode(pair.second, "UTF-8"));
        }
        return result.toString();
    }

    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // All bytes are collected before decoding, so a UTF-8 character split across two reads is
        // still decoded whole.
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Closes the caller's stream once it has been read to the end.
        inputStream.close();
        return out.toString("UTF-8");
    }
}
