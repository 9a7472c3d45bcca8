package app.export.callback;

/**
 * Joins the swipe and refresh callbacks so one object receives both.
 */
public interface PictureActions extends OnOpenListener, OnRenameListener {
}
