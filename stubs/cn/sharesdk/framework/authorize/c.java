// Stand-in for the host framework: the base of a platform's web view client on the authorize page.
package cn.sharesdk.framework.authorize;

import android.webkit.WebViewClient;

public abstract class c extends WebViewClient {
    protected g activity;
    protected String redirectUri;
    protected AuthorizeListener listener;

    public c(g activity) {
        this.activity = activity;
        redirectUri = activity.a().getRedirectUri();
    }
}
