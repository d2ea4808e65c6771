package com.bririlia.daniubiji.model;

import java.util.List;

import net.vvakame.util.jsonpullparser.annotation.JsonModel;

/**
 * items has only a getter in this class and no setter.
 */
@JsonModel(decamelize = true, treatUnknownKeyAsError = false)
public class ItemList {

	private List items;

	public List getItems() {
		return items;
	}
}
