/*
 * Callbacks from a sticker image view: action state and footer status as ints, data changes, a
 * selected or popup sticker given as an EmptyJsonModel, taps with no action, and the swipe-hold
 * mode.
 */
package com.bririlia.daniubiji.notebook.listener;

import com.bririlia.daniubiji.model.EmptyJsonModel;

import java.util.EventListener;

public interface OnChangedStickersImageViewListener extends EventListener {
	abstract void changedStickerActionState(int state);
	abstract void dataChange();
	abstract void selectedSticker(EmptyJsonModel removeItem);
	abstract void onNoActionTap();
	abstract void requestStickerLayerFooterStatus(int status);
	abstract void requireShowStickyPopup(EmptyJsonModel stickyJsonObject);
	abstract void changeSwipeHold(boolean mode);
}
