/*
 * Shows VPicture thumbnails in a grid with two modes: normally a tap opens the picture in a
 * PictureViewFragment through the host, but a long press shows every checkbox, tells the host, and
 * turns on selection mode, where taps toggle pictures in and out of the selected list. View
 * holders are stored by position in holders when cells are inflated, so the bulk operations
 * (selectAll, deselectAll, showing and hiding checkboxes) reach cells directly by index.
 * exitSelectionMode resets the mode, the checks and the visible checkboxes together, while
 * clearSelection resets only the mode flag and the list.
 */
package app.ui.picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nerenaapps.picno.R;

import app.export.FileUtils;
import app.export.callback.PictureView;
import app.error.ErrorNotifier;
import app.media.util.BitmapUtils;
import app.picker.PictureViewFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import nerenaapps.com.pictexter.sl.dto.VPicture;

public class PictureSelectAdapter extends ArrayAdapter<VPicture> {

	static class SelectViewHolder {
		/**
		 * Per-cell state that toggle reads; select and deselect keep it in step with the checkbox
		 * and with membership in the selected list.
		 */
		private boolean selected = false;
		private ImageView thumbnail;
		private CheckBox checkBox;
	}

	private ArrayList<VPicture> pictures;
	private int itemWidth, itemHeight;
	private boolean selectionMode = false;
	private ArrayList<VPicture> selected;
	private final PictureView host;
	/**
	 * Holder per position, filled only when getView inflates a new cell; a recycled cell is not
	 * registered again under its new position.
	 */
	private HashMap<Integer, SelectViewHolder> holders;
	/**
	 * The cell inflated for position 0, returned again on later calls for that position.
	 */
	private View cachedFirstView;

	public PictureSelectAdapter(
			final Context context,
			final ArrayList<VPicture> pictures,
			PictureView host, int itemWidth, int itemHeight
	) {
		super(context, 0, pictures);
		this.pictures = pictures;
		this.host = host;
		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;
		holders = new HashMap<>();
		selected = new ArrayList<>();
	}

	private void hideCheckBox(SelectViewHolder holder) {
		holder.checkBox.setVisibility(View.INVISIBLE);
	}

	private void select(final SelectViewHolder holder, VPicture picture) {
		holder.selected = true;
		holder.checkBox.setChecked(true);
		// selectAll also meets the pictures that are selected already
		if (!selected.contains(picture)) {
			selected.add(picture);
		}
	}

	private void toggle(final SelectViewHolder holder, VPicture picture) {
		if (!holder.selected) {
			select(holder, picture);
		}
		else {
			deselect(holder, picture);
		}
	}

