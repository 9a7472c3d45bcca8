/*
 * Base for background jobs that report per-picture progress in a modal dialog. start posts a
 * runnable that creates and executes a fresh AddProgressWorker. The worker shows the "adding"
 * dialog, runs doWork off the main thread and lets doWork call reportProgress. When done it calls
 * onDone, dismisses the dialog and removes any queued start.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.nerenaapps.picno.R;

import app.settings.StringResources;

public abstract class AddProgressTask {
    private ProgressDialog dialog;
    private Handler handler = new Handler();

    private Runnable starter = new Runnable() {
        @Override
        public void run() {
            new AddProgressWorker().execute();
        }
    };

    public abstract void doWork(AddProgressWorker worker);

    public abstract void onDone();

    public abstract Context getContext();

    private void cancelStart() {
        handler.removeCallbacks(starter);
    }

    public void start() {
        handler.postDelayed(starter, 0);
    }

    public class AddProgressWorker extends AsyncTask<String, Integer, Void> {
        /**
         * Holds the latest text so the posted runnable can read it after this method returns.
         */
        private String message;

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
            // Drops a start that is still queued from another start call.
            cancelStart();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Fills the adding_picture text, e.g. reportProgress(3, 10) replaces [currentNr] with
            // 3 and [nrOfTotalPictures] with 10.
            message = StringResources.getString(R.string.adding_picture);
            message = message.replace("[currentNr]", Integer.toString(values[0]));
            message = message.replace("[nrOfTotalPictures]", Integer.toString(values[1]));

            // The new message is applied in a runnable posted to the main looper, not set
            // directly.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dialog.setMessage(message);
                }
            });
        }

        /**
         * Both numbers are always sent together, so values[0] and values[1] both exist in
         * onProgressUpdate.
         */
        public void reportProgress(int currentNr, int nrOfTotalPictures) {
            publishProgress(currentNr, nrOfTotalPictures);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (dialog == null || !dialog.isShowing()) {
                dialog = ProgressDialog.show(getContext(), "", StringResources.getString(R.string.adding));
            }
        }
    }
}
