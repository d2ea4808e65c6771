/*
 * Callbacks from a notebook's first view to its host: hide the header and workspace, and report
 * taps on space, edit, delete, share, the author, a user id, a tag string or the violation report.
 */
package com.bririlia.daniubiji.notebook.listener;

import java.util.EventListener;

public interface OnChangedNotebookFirstViewListener extends EventListener {
	abstract void requireHideHeaderAndWorkSpace();
	abstract void firstViewSpaceTapped();
	abstract void editContentTapped();
	abstract void deleteContentTapped();
	abstract void shareContentTappedFromNotebookFirstView();
	abstract void authorTapped();
	abstract void userTappedFromNotebookFirstView(int userId);
	abstract void tagItemTapped(String tagString);
	abstract void violationReportTapped();
	
}
