package nerenaapps.com.pictexter.sl.dto;

import java.util.Date;

/**
 * A picture as the screens see it: fileName is the file's name in the album's original and
 * thumbnail folders, description the user's note.
 */
public class VPicture {
	private String pk_key;
	private String fileName;
	private String description;
	private Date modificationDate;
	private VPictureDir fk_pictureDir;

	public String getPk_key() {
		return pk_key;
	}

	public void setPk_key(String pk_key) {
		this.pk_key = pk_key;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getModificationDate() {
		return modificationDate;
	}

	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}

	public VPictureDir getFk_pictureDir() {
		return fk_pictureDir;
	}

	public void setFk_pictureDir(VPictureDir fk_pictureDir) {
		this.fk_pictureDir = fk_pictureDir;
	}
}
