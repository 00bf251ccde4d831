// Stand-in for the host framework: what an authorize page asks of a platform's helper.
package cn.sharesdk.framework.authorize;

import cn.sharesdk.framework.Platform;

public interface d {
    Platform getPlatform();

    String getAuthorizeUrl();

    String getRedirectUri();

    c getAuthorizeWebviewClient(g page);

    e getSSOProcessor(d helper);
}
