/*
 * Callbacks a notebook action view sends to its host: show friends, a notebook, a profile or the
 * comment workspace, start publishing, change the like state, run a group or public share of an
 * item, and taps on space or close. NotebookActionView calls the share, like, space and close
 * methods.
 */
package com.bririlia.daniubiji.notebook.listener;

import com.bririlia.daniubiji.api.DrawableItem;

import java.util.EventListener;

public interface OnChangedNotebookActionViewListener extends EventListener {
	abstract void requireShowNotebookFriends();
	abstract void requireStartPublishFromActionView();
	abstract void requireShowNotebookFromActionView(int contentId);
	abstract void requireChangeLikeFromActionView(boolean isLike);
	abstract void requireShowProfileFromActionView();
	abstract void actionViewSpaceTapped();
	abstract void actionViewCloseTapped();
	abstract void requireShowCommentWorkspace();
	abstract void requireExecGroupShare(DrawableItem item);
	abstract void requireExecPublicShare(DrawableItem item);
}
