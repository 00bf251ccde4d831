// Stand-in for the host framework: the base of a platform's helper, which opens its authorize pages.
package cn.sharesdk.framework;

import cn.sharesdk.framework.authorize.AuthorizeListener;
import cn.sharesdk.framework.authorize.SSOListener;
import cn.sharesdk.framework.authorize.d;
import cn.sharesdk.framework.authorize.g;

public abstract class e implements d {
    private final Platform platform;

    public e(Platform platform) {
        this.platform = platform;
    }

    public Platform getPlatform() {
        return platform;
    }

    // The platform id that API calls are logged under.
    public int c() {
        return platform.getId();
    }

    // Opens the web authorization page.
    public void b(AuthorizeListener listener) {
        new g(this).web(listener);
    }

    // Opens the app (SSO) authorization page.
    public void a(SSOListener listener) {
        new g(this).sso(listener);
    }
}
