package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import android.content.Context;

/**
 * Titles of the app's screens, by their index in R.array.activity_000_classes.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title of the screen at that index (R.array.activity_000_titles runs parallel to the
     * classes); the app's name for an index not in the list, such as -1.
     */
    public static String titleFor(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index < 0 || index >= titles.length)
            return context.getString(R.string.app_name);
        return titles[index];
    }
}
