package com.solbezo.childrensongs;

import android.os.AsyncTask;

/**
 * A background load that the activity cancels when it stops.
 */
public abstract class LoadTask extends AsyncTask<Void, Void, Void> {
}
