// Stand-in for the AndroidPIT licence checker. The licence server can't be had here: every check
// is refused, as a checker that can't reach its server refuses.
package de.androidpit.a;

import android.content.Context;

public class c {
    public c(Context context, String packageName, String publicKey) {
    }

    public void a(f callback) {
        callback.a(a.ERROR_NOT_CONNECTED);
    }
}
