/*
 * SwipeTouchHelper notifies implementers when a drag or swipe starts and in clearView.
 */
package app.touch;

public interface TouchViewHolder {
    void onItemSelected();

    void onItemClear();
}
