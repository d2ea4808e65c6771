/*
 * A tag with a name and a canDelete flag; create assigns both fields directly, while TagParser
 * goes through the setters.
 */
package com.bririlia.daniubiji.model;

public class Tag {

	public static Tag create(String name, boolean canDelete) {
		Tag tag = new Tag();
		tag.name = name;
		tag.canDelete = canDelete;
		return tag;
	}

	public boolean canDelete;
	public String name;

	public void setName(String name) {
		this.name = name;
	}

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

}
