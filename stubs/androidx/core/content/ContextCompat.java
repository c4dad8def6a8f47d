/*
 * Stand-in for androidx.core's ContextCompat: the one member the SDK calls, on the platform API.
 */
package androidx.core.content;

import android.content.Context;

public final class ContextCompat {
    private ContextCompat() {
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
