/*
 * Receives drag moves and swipe dismissals from SwipeTouchHelper, as adapter positions.
 */
package app.touch;

public interface TouchAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
