/*
 * A one-method callback, so a lambda can implement onDrop.
 */
package app.export.callback;

public interface OnDropListener {
    public void onDrop();
}
