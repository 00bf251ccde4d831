// Stand-in for the host framework: the app's platform object, holding the app's Context and the platform's id.
package cn.sharesdk.framework;

import android.content.Context;

public class Platform {
    private final Context context;
    private final int id;

    public Platform(Context context, int id) {
        this.context = context;
        this.id = id;
    }

    public Context getContext() {
        return context;
    }

    public int getId() {
        return id;
    }
}