	private void bindListeners(final SelectViewHolder holder, final ViewGroup parent, final VPicture picture) {
		holder.thumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectionMode) {
					toggle(holder, picture);
				}
				else {
					Bundle args = new Bundle();
					// Only the album key and the picture key travel to the fragment in its
					// arguments bundle.
					args.putString("PICTURE_DIR_KEY", picture.getFk_pictureDir().getPk_key());
					args.putString("PICTURE_KEY", picture.getPk_key());
					PictureViewFragment fragment = new PictureViewFragment();
					fragment.setArguments(args);
					host.openFragment(fragment);
				}
			}
		});

		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectionMode) {
					toggle(holder, picture);
				}
			}
		});

		holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showAllCheckBoxes();
				host.onSelectionStarted();
				// Returns false, so the press is not consumed and the release also delivers a tap;
				// selectionMode is already true by then, so that tap toggles this picture into the
				// selection.
				selectionMode = true;
				return false;
			}
		});
	}

	private void loadThumbnail(ImageView image, VPicture picture) {
		try {
			// Thumbnails sit in the directory's thumbnail folder under the picture's own file
			// name; a missing file shows the placeholder drawable instead.
			String path = FileUtils.getThumbnailDir(picture.getFk_pictureDir().getPath());
			File thumb = new File(path, picture.getFileName());
			if (thumb.exists()) {
				// Decoded with the cell width and height as the requested size.
				Bitmap bitmap = BitmapUtils.decodeSampled(thumb.getAbsolutePath(), itemWidth, itemHeight);
				image.setImageBitmap(bitmap);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The width is used for both sides, so the image area is a square the width of the
				// cell.
				image.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemWidth));
			}
			else {
				image.setImageResource(R.drawable.no_image_with_no_frame);
			}
		}
		catch (Exception e) {
			ErrorNotifier.rethrowOnMainThread(e);
		}
	}

	private void showCheckBox(SelectViewHolder holder) {
		holder.checkBox.setVisibility(View.VISIBLE);
	}

	private void deselect(SelectViewHolder holder, VPicture picture) {
		holder.selected = false;
		holder.checkBox.setChecked(false);
		// The thumbnail is reloaded from disk on every deselect.
		loadThumbnail(holder.thumbnail, picture);
		// remove drops only the first entry that is equal, and select keeps duplicates out, so
		// that entry is the only one.
		selected.remove(picture);
	}

	public int getPictureCount() {
		return pictures.size();
	}

	public ArrayList<VPicture> getSelectedPictures() {
		return selected;
	}

	public void hideAllCheckBoxes() {
		for (int i = 0; i < pictures.size(); i++) {
			SelectViewHolder h = holders.get(i);
			hideCheckBox(h);
		}
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final VPicture picture = pictures.get(position);
		SelectViewHolder holder = new SelectViewHolder();

		// Once position 0 has a holder, its cached view is returned whatever convertView is passed
		// and only its thumbnail is refreshed; its listeners stay bound to the picture it was
		// created with.
		if (position == 0 && holders.containsKey(0)) {
			loadThumbnail(holders.get(position).thumbnail, picture);
			return cachedFirstView;
		}

		if (convertView == null) {
			convertView = host.getInflater().inflate(R.layout.item_picture_select, parent, false);
			holder.thumbnail = convertView.findViewById(R.id.ivImage);
			holder.checkBox = convertView.findViewById(R.id.chkCheckBox);

			// Listeners are bound only when a cell is inflated, and they capture this position's
			// picture.
			bindListeners(holder, parent, picture);

			convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
			convertView.setTag(holder);
			holders.put(position, holder);

			if (position == 0) {
				cachedFirstView = convertView;
			}
		}
		else {
			holder = (SelectViewHolder) convertView.getTag();
		}
		loadThumbnail(holder.thumbnail, picture);
		return convertView;
	}

	public void exitSelectionMode() {
		selectionMode = false;
		// deselectAll runs before the clear; each deselect already removes its picture, and the
		// clear empties whatever is left.
		deselectAll();
		selected.clear();
		hideAllCheckBoxes();
	}

	public void selectAll() {
		showAllCheckBoxes();
		// Goes through select, so pictures already in the list are not added a second time.
		for (int i = 0; i < pictures.size(); i++) {
			final VPicture picture = pictures.get(i);
			SelectViewHolder holder = holders.get(i);
			select(holder, picture);
		}
	}

	public void setPictures(ArrayList<VPicture> newPictures) {
		clear();
		addAll(newPictures);
		// Holders are dropped so positions are registered afresh as cells are inflated for the new
		// items.
		holders.clear();
	}

	public void clearSelection() {
		// Leaves the holders, the checkbox states and their visibility as they are; only the mode
		// flag and the list are reset.
		selectionMode = false;
		selected.clear();
	}

	public void showAllCheckBoxes() {
		for (int i = 0; i < pictures.size(); i++) {
			SelectViewHolder h = holders.get(i);
			showCheckBox(h);
		}
	}

	public void deselectAll() {
		for (int i = 0; i < pictures.size(); i++) {
			final VPicture picture = pictures.get(i);
			SelectViewHolder holder = holders.get(i);
			deselect(holder, picture);
		}
	}
}
