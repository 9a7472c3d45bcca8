package app.export.callback;

import android.view.LayoutInflater;

import app.picker.PickerFragmentBase;

/**
 * Implementers supply an inflater, react to the start of a selection and open a picker fragment.
 */
public interface PictureView {
    public LayoutInflater getInflater();
    public void onSelectionStarted();
    public void openFragment(PickerFragmentBase fragment);
}
