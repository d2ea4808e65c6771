/*
 * Supplies a grid with the numbered built-in notebook covers: each position maps to a cover
 * number, and the key "type" plus that number both names the choice and finds its drawable through
 * NotebookFormCoverSelectActivity.getResIdFromTypeKey.
 */
package com.bririlia.daniubiji.maintab;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bririlia.daniubiji.R;

class CoversAdapter extends BaseAdapter {
    private static final String TYPE_PREFIX = "type";
    /**
     * Position i holds cover number i+1, giving 38 cells; position 6 yields key "type7" and id 7.
     */
    private static final int[] COVER_NUMBERS = new int[] {
        1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,
        21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38
    };
    private Context mContext;

    public CoversAdapter(Context context) {
        mContext = context;
    }

    public int getCount() {
        return COVER_NUMBERS.length;
    }

    public Object getItem(int position) {
        return TYPE_PREFIX + String.valueOf(COVER_NUMBERS[position]);
    }

    public long getItemId(int position) {
        return COVER_NUMBERS[position];
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView v;
        // Only a fresh view gets the layout and selector background; a recycled one keeps them and
        // just receives a new image below.
        if (convertView == null) {
            v = new ImageView(mContext);
            v.setScaleType(ImageView.ScaleType.FIT_CENTER);
            v.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.FILL_PARENT,
                AbsListView.LayoutParams.FILL_PARENT
            ));
            v.setBackgroundResource(R.drawable.gridview_cell_default_selector);
        } else {
            v = (ImageView)convertView;
        }

        v.setImageResource(NotebookFormCoverSelectActivity.getResIdFromTypeKey(
            TYPE_PREFIX + String.valueOf(COVER_NUMBERS[position]), mContext));

        return v;
    }
}
