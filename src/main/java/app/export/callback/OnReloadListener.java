/*
 * A one-method callback, so a lambda can implement onReload.
 */
package app.export.callback;

public interface OnReloadListener {
    public void onReload();
}
