/*
 * Carries an album's fields between storage and screens. The setters accept any value, so key,
 * path, date and order index stay null until set. Its natural order ignores the order index, which
 * PictureDirOrder assigns and sorts on separately.
 */
package nerenaapps.com.pictexter.sl.dto;

import java.io.File;
import java.util.Date;

/**
 * An album as the screens see it. Albums sort by their name, the last segment of the path.
 */
public class VPictureDir implements Comparable<VPictureDir> {
	private String pk_key;
	private String path;
	private Date date;
	private boolean dateSet;
	private boolean model;
	private Integer orderIndex;

	public String getPk_key() {
		return pk_key;
	}

	public void setPk_key(String pk_key) {
		this.pk_key = pk_key;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public boolean isDateSet() {
		return dateSet;
	}

	public void setDateSet(boolean dateSet) {
		this.dateSet = dateSet;
	}

	public boolean isModel() {
		return model;
	}

	public void setIsModel(boolean model) {
		this.model = model;
	}

	public Integer getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(Integer orderIndex) {
		this.orderIndex = orderIndex;
	}

	@Override
	public int compareTo(VPictureDir other) {
		// Both paths must be set. Case is ignored, so "/x/alpha" sorts before "/y/Beta", and
		// "/x/Home" against "/y/home" gives 0 though the folders differ.
		return new File(path).getName().compareToIgnoreCase(new File(other.path).getName());
	}
}
