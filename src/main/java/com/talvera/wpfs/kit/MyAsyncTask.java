package com.talvera.wpfs.kit;

import android.os.AsyncTask;

/**
 * The base of the app's background tasks.
 */
public abstract class MyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
