// Stand-in for androidx.core's ViewCompat, which no registry here serves: the one member that the
// overlay calls, handed on to the platform's View.
package androidx.core.view;

import android.view.View;

public final class ViewCompat {
    public static void setElevation(View view, float elevation) {
        view.setElevation(elevation);
    }
}
