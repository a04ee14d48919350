/*
 * doInBackground is final and wraps runInBackground. Any Throwable is stored in error and null is
 * returned, so onPostExecute gets null both on failure and for a genuine null result. error is
 * written on the worker thread and read by finishTask, which only logs it.
 */
package tasks;

import android.os.AsyncTask;
import android.util.Log;

/**
 * AsyncTask whose background work may throw: the error is kept instead of crashing the worker,
 * the result is then null, and finishTask logs it.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	private Throwable error;

	protected abstract Result runInBackground(Params... params) throws Exception;

	@Override
	protected final Result doInBackground(Params... params) {
		try {
			return runInBackground(params);
		} catch (Throwable t) {
			error = t;
			return null;
		}
	}

	/** Called by subclasses when their result has arrived. */
	protected void finishTask() {
		if (error != null) {
			Log.e("BackgroundTask", "background work failed", error);
		}
	}
}
