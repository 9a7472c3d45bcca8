/*
 * Shows ImageHolder thumbnails in a grid, each with a checkbox, and tracks the checked positions
 * in a boolean array that runs parallel to the item list. The array is sized from the list at
 * construction and reallocated by setPictures, which resets every selection; getSelectedPictures
 * walks it to return the checked items in position order. selectAll and clearSelection set the
 * whole array and then refresh the grid so the checkboxes redraw from it.
 */
package app.ui.picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nerenaapps.picno.R;

import app.export.callback.PictureView;
import app.image.model.ImageHolder;

import java.util.ArrayList;

public class PictureGalleryAdapter extends ArrayAdapter<ImageHolder> {

	private ArrayList<ImageHolder> pictures;
	/**
	 * checked[i] holds the state of item i; the checkbox views only mirror it, since getView sets
	 * each recycled cell's checkbox from this array.
	 */
	private boolean[] checked;
	private int itemWidth, itemHeight;
	private final PictureView inflaterProvider;

	/**
	 * Sizes apply to cells created or bound after the call; until it is called both are 0.
	 */
	public void setItemSize(int width, int height) {
		itemWidth = width;
		itemHeight = height;
	}

	static class GalleryViewHolder {
		private ImageView image;
		private CheckBox checkBox;
	}

	public PictureGalleryAdapter(Context context, ArrayList<ImageHolder> pictures, PictureView inflaterProvider) {
		super(context, 0, pictures);
		this.pictures = pictures;
		checked = new boolean[pictures.size()];
		this.inflaterProvider = inflaterProvider;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageHolder imgHolder = getItem(position);
		if (imgHolder == null) throw new RuntimeException("item is null");

		// This fresh holder is used only when a new cell is inflated; a recycled cell supplies its
		// own holder through its tag.
		GalleryViewHolder holder = new GalleryViewHolder();
		if (convertView == null) {
			convertView = inflaterProvider.getInflater().inflate(R.layout.item_gallery_picture, parent, false);
			holder.image = convertView.findViewById(R.id.ivImage);
			holder.checkBox = convertView.findViewById(R.id.chkCheckBox);

			convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
			convertView.setTag(holder);
		}
		else {
			holder = (GalleryViewHolder) convertView.getTag();
		}
		bindImage(holder.image, imgHolder);
		holder.checkBox.setChecked(checked[position]);

		// The listener is rebound every time, so a recycled checkbox writes to its current
		// position and not to the one it was created for.
		bindCheckListener(holder, position);
		return convertView;
	}

	private void bindCheckListener(GalleryViewHolder holder, final int position) {
		holder.checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// By the time the listener runs, the click has already toggled the checkbox, so
				// the array stores what the user now sees.
				checked[position] = ((CheckBox) v).isChecked();
			}
		});
	}

	private void bindImage(ImageView image, ImageHolder imgHolder) {
		Bitmap bitmap = imgHolder.getThumbnail();
		image.setImageBitmap(bitmap);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemHeight));
	}

	public ArrayList<ImageHolder> getSelectedPictures() {
		ArrayList<ImageHolder> list = new ArrayList<ImageHolder>();
		for (int i = 0; i < getCount(); i++) {
			if (checked[i]) {
				list.add(getItem(i));
			}
		}
		return list;
	}

	private void markChecked(int i) {
		checked[i] = true;
	}

	public void selectAll() {
		for (int i = 0; i < getCount(); i++) {
			markChecked(i);
		}
		notifyDataSetChanged();
	}

	public void setPictures(ArrayList<ImageHolder> newPictures) {
		clear();
		addAll(newPictures);
		pictures = newPictures;
		// The array is reallocated at the new size with every entry false, so any earlier
		// selection is dropped.
		checked = new boolean[pictures.size()];
	}

	private void markUnchecked(int i) {
		checked[i] = false;
	}

	public void clearSelection() {
		// Bounded by pictures.size(), which setPictures keeps equal to the array length.
		for (int i = 0; i < pictures.size(); i++) {
			markUnchecked(i);
		}
		notifyDataSetChanged();
	}
}
