/*
 * Selects items through a LoadingTask whose doWork is empty. The loading dialog opens, and then
 * onDone calls the adapter's selectAll on the main thread.
 */
package app.task;

import android.app.Activity;
import android.content.Context;

import app.ui.picker.PictureSelectAdapter;

public class SelectAllTask extends LoadingTask {
    private final Activity activity;
    private final PictureSelectAdapter adapter;

    public SelectAllTask(Activity activity, PictureSelectAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void doWork(LoadingWorker worker) {
    }

    @Override
    public void onDone() {
        adapter.selectAll();
    }

    @Override
    public Context getContext() {
        return activity;
    }

}
