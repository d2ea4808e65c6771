/*
 * Carries the Notebook list that NotebookListParser builds; notebooks stays null until
 * setNotebooks runs.
 */
package com.bririlia.daniubiji.model;

import java.util.List;

import net.vvakame.util.jsonpullparser.annotation.JsonModel;

@JsonModel(decamelize = true, treatUnknownKeyAsError = false)
public class NotebookList {
	private List notebooks;

	public List getNotebooks() {
		return notebooks;
	}

	public void setNotebooks(List notebooks) {
		this.notebooks = notebooks;
	}
	
}
