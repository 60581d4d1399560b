package X0;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads interstitial ad, under the name the app calls. No ad is ever
 * served: every load reports failure through its callback.
 */
public class a_2 {

    /** load: fails at once. */
    public static void b(Context context, String adUnitId, M0.f_2 request, b_2 loadCallback) {
        loadCallback.a(new M0.l_2());
    }

    /** setFullScreenContentCallback */
    public void c(M0.k_2 contentCallback) {
    }

    /** show */
    public void e(Activity activity) {
    }
}
