package com.bririlia.daniubiji.maintab;

import android.view.View;

import com.bririlia.daniubiji.model.NotebookDetail;

import java.util.EventListener;

/*
 * カスタムリスナー
 */
public interface PublicContentsAdapter$OnPublicContentsAdapterListener extends EventListener {
    /**
     * Receives the tapped notebook, its list position and the like button view.
     */
    void clickedLike(NotebookDetail contentObj, int position, View likeButton);
}
