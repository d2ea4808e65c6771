/*
 * A single callback that takes a page id and a feed-model flag.
 */
package com.bririlia.daniubiji.notebook.listener;

public interface PageRemoveCallback {
	abstract void callback(int pageId, boolean isFeedModel);
}
