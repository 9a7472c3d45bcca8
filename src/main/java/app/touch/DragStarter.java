package app.touch;

import androidx.recyclerview.widget.RecyclerView;

/**
 * It has one method that receives the view holder of the row to drag.
 */
public interface DragStarter {
    public void startDrag(RecyclerView.ViewHolder viewHolder);
}
