/*
 * Holds one pager tab entry: a subject number (null for the top page), a display name and a hex
 * RGB color without '#'.
 */
package com.bririlia.daniubiji.maintab;

/**
 * 科目
 *
 */
class PublicSubject {
	
	final PublicTabFragment fragment;
	
	/** 科目番号 */
	public Integer subjectNumber;
	/** 科目名 */
	public String displayName;
	/** 色 */
	public String color;

	public PublicSubject(PublicTabFragment fragment, Integer subjectNumber, String displayName, String color) {
		this.fragment = fragment;
		
		this.subjectNumber = subjectNumber;
		this.displayName = displayName;
		this.color = color;
	}
}
