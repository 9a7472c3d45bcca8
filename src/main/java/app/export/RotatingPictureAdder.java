/*
 * Adds a picture file to a picture directory on a background task, then tells a listener when it's
 * done. addPicture starts a RotateAndAddTask, which rotates the file in place and hands it to the
 * repository under the directory found by key. setListener must be called before the task
 * finishes, because onDone calls the listener directly.
 */
package app.export;

import android.app.Activity;
import android.content.Context;

import app.error.ErrorNotifier;
import app.export.callback.OnFinishListener;
import app.repository.PictureRepository;

import java.io.File;

import nerenaapps.com.pictexter.sl.dto.VPictureDir;

public class RotatingPictureAdder {
    private final Activity activity;
    private final PictureRepository store;
    private OnFinishListener listener;

    public RotatingPictureAdder(Activity activity, PictureRepository store) {
        this.activity = activity;
        this.store = store;
    }

    /**
     * Returns at once; start only posts the work to a Handler, so the picture is added later.
     */
    public void addPicture(String pictureDirKey, File pictureFile, int width, int height) {
        new RotateAndAddTask(pictureDirKey, pictureFile, width, height).start();
    }

    public void setListener(OnFinishListener listener) {
        this.listener = listener;
    }

    private class RotateAndAddTask extends app.task.AddPictureTask {
        private String pictureDirKey;
        private final File file;
        private int width;
        private int height;

        public RotateAndAddTask(String pictureDirKey, File pictureFile, int width, int height) {
            this.pictureDirKey = pictureDirKey;
            this.file = pictureFile;
            this.width = width;
            this.height = height;
        }

        /**
         * The rotated file is stored under the path of the picture directory with this key.
         */
        private void copyPicture(String pictureDirKey, File file, int width, int height) throws Exception {
            VPictureDir pictureDir = store.getPictureDir(pictureDirKey);
            // Width and height pass through unchanged from addPicture.
            store.addPicture(pictureDir.getPath(), file, false, width, height);
        }

        @Override
        public void doWork(AddPictureWorker worker) {
            // Runs inside the worker's doInBackground, so the file I/O here happens off the main
            // thread.
            try {
                // The picture is rotated in place before it is added
                ImageRotator rotator = new ImageRotator(activity);
                rotator.rotateImage(file, file);
                copyPicture(pictureDirKey, file, width, height);
            } catch (Exception e) {
                // Exceptions never leave doWork; every one from rotating, looking up or storing is
                // handed to ErrorNotifier.rethrowOnMainThread.
                ErrorNotifier.rethrowOnMainThread(e);
            }
        }

        @Override
        public Context getContext() {
            // The activity is the Context on which the progress dialog is shown.
            return activity;
        }

        @Override
        public void onDone() {
            // Called from onPostExecute on the main thread, after doWork returns.
            listener.onFinish();
        }

    }
}
