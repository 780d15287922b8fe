package com.solbezo.childrensongs;

import android.content.Context;

/**
 * Finds a theme's action bar colour by the theme's name: the colour resource of that name.
 */
public class ThemeResolver {

    int resolveTheme(Context context, String name) {
        // An unknown name gives id 0 from getIdentifier, and getColor then throws
        // Resources.NotFoundException.
        return context.getResources().getColor(
                context.getResources().getIdentifier(name, "color", context.getPackageName()));
    }
}
