// Stand-in for the ad network: shows a plain "Ad" placeholder where the network's banner would go.
package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AdBanner {

    private static final String PLACEHOLDER_TAG = "AdBanner";

    private AdBanner() {
    }

    /** Puts the placeholder into the layout, once. */
    public static void show(Activity activity, LinearLayout layout) {
        if (layout == null || layout.findViewWithTag(PLACEHOLDER_TAG) != null)
            return;
        TextView placeholder = new TextView(activity);
        placeholder.setTag(PLACEHOLDER_TAG);
        placeholder.setText("Ad");
        layout.addView(placeholder);
    }

    /** The network would fetch a new ad; the placeholder stays as it is. */
    public static void refresh() {
    }
}
