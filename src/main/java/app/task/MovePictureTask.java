/*
 * Base for background picture moves shown under a modal "moving" dialog whose message tracks
 * progress. start posts a runnable that creates and executes a fresh MovePictureWorker. doWork
 * runs off the main thread and may call reportProgress. When it returns, onDone runs, the dialog
 * is dismissed and any queued start is removed.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.nerenaapps.picno.R;

import app.settings.StringResources;

public abstract class MovePictureTask {
    private ProgressDialog dialog;
    private Handler handler = new Handler();

    private Runnable starter = new Runnable() {
        @Override
        public void run() {
            new MovePictureWorker().execute();
        }
    };

    public abstract void doWork(MovePictureWorker worker);

    public abstract void onDone();

    public abstract Context getContext();

    private void cancelStart() {
        handler.removeCallbacks(starter);
    }

    public void start() {
        handler.postDelayed(starter, 0);
    }

    public class MovePictureWorker extends AsyncTask<String, Integer, Void> {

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

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Fills the moving_picture text, e.g. reportProgress(5, 6) replaces [currentNr] with 5
            // and [nrOfTotalPictures] with 6, then shows it in the dialog.
            String message = StringResources.getString(R.string.moving_picture);
            message = message.replace("[currentNr]", Integer.toString(values[0]));
            message = message.replace("[nrOfTotalPictures]", Integer.toString(values[1]));
            dialog.setMessage(message);
        }

        /**
         * Both numbers are always published together, so onProgressUpdate can read values[0] and
         * values[1].
         */
        public void reportProgress(int currentNr, int nrOfTotalPictures) {
            publishProgress(currentNr, nrOfTotalPictures);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (dialog == null || !dialog.isShowing()) {
                dialog = ProgressDialog.show(getContext(), "", StringResources.getString(R.string.moving));
            }
        }
    }
}
