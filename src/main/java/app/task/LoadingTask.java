/*
 * Base for background jobs shown under a plain modal "loading" dialog with no progress text. start
 * posts a runnable that creates and executes a fresh LoadingWorker. doWork runs off the main
 * thread; afterwards onDone runs on the main thread, the dialog is dismissed and any queued start
 * is removed.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.nerenaapps.picno.R;

import app.settings.StringResources;

public abstract class LoadingTask {
    private ProgressDialog dialog;
    private Handler handler = new Handler();

    private Runnable starter = new Runnable() {
        @Override
        public void run() {
            new LoadingWorker().execute();
        }
    };

    public abstract void doWork(LoadingWorker worker);

    public abstract void onDone();

    public abstract Context getContext();

    private void cancelStart() {
        handler.removeCallbacks(starter);
    }

    public void start() {
        handler.postDelayed(starter, 0);
    }

    public class LoadingWorker extends AsyncTask<String, Integer, Void> {
        @Override
        protected Void doInBackground(String... params) {
            doWork(this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            onDone();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            cancelStart();
        }

        /**
         * Only the superclass runs here, and the worker has no reportProgress, so the dialog text
         * stays "loading".
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A dialog that is already showing is reused, so a second run opens no second dialog.
            if (dialog == null || !dialog.isShowing()) {
                dialog = ProgressDialog.show(getContext(), "", StringResources.getString(R.string.loading));
            }
        }
    }

}
