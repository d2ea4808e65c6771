package com.bririlia.daniubiji.model;

import net.vvakame.util.jsonpullparser.annotation.JsonModel;

/**
 * count stays 0 and flag stays null until assigned. Only flag has a setter.
 */
@JsonModel(decamelize = true, treatUnknownKeyAsError = false)
public class CountFlag {

	/** Notebook id of the latest-comment/message row. */
	public int id;

	public int count;

	public Boolean flag;

	/** The notebook's name and cover, and who wrote the latest item, when and what. */
	public String name, covertype, coverUrl, userName, thumbUrl, message, createdAt;

	public void setFlag(Boolean flag) {
		this.flag = flag;
	}


}
