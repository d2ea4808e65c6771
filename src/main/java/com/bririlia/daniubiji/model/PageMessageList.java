/*
 * Carries the PageMessage list from PageMessageListParser; the field is package-private and null
 * until set.
 */
package com.bririlia.daniubiji.model;

import java.util.List;

public class PageMessageList {

	List pageMessages;

	public List getPageMessages() {
		return pageMessages;
	}

	public void setPageMessages(List pageMessages) {
		this.pageMessages = pageMessages;
	}
	
}
