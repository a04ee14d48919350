package tasks;

import android.os.AsyncTask;
import android.util.Log;

/**
 * A background task whose work may fail: an exception thrown by loadInBackground is kept instead
 * of ending the worker thread, the task then ends with a null result, and onLoadFinished reports it.
 */
public abstract class GraphAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private Throwable error;

    protected abstract Result loadInBackground(Params... params) throws Exception;

    @Override
    protected Result doInBackground(Params... params) {
        try {
            return loadInBackground(params);
        } catch (Throwable t) {
            error = t;
            return null;
        }
    }

    /** Called by subclasses from onPostExecute: logs the failure of the background work, if any. */
    protected void onLoadFinished() {
        if (error != null) {
            Log.e("GraphAsyncTask", "Background work failed", error);
        }
    }
}
