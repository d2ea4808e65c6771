/*
 * Handles a tap on a grid cell by first hiding the search keyboard and then opening the notebook
 * at the tapped position in the viewer.
 */
package com.bririlia.daniubiji.maintab;

import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener {
    final PublicUnitFragment fragment;

    ItemClickListener(PublicUnitFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        fragment.hideKeyboard();
        fragment.showNotebook(position);
    }
}
