/*
 * A single callback that takes a from and a to position, a commit flag and a ContentResponse.
 */
package com.bririlia.daniubiji.notebook.listener;

import com.bririlia.daniubiji.model.ContentResponse;

public interface PageSortCallback {
	abstract void callback(int fromPosition, int toPosition, boolean commit, ContentResponse response);
}
