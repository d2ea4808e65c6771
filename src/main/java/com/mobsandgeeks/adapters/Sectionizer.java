/*
 * Gives the section title for a list item.
 */
package com.mobsandgeeks.adapters;

public interface Sectionizer<T> {
	String getSectionTitleForItem(T instance);
}
