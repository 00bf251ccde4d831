/*
 * Finishes Dropbox's browser OAuth2 flow. shouldOverrideUrlLoading and onPageStarted both watch
 * for a URL starting with the inherited redirectUri, stop the page, call activity.finish() and
 * pass the URL to onComplete. The completed flag limits onComplete to one run. It maps
 * access_denied to cancel and other errors to onError, and for a code it calls
 * DropboxPlatform.requestAccessToken on a new thread; handleTokenResponse then gives the listener
 * the JSON reply as a Bundle of strings.
 */
package cn.sharesdk.dropbox;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.authorize.g;
import cn.sharesdk.framework.utils.SSDKLog;

import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

// WebViewClient for Dropbox OAuth authorization.
public class DropboxWebViewClient extends cn.sharesdk.framework.authorize.c {
    /**
     * Set by the first onComplete; the redirect can reach both callbacks, and without this flag
     * the code would be exchanged twice.
     */
    private boolean completed;
    private Platform platform;

    public DropboxWebViewClient(g activity) {
        super(activity);
        platform = activity.a().getPlatform();
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
        if (url.startsWith(redirectUri)) {
            webView.stopLoading();
            activity.finish();
            onComplete(url);
            return true;
        }
        return super.shouldOverrideUrlLoading(webView, url);
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        if (url.startsWith(redirectUri)) {
            webView.stopLoading();
            activity.finish();
            onComplete(url);
            return;
        }
        super.onPageStarted(webView, url, favicon);
    }

    protected void onComplete(final String url) {
        if (completed) {
            return;
        }
        completed = true;

        String _url = url.replace(redirectUri, "http://");
        final Bundle rb = ResHelper.urlToBundle(_url);

        if (rb != null && rb.size() > 0) {
            if (rb.containsKey("error")) {
                // error, access_denial
                String error = rb.getString("error");
                if ("access_denied".equals(error)) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                } else {
                    if (listener != null) {
                        listener.onError(new Throwable(error));
                    }
                }
                return;
            }

            if (!rb.containsKey("code")) {
                if (listener != null) {
                    listener.onError(new Throwable());
                }
                return;
            }

            final String code = rb.getString("code");
            SSDKLog.b().i("code received");
            // The token request is a network call, so it runs on its own thread, and listener
            // callbacks from here arrive on that worker thread.
            new Thread() {
                @Override
                public void run() {
                    // getInstance returns any existing instance, so the platform passed here
                    // matters only if none exists yet.
                    DropboxPlatform dp = DropboxPlatform.getInstance(platform);
                    try {
                        String response = dp.requestAccessToken(code);
                        handleTokenResponse(response);
                    } catch (Throwable t) {
                        if (listener != null) {
                            listener.onError(t);
                        }
                    }
                }
            }.start();

        } else {
            if (listener != null) {
                listener.onError(new Throwable("response is empty"));
            }
        }
    }


    /**
     * A "code" key marks an error reply, reported as "msg (code): request". A reply without
     * access_token, including the "{}" from an empty response, is an error with no message.
     * Otherwise every field is turned into a string in the Bundle.
     */
    private void handleTokenResponse(String response) {
        Hashon hashon = new Hashon();
        HashMap<String, Object> hashMap  = hashon.fromJson(response);
        if (hashMap.containsKey("code")) {
            String error = (String) hashMap.get("msg");
            String code = String.valueOf(hashMap.get("code"));
            String request = (String) hashMap.get("request");
            if (listener != null) {
                error += " (" + code + "): " + request;
                listener.onError(new Throwable(error));
            }
            return;
        }

        if (!hashMap.containsKey("access_token")) {
            if (listener != null) {
                listener.onError(new Throwable());
            }
            return;
        }

        Bundle tokenRes = new Bundle();
        Set<Map.Entry<String, Object>> set = hashMap.entrySet();
        for (Map.Entry<String, Object> ent:set) {
            tokenRes.putString(ent.getKey(), String.valueOf(ent.getValue()));
        }
        if (listener != null) {
            listener.onComplete(tokenRes);
        }
    }


}
