package app.task;

import android.app.Activity;
import android.content.Context;

import app.ui.picker.PictureSelectAdapter;

/**
 * Its empty doWork means it only shows the loading dialog, then selects every item on the main
 * thread.
 */
public class SelectAllTask extends LoadingTask {
    private final Activity activity;
    private final PictureSelectAdapter callback;

    public SelectAllTask(Activity activity, PictureSelectAdapter callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void doWork(LoadingWorker loadingTask) {
    }

    @Override
    public void onDone() {
        callback.selectAll();
    }

    @Override
    public Context getContext() {
        return activity;
    }

}
