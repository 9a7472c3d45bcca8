/*
 * Single-method callback; the implementer decides what onClose does.
 */
package app.export.callback;

public interface OnCloseListener {
    public void onClose();
}
