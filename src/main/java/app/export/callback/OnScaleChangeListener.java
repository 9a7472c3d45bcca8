/*
 * Single-method callback; the implementer decides what onScaleChanged does.
 */
package app.export.callback;

public interface OnScaleChangeListener {
    public void onScaleChanged();
}
