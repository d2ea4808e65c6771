/*
 * A header panel for a notebook's first page that inflates its layout and shows or hides the
 * report, edit, delete and share buttons from the author and joined flags passed at construction.
 * Taps on its children are routed through one click handler to the custom listener, and the inner
 * area and cover area fall through to a generic space-tapped callback. setData fills the cover,
 * info cell, description and grade/subject tags from a notebook JSON object. It then waits for
 * layout so the data area can be pushed below the measured info cell.
 */
package com.bririlia.daniubiji.notebook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.maintab.NotebookFormCoverSelectActivity;
import com.bririlia.daniubiji.notebook.listener.OnChangedNotebookFirstViewListener;
import com.bririlia.daniubiji.ui.NotebookInfoCell;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.vvakame.util.jsonpullparser.util.JsonHash;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the click listener for every registered child, so onClick tells them
 * apart by view id.
 */
public class NotebookFirstView extends RelativeLayout implements View.OnClickListener {
    private final static String TAG = "NotebookFirstView";
    private Context mContext;
    private boolean mIsAuthor;
    private ViewGroup mGroupUserContainer;
    /**
     * Top margin given to the data area, set once from the layout listener as the info cell's
     * bottom plus 100 pixels, for example 300 + 100 = 400.
     */
    int mDataAreaTop;

    /**
     * カスタムイベントリスナーインターフェース
     */
    private OnChangedNotebookFirstViewListener mCustomListener;

    /**
     * isAuthor alone decides edit and delete. hasJoinedNotebook alone decides the violation
     * report, author area and switch button. Share is shown when either flag is true, so an author
     * who has not joined still gets share but no report button.
     */
    public NotebookFirstView(Context context, AttributeSet attrs, boolean isAuthor,
                             boolean hasJoinedNotebook) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this view as root attaches the layout's children directly, which every
        // findViewById below depends on, so this must come first.
        inflater.inflate(R.layout.notebook_first_page, this);

        Log.d(TAG, "NotebookFirstView:");

        mContext = context;
        mIsAuthor = isAuthor;

        mGroupUserContainer = (ViewGroup)findViewById(R.id.notebook_first_view_group_users_container);
        // ボタン類にリスナー登録
        findViewById(R.id.notebook_first_view_inner).setOnClickListener(this);
        // Neither id has its own case in onClick, so taps on these areas reach the default branch
        // and call firstViewSpaceTapped.
        findViewById(R.id.notebook_first_view_cover_area).setOnClickListener(this);

        // リスナー設定 本文中に埋め込んでいる部分
        View violationReportButton = findViewById(R.id.notebook_first_view_violation_report_button);
        // When not joined, the author area and switch button get no listener here, so taps on them
        // do nothing in this view.
        if(hasJoinedNotebook) {
            violationReportButton.setOnClickListener(this);

            findViewById(R.id.content_author_area).setClickable(true);
            findViewById(R.id.content_author_area).setOnClickListener(this);
            findViewById(R.id.notebook_first_view_inner_switch_button).setOnClickListener(this);
        }else{
            violationReportButton.setVisibility(View.GONE);
        }

        //作成者のみ
        if(!isAuthor){
            findViewById(R.id.edit_content_button).setVisibility(View.GONE);
            findViewById(R.id.delete_content_button).setVisibility(View.GONE);
        }else{
            findViewById(R.id.edit_content_button).setOnClickListener(this);
            findViewById(R.id.delete_content_button).setOnClickListener(this);
        }

        //作成者・ノートブックへの参加ユーザ
        if(isAuthor || hasJoinedNotebook) {
            findViewById(R.id.share_content_button).setOnClickListener(this);
        }else{
            findViewById(R.id.share_content_button).setVisibility(View.GONE);
        }

