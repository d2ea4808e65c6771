/*
 * Lets the user pick a notebook cover and hands the choice back to the calling screen as an
 * activity result. Tapping a built-in cover returns its key under "type_key"; the camera button
 * opens the photo album with crop settings and, once a file path comes back, returns it under
 * "filePath" instead. Either way the screen closes with a left-to-right slide, and the back button
 * closes it with no result set.
 */
package com.bririlia.daniubiji.maintab;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.BaseActivity;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.NavigationBarListener;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.album.PhotoAlbumActivity;

public class NotebookFormCoverSelectActivity extends BaseActivity 
    implements NavigationBarListener {
    private static final String TAG = "NotebookFormCoverSelectActivity";
    private CoversAdapter mAdapter;
    private static final int RESPONSE_CODE_COVER_FROM_FILE = 1;

    final void clickCover(int pos) {
        // The item is the cover key string, so position 0 gives "type1".
        String typeKey = (String)mAdapter.getItem(pos);
        Intent data = new Intent();
        data.putExtra("type_key", typeKey);

        setResult(RESULT_OK, data);
        close();
    }

    private void close() {
        finish();
        // finish comes first so the transition applies to this screen's exit.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right); // Left -> Right
    }

    public static int getResIdFromTypeKey(String typekey, Context context) {
        // Builds the drawable name from the key, so "type7" looks up ic_notebook_cover_type7; both
        // the cover grid and the notebook rows use this helper.
        return AppUtils.getResourceId("ic_notebook_cover_" + typekey, context);
    }

    @Override
    public void clickedNavigationBarLeftButton() {
        close();
    }
    @Override
    public void clickedNavigationBarRightButton() {
        Intent intent = new Intent(this, PhotoAlbumActivity.class);
        // Passes album type 1 and a 400 by 548 crop ratio, a portrait shape for the cover.
        intent.putExtra("type", 1);
        intent.putExtra("crop_ratio_x", 400);
        intent.putExtra("crop_ratio_y", 548);
        startActivityForResult(intent,RESPONSE_CODE_COVER_FROM_FILE); 
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For a photo the result holds "filePath" instead of "type_key", so callers must check
        // which extra is present. The album's crop mode returns the cropped file as
        // "thumbFilePath". A cancelled pick or null data leaves this screen open.
        if (requestCode == RESPONSE_CODE_COVER_FROM_FILE && resultCode == RESULT_OK && data != null) {
            String filepath = data.getStringExtra("thumbFilePath");
            Intent coverData = new Intent();
            coverData.putExtra("filePath", filepath);
            setResult(RESULT_OK, coverData);
            close();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notebook_form_cover_select_activity);

        Log.d(TAG, "onCreate:");

        FlatNavigationBar navi = (FlatNavigationBar)findViewById(R.id.notebook_form_cover_select_header);
        navi.setTitle(AppUtils.getResourceId("content_select_cover", this));
        navi.setLeftButtonTitle("title:back");
        navi.updateLeftButton();
        navi.setRightButtonImageDrawable(R.drawable.camera_to_album);
        navi.updateRightButton();
        navi.setOnChangedNavigationBarListener(this);

        GridView grid = (GridView)findViewById(R.id.notebook_form_cover_select_list);
        if (AppUtils.isTablet(this)) {
        }
        // Eight columns are used on every device.
        grid.setNumColumns(8);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // Grid positions match adapter positions, so the returned key is that of the
                // tapped cell.
                clickCover(position);
            }
        });
        mAdapter = new CoversAdapter(this);
        grid.setAdapter(mAdapter);
    }
}
