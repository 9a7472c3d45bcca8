package app.export.callback;

/**
 * RotatingPictureAdder calls onFinish on the main thread after a picture is added.
 */
public interface OnFinishListener {
    public void onFinish();
}
