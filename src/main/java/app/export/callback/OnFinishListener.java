package app.export.callback;

/**
 * The picture adders call onFinish on the main thread after pictures are added.
 */
public interface OnFinishListener {
    public void onFinish();
}
