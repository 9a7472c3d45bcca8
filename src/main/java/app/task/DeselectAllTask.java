package app.task;

import android.app.Activity;
import android.content.Context;

import app.ui.picker.PictureSelectAdapter;

/**
 * Its empty doWork means it only shows the loading dialog, then clears the selection on the main
 * thread.
 */
public class DeselectAllTask extends LoadingTask {
    private final Activity activity;
    private final PictureSelectAdapter callback;

    public DeselectAllTask(Activity activity, PictureSelectAdapter callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void doWork(LoadingWorker loadingTask) {
    }

    @Override
    public void onDone() {
        callback.deselectAll();
    }

    @Override
    public Context getContext() {
        return activity;
    }

}
