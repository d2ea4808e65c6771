/*
 * Plain holder for one page as ContentPageParser reads it: its own id and contentPageId, the
 * owning file's id and name, width, height and two URLs, one full and one thumbnail. All fields
 * are public and the setters only assign.
 */
package com.bririlia.daniubiji.model;

public class ContentPage {
	public int contentFileId;

	public String contentFileName;

	public int contentPageId;
	public int height;
	public int id;
	public String thumbUrl;

	public String url;
	public int width;

	public void setContentFileId(final int contentFileId) {
		this.contentFileId = contentFileId;
	}

	public void setContentFileName(final String contentFileName) {
		this.contentFileName = contentFileName;
	}

	public void setContentPageId(final int contentPageId) {
		this.contentPageId = contentPageId;
	}

	public void setHeight(final int height) {
		this.height = height;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public void setThumbUrl(final String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public void setWidth(final int width) {
		this.width = width;
	}
}
