/*
 * Drives a RecyclerView list of picture directories that the user can open, rename, reorder by
 * dragging and delete by swiping. Each row shows the one-based order, the directory's last path
 * segment, and a sorted, comma-separated list of its child directory names, which the picture
 * repository supplies while the row is bound. A click stores the row's directory in selectedDir
 * before calling the PictureActions listener, so the listener reads it back through
 * getSelectedDir. Swiped rows leave the list and their keys collect in removedKeys until the
 * caller clears them, while drags reorder the list itself.
 */
package app.ui.picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nerenaapps.picno.R;

import app.error.ErrorNotifier;
import app.export.callback.OnDeleteListener;
import app.export.callback.PictureActions;
import app.repository.RepositoryFactory;
import app.touch.DragStarter;
import app.touch.TouchAdapter;
import app.touch.TouchViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nerenaapps.com.pictexter.sl.dto.VPictureDir;

public class PictureDirAdapter extends RecyclerView.Adapter<PictureDirAdapter.DirViewHolder> implements TouchAdapter {
	private final Context context;
	private List<VPictureDir> dirs;
	/**
	 * Keys of swiped-away directories, in deletion order; it grows until clearRemovedKeys is
	 * called, and getRemovedKeys hands out this same list.
	 */
	private List<String> removedKeys;
	private DragStarter dragStarter;
	private OnDeleteListener deleteListener;
	private PictureActions dirListener;
	/**
	 * Directory of the most recently clicked or long-clicked row; null until the first click.
	 */
	private VPictureDir selectedDir;

	public void setDeleteListener(OnDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public void setDirListener(PictureActions dirListener) {
		this.dirListener = dirListener;
	}

	public void setDragStarter(DragStarter dragStarter) {
		this.dragStarter = dragStarter;
	}

	/**
	 * Replaces the list reference without any notify call, so the caller must trigger the refresh
	 * itself.
	 */
	public void setDirs(List<VPictureDir> dirs) {
		this.dirs = dirs;
	}

	public static class DirViewHolder extends RecyclerView.ViewHolder implements TouchViewHolder {
		public final ViewGroup itemContainer;
		public final TextView orderText;
		public final TextView nameText;
		public final ImageView dragHandle;
		public final TextView subDirsText;

		public DirViewHolder(View itemView) {
			super(itemView);
			itemContainer = itemView.findViewById(R.id.item);
			orderText = itemView.findViewById(R.id.orderIndex);
			nameText = itemView.findViewById(R.id.title);
			dragHandle = itemView.findViewById(R.id.handle);
			subDirsText = itemView.findViewById(R.id.subPictureDirs);
		}

		@Override
		public void onItemSelected() {
			itemView.setBackgroundColor(Color.LTGRAY);
		}

		@Override
		public void onItemClear() {
			itemView.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	private String formatOrderIndex(VPictureDir vDir) {
		int index = vDir.getOrderIndex();
		// orderIndex is zero-based and shown one-based, so 0 becomes "1" and 4 becomes "5".
		return Integer.toString(index + 1);
	}

	private String getSubDirsText(VPictureDir vPictureDir) throws Exception {
		// Queries the repository on every bind; any exception it throws reaches the catch in
		// onBindViewHolder.
		List<String> childDirNames = RepositoryFactory.createPictureRepository().getChildDirNames(vPictureDir.getPath());
		return sortAndJoin(childDirNames);
	}

	private String getDirName(VPictureDir vPictureDir) {
		// Only the last path segment is shown, so a path ending in /Pictures/Trips shows as Trips.
		File dir = new File(vPictureDir.getPath());
		return dir.getName();
	}

	private String joinNames(List<String> names) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			sb.append(name);
			// No separator follows the last name, so [a, b, c] gives "a, b, c"; an empty list
			// gives an empty string.
			if (i != names.size() - 1) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

	private void bindListeners(final DirViewHolder holder, final VPictureDir dir) {
		holder.itemContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// selectedDir must be set before the callback, because onOpen takes no argument
				// and the listener fetches the directory through getSelectedDir.
				selectedDir = dir;
				dirListener.onOpen();
			}
		});
		holder.itemContainer.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				selectedDir = dir;
				dirListener.onRename();
				// Consumed, so the release does not also open the album under the rename dialog.
				return true;
			}
		});

		holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				// Only the press starts the drag; returning true for every event means the handle
				// consumes its whole gesture.
				if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
					dragStarter.startDrag(holder);
				}
				return true;
			}
		});
	}

	public PictureDirAdapter(Context context, List<VPictureDir> dirs) {
		this.context = context;
		this.dirs = dirs;
		removedKeys = new ArrayList<>();
	}

	private String sortAndJoin(List<String> names) {
		// Sorts the caller's list in place, in natural String order, which is case-sensitive, so
		// "Zoo" sorts before "apple".
		Collections.sort(names);
		return joinNames(names);
	}

	@Override
	public DirViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_picture_dir, parent, false);
		return new DirViewHolder(view);
	}

	public List<String> getRemovedKeys() {
		return removedKeys;
	}

	public VPictureDir getSelectedDir() {
		return selectedDir;
	}

	@Override
	public void onBindViewHolder(final DirViewHolder holder, int position) {
		// Listeners are rebound on every bind because a recycled holder may now show another
		// directory.
		try {
			VPictureDir vDir = dirs.get(position);

			bindListeners(holder, vDir);
			holder.orderText.setText(formatOrderIndex(vDir));
			holder.nameText.setText(getDirName(vDir));
			holder.nameText.setTypeface(null, Typeface.BOLD);
			holder.subDirsText.setText(getSubDirsText(vDir));
			holder.subDirsText.setTypeface(null, Typeface.ITALIC);
		}
		catch (Exception ex) {
			// Any failure during binding, including the repository lookup, is passed to
			// ErrorNotifier.rethrowOnMainThread.
			ErrorNotifier.rethrowOnMainThread(ex);
		}
	}

	@Override
	public int getItemCount() {
		return dirs.size();
	}

	@Override
	public void onItemDismiss(int position) {
		// The key is read before the element is removed; after removal, dirs.get(position) would
		// return the next directory.
		removedKeys.add(dirs.get(position).getPk_key());
		dirs.remove(position);
		notifyItemRemoved(position);
		// The listener runs after the list and view are updated, so it sees the new count and the
		// key already in removedKeys.
		deleteListener.onDelete();
	}

	@Override
	public boolean onItemMove(int fromPosition, int toPosition) {
		// Swaps the two list entries, one step of a drag between neighbouring rows; the orderIndex
		// fields of the directories are not changed here.
		Collections.swap(dirs, fromPosition, toPosition);
		notifyItemMoved(fromPosition, toPosition);
		return true;
	}

	public void clearRemovedKeys() {
		removedKeys.clear();
	}
}
