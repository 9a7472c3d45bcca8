package app.export.callback;

/**
 * Joins the open and rename callbacks so one object receives both.
 */
public interface PictureActions extends OnOpenListener, OnRenameListener {
}
