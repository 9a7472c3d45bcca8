package app.export.callback;

public interface OnShareListener {
    public void onShare();
}
