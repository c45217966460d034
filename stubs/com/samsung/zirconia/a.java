// Stand-in for the Zirconia licence checker. The licence server can't be had here: every check is
// refused with the error code "cannot check".
package com.samsung.zirconia;

import android.app.Activity;

public class a {
    public static final int CANNOT_CHECK = 31;
    private b listener;
    private int error;

    public a(Activity activity) {
    }

    public void a(b listener) {
        this.listener = listener;
    }

    public void a(boolean localOnly, boolean synchronous) {
        error = CANNOT_CHECK;
        listener.b();
    }

    public int b() {
        return error;
    }
}
