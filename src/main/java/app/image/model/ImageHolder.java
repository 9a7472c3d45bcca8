/*
 * Pairs a picture file with its thumbnail bitmap in a plain mutable holder; both fields start
 * null.
 */
package app.image.model;

import android.graphics.Bitmap;

import java.io.File;

// ------------------------------------------------------
// Model
// ------------------------------------------------------

public class ImageHolder
{
    // -----------------------------
    // privates
    // -----------------------------
    private File file;
    private Bitmap thumbnail;

    // -----------------------------
    // accessors
    // -----------------------------
    public File getFile() { return file; }
    public Bitmap getThumbnail() { return thumbnail; }

    public void setFile(File value) { file = value; }
    public void setThumbnail(Bitmap value) { thumbnail = value; }
}
