/*
 * Links RecyclerView touch gestures to a TouchAdapter and TouchViewHolder items. Grid layouts may
 * drag in four directions and can't swipe; other layouts drag vertically and swipe sideways, which
 * dismisses the row. The dragging flag ties a DRAG state to the next IDLE state, so onDrop fires
 * once per drag. setListener must be called before any drag ends.
 */
package app.touch;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.export.callback.OnDropListener;

/**
 * Reorders items by long-press drag and reports each finished drag to an OnDropListener.
 */
public class SwipeTouchHelper extends ItemTouchHelper.Callback {
    /**
     * Incremented on every selection change, idle ones included, and never reset here.
     */
    public int selectionChangeCount = 0;
    private final TouchAdapter adapter;
    private OnDropListener listener;
    private boolean dragging = false;

    public SwipeTouchHelper(TouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // A sideways swipe of a list row starts the swipe flags below.
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags;
        int swipeFlags;
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            swipeFlags = 0;
        } else {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        }
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // A move between different view types is refused, so onItemMove isn't called and the item
        // stays in place.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // Positions are read at the moment of the move; onItemMove's result is ignored and true is
        // always returned.
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The direction is ignored, so a swipe either way dismisses the row at its adapter
        // position.
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only drag and swipe starts notify the holder; on idle ItemTouchHelper passes a null
        // holder, which instanceof rejects.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof TouchViewHolder) {
                TouchViewHolder itemViewHolder = (TouchViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }
        selectionChangeCount++;

        // A finished drag is reported once the state returns to idle
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            dragging = true;
        }
        // A swipe never sets dragging, so ending a swipe doesn't call onDrop.
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && dragging) {
            listener.onDrop();
            dragging = false;
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Opacity falls linearly with swipe distance: a 400-pixel row at dX = -100 gets 1 -
            // 100/400 = 0.75 and reaches 0 at a full width.
            float alpha = 1 - Math.abs(dX) / (viewHolder.itemView.getWidth());
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Restores the opacity changed in onChildDraw, so a row that returns or is reused isn't
        // left faded.
        viewHolder.itemView.setAlpha(1.0f);

        // Tell the view holder it's time to restore the idle state
        if (viewHolder instanceof TouchViewHolder) {
            TouchViewHolder itemViewHolder = (TouchViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }

    public void setListener(OnDropListener listener) {
        this.listener = listener;
    }
}
