/*
 * Plain model of one picture directory: key, path, modification date, ordering index, and enabled
 * and hidden flags, with only getters and setters. It is Serializable, so every field goes through
 * Java serialization; orderIndex is an Integer that may stay null, while both boolean flags
 * default to false.
 */
package app.model;

import java.io.Serializable;
import java.util.Date;

public class PictureDir implements Serializable {
	
	private String pkKey;
	private String path;
	private Date modificationDate;
	private Integer orderIndex;
	private boolean enabled;
	private boolean hidden;
	
	// <--- SETTERS / GETTERS --->
	
	public Date getModificationDate() {
		return modificationDate;
	}
	
	public Integer getOrderIndex() {
		return orderIndex;
	}
	
	public String getPath() {
		return path;
	}
	
	public String getPkKey() {
		return pkKey;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	public void setOrderIndex(Integer orderIndex) {
		this.orderIndex = orderIndex;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public void setPkKey(String pkKey) {
		this.pkKey = pkKey;
	}
	
}
