package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the layout through {@link #setContentView()}, puts the layout's
 * Toolbar up as the action bar, reports the toolbar theme's colours, and loads the ad once the
 * screen is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /** The class names (without the package) of the app's screens, R.array.activity_000_classes. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Called once onCreate has finished (the subclass's part too), with the toolbar theme's
     * colorPrimary and android:textColorPrimary; -1 for a colour the theme does not give.
     */
    protected abstract void onToolbarSwatchReady(int primaryColor, int textColor);

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Posted from onCreate, so it runs once the screen is built. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable())
            actionBar.setDisplayHomeAsUpEnabled(true);

        handler.post(delayedAdLoad);
    }

    /**
     * The swatch is reported here rather than in onCreate, because the subclass builds the views it
     * colours (the music controls) after super.onCreate returns.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int primaryColor = -1;
        int textColor = -1;
        int style = ThemeUtils.themeAttrValue(this, R.attr.toolbar_theme);
        if (style != 0) {
            Resources.Theme theme = ThemeUtils.themeFor(this, style);
            TypedArray values = theme.obtainStyledAttributes(
                    new int[]{R.attr.colorPrimary, android.R.attr.textColorPrimary});
            primaryColor = values.getColor(0, -1);
            textColor = values.getColor(1, -1);
            values.recycle();
        }
        onToolbarSwatchReady(primaryColor, textColor);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The end of a subclass's onCreateOptionsMenu(Menu): lets the framework add its items and
     * returns whether the menu is to be shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        super.onCreateOptionsMenu(menu);
        return show;
    }

    /** Tells whether a screen has a parent screen to go Up to. */
    public static class ParentChecker {

        /**
         * True when the activity's list of screens names a class other than the activity's own.
         * The names are matched as the activity matches its own index: package name + "." + entry.
         *
         * @param navigationStyle the app's navigation style; "material" (the toolbar's Up arrow) is
         *                        the only one, so it does not change the answer
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String[] classNames = activity.getParentClassNamesArray();
            String ownName = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";
            for (String className : classNames) {
                if (!ownName.equals(prefix + className))
                    return true;
            }
            return false;
        }
    }
}
