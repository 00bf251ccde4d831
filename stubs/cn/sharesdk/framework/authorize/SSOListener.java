// Stand-in for the host framework: what an authorization through another app tells its caller.
package cn.sharesdk.framework.authorize;

import android.os.Bundle;

public interface SSOListener {
    void onComplete(Bundle values);

    void onFailed(Throwable t);

    void onCancel();
}
