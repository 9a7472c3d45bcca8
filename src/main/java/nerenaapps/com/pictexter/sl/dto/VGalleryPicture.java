package nerenaapps.com.pictexter.sl.dto;

/**
 * An image file offered for adding, by its absolute path.
 */
public class VGalleryPicture {
	private String path;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
