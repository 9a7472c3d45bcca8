package app.export.callback;

public interface OnTouchListener {
    public void onTouch();
}
