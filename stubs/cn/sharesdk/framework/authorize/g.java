// Stand-in for the host framework: the authorize page. Web: a WebView with the platform's client; Robolectric's
// WebView loads nothing, so the page GETs each URL itself and hands a redirect to the client, as a browser would.
// App: the platform's SSO processor starts the other app, whose answer onNewIntent brings back.
package cn.sharesdk.framework.authorize;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import cn.sharesdk.framework.a.b;

import java.net.HttpURLConnection;

public class g {
    private static g waiting;
    private final d helper;
    private e processor;

    public g(d helper) {
        this.helper = helper;
    }

    public d a() {
        return helper;
    }

    public Context getContext() {
        return helper.getPlatform().getContext();
    }

    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    public void finish() {
        if (waiting == this) {
            waiting = null;
        }
    }

    public void web(AuthorizeListener listener) {
        WebView webView = new WebView(getContext());
        c client = helper.getAuthorizeWebviewClient(this);
        client.listener = listener;
        webView.setWebViewClient(client);
        String url = helper.getAuthorizeUrl();
        webView.loadUrl(url);
        try {
            while (true) {
                HttpURLConnection conn = b.a().open(url);
                String location = conn.getHeaderField("Location");
                if (conn.getResponseCode() / 100 != 3 || location == null) {
                    listener.onError(new Throwable(b.a().read(conn)));
                    return;
                }
                if (client.shouldOverrideUrlLoading(webView, location)) {
                    return;
                }
                url = location;
            }
        } catch (Throwable t) {
            listener.onError(t);
        }
    }

    public void sso(SSOListener listener) {
        processor = helper.getSSOProcessor(helper);
        processor.a = this;
        processor.c = listener;
        waiting = this;
        processor.a();
    }

    // Delivers the other app's answer to the page that waits for one, as Android's onNewIntent would.
    public static void onNewIntent(Intent data) {
        if (waiting != null) {
            waiting.processor.a(data);
        }
    }
}
