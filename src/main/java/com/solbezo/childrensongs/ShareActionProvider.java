package com.solbezo.childrensongs;

import android.content.Context;

/**
 * The action bar's share button: the library's share provider, named by the options menu.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {

    /**
     * The menu creates this provider by reflection, so this one-argument constructor is required.
     */
    public ShareActionProvider(Context context) {
        super(context);
    }
}
