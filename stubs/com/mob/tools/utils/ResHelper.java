// Stand-in for the host's tools library: file and URL helpers.
package com.mob.tools.utils;

import android.os.Bundle;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ResHelper {
    public static long getFileSize(String path) {
        return new File(path).length();
    }

    // The URL's decoded query and fragment parameters.
    public static Bundle urlToBundle(String url) {
        Bundle bundle = new Bundle();
        String params = url.replaceFirst("^[^?#]*[?#]?", "").replace('#', '&');
        for (String pair : params.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                bundle.putString(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return bundle;
    }
}
