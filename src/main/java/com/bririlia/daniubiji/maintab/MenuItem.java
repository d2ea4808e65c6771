/*
 * Plain data for one menu row: an Integer tag for click dispatch, a label, an optional sub label,
 * and whether the row is enabled.
 */
package com.bririlia.daniubiji.maintab;

public class MenuItem {
		public Integer tag;
		public String label;
		public String subLabel;
		public boolean isClickable;
		
		MenuItem(int tag, String label, String subLabel, boolean isClickable) {
			this.tag = Integer.valueOf(tag);
			this.label = label;
			this.subLabel = subLabel;
			this.isClickable = isClickable;
		}
	}
