// Stand-in for the host framework: its log, on Android's.
package cn.sharesdk.framework.utils;

import android.util.Log;

public class SSDKLog {
    private static final SSDKLog log = new SSDKLog();

    public static SSDKLog b() {
        return log;
    }

    public void i(String format, Object... args) {
        Log.i("ShareSDK", String.format(format, args));
    }

    public void d(Throwable t) {
        Log.d("ShareSDK", String.valueOf(t), t);
    }
}
