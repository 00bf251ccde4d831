// Stand-in for the host framework: the base of a platform's SSO processor, run by the authorize page.
package cn.sharesdk.framework.authorize;

import android.content.Intent;

public abstract class e {
    protected g a;
    protected SSOListener c;

    public e(d helper) {
    }

    // Starts the other app.
    public abstract void a();

    // Takes the other app's answer.
    protected abstract void a(Intent data);
}
