package com.solbezo.childrensongs;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Styles the action bar and handles its home item.
 */
public class ActionBarHelper {

    /**
     * The theme resource declared for the whole application, not the theme the activity itself may
     * set.
     */
    static int getTheme(Activity activity) {
        return activity.getApplicationInfo().theme;
    }

    /**
     * With homeAsUp on, the up arrow sends android.R.id.home, which handleOption turns into
     * finish().
     */
    static void styleActionBar(ActionBar bar, boolean homeAsUp, int color) {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
        bar.setBackgroundDrawable(new ColorDrawable(color));
    }

    static void applyTheme(Activity activity, ActionBar bar, int themeId) {
        bar.setTitle(getSourceLabel(activity, themeId));
    }

    /**
     * Gives the bar its colour again when the screen starts.
     */
    static void updateBarColor(ActionBar bar, int themeId) {
        if (bar != null) {
            // The colour is always R.color.classic, read through the bar's themed context; a null
            // bar is skipped.
            bar.setBackgroundDrawable(new ColorDrawable(
                    bar.getThemedContext().getResources().getColor(R.color.classic)));
        }
    }

    /**
     * The name that the action bar and the share text give the app.
     */
    static String getSourceLabel(Context context, int themeId) {
        return context.getString(R.string.app_name);
    }

    /**
     * Extra items are where a promotion service adds its own; none is rebuilt, so there are none.
     */
    static void inflateExtras(MenuInflater inflater, Menu menu) {
    }

    /**
     * The home item leaves the screen.
     */
    static boolean handleOption(Activity activity, MenuItem item) {
        // Any other item returns false, so the caller's own menu handling still runs.
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
