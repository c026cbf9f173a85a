/*
 * Fetches a URL by GET and returns its whole body as a single string.
 */
package com.evmelor.smartmall;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class ParseHelper {

    // The body of an HTTP GET as text, or "" when the request fails.
    public static String GET(String url) {
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter matches only at the start of the input, so one next() returns the
            // whole stream; an empty body has no token, which is why hasNext is checked first.
            Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return body.hasNext() ? body.next() : "";
        } catch (IOException e) {
            Log.e("ParseHelper", "GET " + url + " failed: " + e);
            return "";
        }
    }
}
