package app.touch;

import androidx.recyclerview.widget.RecyclerView;

/**
 * It has one method that receives the view holder of the swiped row.
 */
public interface SwipeCallback {
    public void onSwiped(RecyclerView.ViewHolder viewHolder);
}
