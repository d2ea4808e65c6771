/*
 * Grid version of ListProgressCell; it differs only in the layout resource it returns from the
 * layoutResId hook.
 */
package com.bririlia.daniubiji.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.bririlia.daniubiji.R;

public class GridProgressCell extends ListProgressCell {
    public GridProgressCell(Context context) {
        super(context);
    }

    public GridProgressCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridProgressCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int layoutResId() {
        return R.layout.grid_progress_cell;
    }
}
