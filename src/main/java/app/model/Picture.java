/*
 * Plain model of one stored picture: primary key, owning directory, file name, description and
 * modification date, with only getters and setters. DefaultPictureRepository copies it to and from
 * VPicture through PictureMapper.
 */
package app.model;

import java.util.Date;

public class Picture {
	
	private String pkKey;
	private PictureDir pictureDir;
	private String fileName;
	private String description;
	private Date modificationDate;
	
	// <--- SETTERS / GETTERS --->
	
	public String getDescription() {
		return description;
	}

	public String getFileName() {
		return fileName;
	}

	public PictureDir getPictureDir() {
		return pictureDir;
	}

	public Date getModificationDate() {
		return modificationDate;
	}

	public String getPkKey() {
		return pkKey;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setPictureDir(PictureDir pictureDir) {
		this.pictureDir = pictureDir;
	}

	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}
	
	public void setPkKey(String pkKey) {
		this.pkKey = pkKey;
	}
}
