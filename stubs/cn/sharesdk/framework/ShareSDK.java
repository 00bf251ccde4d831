// Stand-in for the host framework: the API event log.
package cn.sharesdk.framework;

import cn.sharesdk.framework.utils.SSDKLog;

public class ShareSDK {
    public static void logApiEvent(String api, int platformId) {
        SSDKLog.b().i("api %s called by platform %d", api, platformId);
    }
}
