/*
 * Holds one image's id, file name, full URL and thumbnail URL, as ImageFileParser fills them
 * through the setters.
 */
package com.bririlia.daniubiji.model;

public class ImageFile {

	public int id;

	public String fileName;

	public String thumbUrl;

	public String url;

	public void setId(int id) {
		this.id = id;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
}
