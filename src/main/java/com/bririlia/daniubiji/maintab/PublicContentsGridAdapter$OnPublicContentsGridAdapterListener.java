package com.bririlia.daniubiji.maintab;

import android.widget.Button;
import android.widget.TextView;

import com.bririlia.daniubiji.model.NotebookDetail;

import java.util.EventListener;

/*
 * カスタムリスナー
 */
public interface PublicContentsGridAdapter$OnPublicContentsGridAdapterListener extends EventListener {
    /**
     * Receives the notebook, its position, the like button and the like count view of that cell.
     */
    void clickLikeButton(NotebookDetail contentObj, int position, Button likeButton, TextView countView);
    /**
     * Called when the indicator cell's read-more or reload button is tapped.
     */
    void clickReloadButton();
}
