package app.export.callback;

import android.view.LayoutInflater;

import app.picker.PickerFragmentBase;

/**
 * Implementers supply an inflater, react to updates and accept a picker fragment.
 */
public interface PictureView {
    public LayoutInflater getInflater();
    public void onUpdate();
    public void setAdapter2(PickerFragmentBase fragment);
}