        // Grade and subject are wired for every user; onClick passes their current button text,
        // filled by setData, to tagItemTapped.
        findViewById(R.id.notebook_first_view_grade).setOnClickListener(this);
        findViewById(R.id.notebook_first_view_subject).setOnClickListener(this);
    }

    // 現状未使用
    private void addGroupUser(JsonHash dic) {
    }

    // 表示するデータの領域が終端となることを 白で表現する
    private void addGroupUserEmptySpace() {
        View space = new View(mContext);
        space.setBackgroundColor(getResources().getColor(R.color.white_bg));
        // The height 40 is in raw pixels, not density-independent units.
        space.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 40));
        mGroupUserContainer.addView(space);
    }

    /**
     * ノートブックタイトル下部エリアの表示切り替え。現状は何も変更しない
     */
    private void execDataAreaAnimation(ImageButton switchButton) {
        final View dataArea = findViewById(R.id.notebook_first_view_data_area);
        findViewById(R.id.notebook_info_cell);
        if(dataArea.getAnimation()==null){
            switchButton.isSelected();
        }
    }

    @Override
    public void onClick(View target) {
        // Every branch checks the listener for null, so taps that arrive before
        // setOnChangedNotebookFirstViewListener are dropped.
        switch(target.getId()){
            case R.id.notebook_first_view_inner_switch_button:
                execDataAreaAnimation((ImageButton)target);
                break;
            case R.id.notebook_first_view_grade:
                if(mCustomListener!=null)
                    mCustomListener.tagItemTapped(((Button)target).getText().toString());
                break;
            case R.id.notebook_first_view_subject:
                if(mCustomListener!=null)
                    mCustomListener.tagItemTapped(((Button)target).getText().toString());
                break;
            case R.id.notebook_first_view_violation_report_button:
                if(mCustomListener!=null)
                    mCustomListener.violationReportTapped();
                break;
            case R.id.content_author_area:
                if (mCustomListener != null)
                    mCustomListener.authorTapped();
                break;
            case R.id.edit_content_button:
                if(mCustomListener!=null)
                    mCustomListener.editContentTapped();
                break;
            case R.id.delete_content_button:
                if(mCustomListener!=null)
                    mCustomListener.deleteContentTapped();
                break;
            case R.id.share_content_button:
                if(mCustomListener!=null)
                    mCustomListener.shareContentTappedFromNotebookFirstView();
                break;
            default:
                if(mCustomListener!=null)
                    mCustomListener.firstViewSpaceTapped();
                break;
        }
    }

    /**
     * 初期表示エリアのデータをセットする
     */
    public void setData(JSONObject notebook) throws JSONException {
        // A null notebook leaves the view untouched. A missing cover, name, description,
        // grade_name or subject_name key makes its get call throw JSONException out of this
        // method, possibly after the cover has already been set.
        if(notebook!=null){

            // カバーイメージを設定する
            ImageView coverImage = (ImageView)findViewById(R.id.content_cover);
            // A covertype of file loads the remote small thumbnail through ImageLoader. Any other
            // key is mapped to a bundled drawable, and a resource id of 0 means no match, so the
            // image view keeps whatever it showed before.
            if("file".equals(notebook.getJSONObject("cover").optString("covertype"))){
                String coverThumbURL = notebook.getJSONObject("cover").optString("thumb_s_url");
                if(coverThumbURL==null)
                    return;
                ImageLoader.getInstance().displayImage(coverThumbURL,coverImage);
            }else{
                String coverTypeKey = notebook.getJSONObject("cover").optString("covertype");
                int resId = NotebookFormCoverSelectActivity.getResIdFromTypeKey(coverTypeKey, getContext());
                if(resId!=0){
                    coverImage.setImageResource(resId);
                }
            }

            //ノートブック名
            if(notebook.getString("name")!=null){
                final View dataArea = findViewById(R.id.notebook_first_view_data_area);
                final NotebookInfoCell infoCell = (NotebookInfoCell)findViewById(R.id.notebook_info_cell);
                // The info cell takes the same notebook object; its height is only known after
                // layout, which is why the margin fix waits below.
                infoCell.setData(notebook);
                infoCell.setUserNameTextColorToLinkVer();

                // Layoutの確定後に、infoCellの高さが取れるので、infoCellを使い動的にLayoutの値を修正する
                ViewTreeObserver obs = infoCell.getViewTreeObserver();
                // The listener runs on each global layout pass. It stays registered while the info
                // cell's bottom is still 0 and acts only while the margin is 0. It removes itself
                // before changing the margin, so the relayout triggered by setLayoutParams does
                // not run it again.
                obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dataArea.getLayoutParams();
                        if(lp.topMargin==0 && infoCell.getBottom()>0){
                            AppUtils.removeLayoutListener(infoCell.getViewTreeObserver(), this);
                            // An info cell ending at 250 pixels gives a data area starting at 350.
                            mDataAreaTop = infoCell.getBottom() + 100; //暫定 100下げた位置
                            lp.setMargins(0, mDataAreaTop, 0, 0);
                            dataArea.setLayoutParams(lp);
                        }
                    }
                });
            }

            //説明文
            if(notebook.getString("description")!=null){
                ((TextView)findViewById(R.id.notebook_first_view_description))
                        .setText(notebook.getString("description"));
            }

            // 公開データの追加
            if(notebook.optJSONObject("public_data")!=null){
                // With public_data present, both tag buttons get their names and both sections
                // become visible. Without it, both sections are hidden, so their tag buttons
                // cannot be tapped.
                JSONObject public_data = notebook.optJSONObject("public_data");
                ((Button)findViewById(R.id.notebook_first_view_grade))
                        .setText(public_data.getString("grade_name"));
                ((Button)findViewById(R.id.notebook_first_view_subject))
                        .setText(public_data.getString("subject_name"));
                findViewById(R.id.notebook_first_view_grade_section).setVisibility(View.VISIBLE);
                findViewById(R.id.notebook_first_view_subject_section).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.notebook_first_view_grade_section).setVisibility(View.GONE);
                findViewById(R.id.notebook_first_view_subject_section).setVisibility(View.GONE);
            }
        }
    }

    /**
     * カスタムイベントリスナーをセットする
     */
    public void setOnChangedNotebookFirstViewListener(OnChangedNotebookFirstViewListener listener) {
        // Replaces any earlier listener; passing null turns every callback off.
        mCustomListener = listener;
    }
}
