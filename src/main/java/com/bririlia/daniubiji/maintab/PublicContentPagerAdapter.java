/*
 * Supplies the pages and tab views for a subject pager: the owning fragment adds PublicSubject
 * entries in order, and each position becomes a unit page or, for an entry with no subject number,
 * a top page. Each page and item id is built from the owning fragment's sort, country, languages
 * and grade fields as they are when the pager asks. The tab strip gets tab views and colors from
 * each subject's hex color string, plus two extra image-button tabs for settings and search.
 */
package com.bririlia.daniubiji.maintab;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.ui.PagerSlidingTabStrip;

import java.util.ArrayList;

/**
 * ページャーアダプタ
 */
class PublicContentPagerAdapter 
	extends FragmentPagerAdapter implements PagerSlidingTabStrip.CustumTabProvider {
	
	private Context mContext;
	/**
	 * Raw list of PublicSubject entries in display order, filled only through addSubject; every
	 * getter casts the entry back to PublicSubject.
	 */
	private ArrayList mSubjects;
	
	/**
	 * Owning fragment: its search fields are read whenever a page or item id is built, and its
	 * resources size the tab text and padding.
	 */
	final PublicTabFragment fragment;
	
    /**
     * コンストラクタ
     * @param fragment
     * @param fm
     */
	public PublicContentPagerAdapter(PublicTabFragment fragment, FragmentManager fm, Context context) {
		super(fm);
		this.fragment = fragment;
		
		mContext = context;
		// 科目
		mSubjects = new ArrayList();
	}
	
	/**
	 * 科目追加
	 * @param subject
	 */
	public void addSubject(PublicSubject subject) {
		// Appending does not notify the pager; the fragment adds every subject before handing the
		// adapter to the ViewPager.
		mSubjects.add(subject);
	}
	
	@Override
	public int getCount() {
		return mSubjects.size();
	}

	@Override
	public Fragment getItem(int index) {
		// A null subject number marks the top entry, which gets only the search settings; any
		// other entry also passes its number and color to its unit page.
		if(((PublicSubject)mSubjects.get(index)).subjectNumber != null) {
			return PublicUnitFragment.newInstance(
				fragment.mSortKey, fragment.mCountryKey, fragment.mLanguagesKey, fragment.mGradeNumber,
				((PublicSubject)mSubjects.get(index)).subjectNumber, ((PublicSubject)mSubjects.get(index)).color);
		} else {
			return PublicUnitTopFragment.newInstance(
				fragment.mSortKey, fragment.mCountryKey, fragment.mLanguagesKey, fragment.mGradeNumber);
		}
	}
	
	@Override
	public long getItemId(int index) {
		// Unique for the settings and the subject, so that the pages of earlier settings, still
		// held by the FragmentManager under their ids, are not reused.
		return (fragment.mSortKey + fragment.mCountryKey + fragment.mLanguagesKey + fragment.mGradeNumber + getPageTitle(index)).hashCode();
	}

    @Override
	public CharSequence getPageTitle(int position) {
		return ((PublicSubject)mSubjects.get(position)).displayName;
	}
	
	@Override
	public int getColor(int index) {
		// Prefixing hex alpha 76 (118 of 255) makes a translucent version of the subject color for
		// the tab background; for e74c3c the string is #76e74c3c. The color must be six hex
		// digits, or parseColor throws IllegalArgumentException.
		return Color.parseColor("#76" + ((PublicSubject)mSubjects.get(index)).color);
	}
	
	@Override
	public int getSelectedColor(int index) {
		// The same color at full opacity; getCustomView uses it for the tab text over the
		// translucent background.
		return Color.parseColor("#" + ((PublicSubject)mSubjects.get(index)).color);
	}

	@Override
	public View getCustomView(int index) {
		// タブ作成
		TextView textView = new TextView(mContext);
		textView.setText(getPageTitle(index));
		textView.setGravity(Gravity.CENTER);
		textView.setMaxLines(1);
		
		// サイズ決定
		Resources r = fragment.getResources();		
		// 13sp converted to pixels for this screen's density and font scale, then set as pixels so
		// it is not scaled twice; the int cast drops the fraction.
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, r.getDisplayMetrics());
		
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) textSize);
		textView.setTypeface(null, Typeface.BOLD);
		textView.setTextColor(getSelectedColor(index));
		textView.setBackgroundColor(getColor(index));
		
		// 横パディング
		float sidePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, r.getDisplayMetrics());
		textView.setPadding((int)sidePadding, 0, (int)sidePadding, 0);
		
		return textView;
	}
	
	@Override
	public View getSettingsTabView() {
		// タブ作成
		ImageButton imageButton = new ImageButton(mContext);
		imageButton.setImageResource(R.drawable.ic_public_settings_tab);
		// Both extra tabs share the button_public_search background color and differ only in their
		// icon.
		imageButton.setBackgroundColor(mContext.getResources().getColor(R.color.button_public_search));
		return imageButton;
	}

	@Override
	public View getSearchTabView() {
		// タブ作成
		ImageButton imageButton = new ImageButton(mContext);
		imageButton.setImageResource(R.drawable.ic_public_search_tab);
		imageButton.setBackgroundColor(mContext.getResources().getColor(R.color.button_public_search));
		return imageButton;
	}
	
}
