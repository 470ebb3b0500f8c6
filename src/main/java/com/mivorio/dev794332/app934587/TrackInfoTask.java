package com.mivorio.dev794332.app934587;

import android.os.AsyncTask;

/**
 * A track-info fetch. A screen keeps whichever one it started (stream status, asset or file
 * metadata) in one field so it can cancel it; the subclasses take different parameters.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
