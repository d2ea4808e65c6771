/*
 * Callbacks a message view uses to ask its host for the current page id and a page's index, report
 * a selected page id and pass on a new message count.
 */
package com.bririlia.daniubiji.notebook.listener;

import java.util.EventListener;

public interface OnChangedMessageControllerViewListener extends EventListener {
	abstract Integer getCurrentPageId();
	abstract void didSelectMessageAtPageId(int pageId);
	abstract Integer getPageIndexAtPageId(int pageId);
	abstract void setNewMessageCount(int messageCount);
}
