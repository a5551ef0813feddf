// Stand-in for the start call of a crash-report kit, under the names that Home uses: reports nothing.
package a.a.a.a;

import android.content.Context;

public final class c {
    private c() {
    }

    public static void a(Context context, com.a.a.a_2... kits) {
    }
}
