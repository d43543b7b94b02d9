package com.obtato.bhs;

import android.os.AsyncTask;

/**
 * Common type of the track info lookups, so a screen can hold and cancel whichever one runs.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
