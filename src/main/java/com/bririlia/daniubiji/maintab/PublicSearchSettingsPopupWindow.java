/*
 * Shows a popup where the user picks four search settings: sort order, country, language and
 * grade. It then hands the chosen keys to a listener. The constructor restores the choices saved
 * for the current user. The country list and each country's grade list are fetched over HTTP with
 * AQuery, and each response comes back through a public callback that AQuery calls by method name.
 * Choosing a different country clears the language, the grade and the cached grade list. The done
 * button checks each field in turn and calls the listener only when all of them hold a value.
 */
package com.bririlia.daniubiji.maintab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.api.KeyNamePair;
import com.bririlia.daniubiji.api.SelectionGroup;
import com.bririlia.daniubiji.ui.BasePopupWindow;
import com.bririlia.daniubiji.ui.SelectItemView;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the four selector views and the done button, and dispatches
 * on the view id in onClick.
 */
public class PublicSearchSettingsPopupWindow extends BasePopupWindow
        implements View.OnClickListener{
    
    private static final String TAG = "PublicSearchGradePopupWindow";
    /**
     * Values stored in mAfterOpen. They tell the country callbacks whether to open a menu once the
     * list has loaded, and which menu.
     */
    private static final int AFTER_OPEN_NULL = 0;
    private static final int AFTER_OPEN_COUNTRY = 1;
    private static final int AFTER_OPEN_LANGUAGE = 2;

    /**
     * Display labels that pair with SORT_OPTIONS by index. showSortMenu and setSort(String) both
     * depend on the two arrays having the same order and length.
     */
    String mSortNames[];
    static final String SORT_OPTIONS[] = {"published_desc", "pv_desc", "like_desc"};
    
    private Activity mParentActivity;
    private SelectItemView mSortSelectView;
    private SelectItemView mGradeSelectView;
    private SelectItemView mLanguageSelectView;
    private SelectItemView mCountrySelectView;
    /**
     * Holds SelectionGroup entries. It stays null until a country response parses, and onClick
     * uses that null to decide whether to fetch first.
     */
    ArrayList mCountries;
    /**
     * Grades for the current country. Null means the next grade tap fetches them again; setCountry
     * resets it when the country key changes.
     */
    JSONArray mGradesJSONArray;
    private boolean[] mTmpLanguageSelected;
    /**
     * Written by requestCountryInfo and read later by requestCountryInfoForMenuCallback, so it
     * always reflects the most recent request.
     */
    private int mAfterOpen;
    private OnPublicSearchGradePopupWindowListener mCustomListener;
    
    public PublicSearchSettingsPopupWindow(View buttonView,
            Activity parentActivity) {
        super(buttonView);
        setMainView(R.layout.public_search_settings_popup);
        Log.d(TAG, "PublicSearchGradePopupWindow:");
        this.mParentActivity = parentActivity;
        mSortNames = new String[]{"最近发表的", "最多人浏览的", "最多人喜欢的"};

        FlatNavigationBar navigationBar = getHeaderView();
        navigationBar.setTitle("选择你的年级");
        navigationBar.setLeftButtonTitle("title:close");
        navigationBar.updateLeftButton();

        View contentView = getMainView();

        mSortSelectView = (SelectItemView) contentView.findViewById(R.id.public_search_settings_popup_sort_select);
        mCountrySelectView = (SelectItemView) contentView.findViewById(R.id.public_search_settings_popup_country_select);
        mLanguageSelectView = (SelectItemView) contentView.findViewById(R.id.public_search_settings_popup_language_select);
        mGradeSelectView = (SelectItemView) contentView.findViewById(R.id.public_search_settings_popup_grade_select);
        mSortSelectView.setLabel("笔记显示顺序");
        mCountrySelectView.setLabel("国家");
        mLanguageSelectView.setLabel("语言");
        mGradeSelectView.setLabel("年级");
        Context applicationContext = mParentActivity.getApplicationContext();
        ApiClient client = ApiClient.getInstance(applicationContext);
        // Restores the saved sort key. An empty value falls back to the first option. A stored key
        // that matches none of SORT_OPTIONS leaves the sort view without an item.
        String value = AppKeyValue.getUser(applicationContext, client.userId, "search_content_sort_key", "");
        if(value == null || value.length() <= 0){
            setSort(SORT_OPTIONS[0], mSortNames[0]);   
        } else {
            setSort(value);
        }
        value = AppKeyValue.getUser(applicationContext, client.userId, "search_content_country_key", "");
        // With no saved country, language and grade stay hidden until a country is chosen, and the
        // country list is loaded quietly.
        if(value == null || value.length() <= 0){
            mLanguageSelectView.setVisibility(View.GONE);
            mGradeSelectView.setVisibility(View.GONE);
            requestCountryInfo(AFTER_OPEN_NULL);
        } else {
            String countryName = AppKeyValue.getUser(applicationContext, client.userId, "search_content_country_name", "");
            String languageKey = AppKeyValue.getUser(applicationContext, client.userId, "search_content_languages_key", "");
            String languageName = AppKeyValue.getUser(applicationContext, client.userId, "search_content_languages_name", "");
            // The grade number is stored as text under the user's keys and parsed back to an int
            // here.
            int gradeNumber = Integer.valueOf(AppKeyValue.getUser(applicationContext, client.userId, "search_content_grade_number", ""));
            String gradeName= AppKeyValue.getUser(applicationContext, client.userId, "search_content_grade_name", "");
            // No country request has run at this point, so mCountries is null. setData therefore
            // builds a SelectionGroup from the stored key and name alone, and keeps the language
            // view visible.
            setData(value, countryName, languageKey, languageName, gradeNumber, gradeName);
        }

        mSortSelectView.setOnClickListener(this);
        mCountrySelectView.setOnClickListener(this);
        mLanguageSelectView.setOnClickListener(this);
        mGradeSelectView.setOnClickListener(this);
        contentView.findViewById(R.id.public_search_settings_popup_done_button).setOnClickListener(this);
        
        setPopupHeight(-1.0f);
        
    }

    @Override
    public void clickedNavigationBarLeftButton() {
        this.dismiss();
    }

    @Override
    public void clickedNavigationBarRightButton() {
        ;
    }

    private SelectionGroup getCountry() {
        // The item on the country view is either null or a SelectionGroup, since setCountry and
        // the country callbacks are the only code that stores one.
        Object country = mCountrySelectView.getItem();
        return country == null ? null : (SelectionGroup)country;
    }

    public static String getDefaultSortKey() {
        return SORT_OPTIONS[0];
    }
    
    private void requestCountryInfo(int afterOpen) {
        ApiClient client = ApiClient.getInstance(mParentActivity.getApplicationContext());
        // Appends the app's common query string to the countries endpoint. The request carries no
        // parameters of its own.
        String url = ApiUrls.countriesUrl + client.getCommonQueryUrl(mParentActivity);
        mCountrySelectView.showLoadingIndicator();
        mAfterOpen = afterOpen;
        // AFTER_OPEN_NULL only loads the list; any other value routes to
        // requestCountryInfoForMenuCallback, which also opens the menu asked for once the list
        // arrives.
        if (afterOpen == AFTER_OPEN_NULL) {
            AQuery aquery = new AQuery(mParentActivity);
            // AQuery finds the callback by name on this object through reflection. The callback
            // methods must therefore stay public and keep the (String, JSONObject, AjaxStatus)
            // signature.
            aquery.ajax(url, JSONObject.class, this,
                        "requestCountryInfoCallback");
        } else {
            AQuery aquery = new AQuery(mParentActivity);
            aquery.ajax(url, JSONObject.class, this,
                        "requestCountryInfoForMenuCallback");
        }
    }
    
    private void requestGradeInfo() {
        SelectionGroup country = getCountry();
        // Without a selected country there is no key to send, so no request is made and the grade
        // tap does nothing.
        if (country != null) {
            ApiClient.getInstance(mParentActivity.getApplicationContext());
            HashMap<String, Object> params = new HashMap<String, Object>();
            // The grades endpoint is filtered by the selected country's groupKey.
            params.put("country_key", country.groupKey);
            String url = ApiUrls.gradesUrl + ApiClient.getInstance(mParentActivity).buildQueryUrl(mParentActivity, params);
            mGradeSelectView.showLoadingIndicator();
            AQuery aquery = new AQuery(mParentActivity);
            aquery.ajax(url, JSONObject.class, this,
                        "requestGradesInfoCallback");
        }
    }
    
    /**
     * Stores the chosen country and decides what else to reset. Picking the same key again keeps
     * the language and grade. Picking a different key clears both and drops the cached grades.
     */
    final void setCountry(SelectionGroup country) {
        Object oldCountry = mCountrySelectView.getItem();
        mCountrySelectView.setItem(country, country.groupName);

        // Countries are compared by groupKey, not by identity. A group built in setData from the
        // saved key therefore counts as the same country as the fetched entry with that key.
        if (oldCountry != null && ((SelectionGroup) oldCountry).groupKey.equals(country.groupKey)) {
            mLanguageSelectView.setVisibility(country.hasMultipleOptions() ? View.VISIBLE : View.GONE);
        } else {
            mLanguageSelectView.setItem(null, "");
            mGradesJSONArray = null;
            mGradeSelectView.setItem(null, "");
            if (!country.hasMultipleOptions()) {
                // has only one option
                mLanguageSelectView.setVisibility(View.GONE);
            } else {
                // has multiple options
                mLanguageSelectView.setVisibility(View.VISIBLE);
            }
        }

        // Whichever branch ran, the grade selector becomes visible once any country is set.
        mGradeSelectView.setVisibility(View.VISIBLE);
    }
    
    final void setGrade (Integer key, String name) {
        mGradeSelectView.setItem(key, name);
    }
    
    final void setLanguage (String key, String name) {
        mLanguageSelectView.setItem(key, name);
    }
    
    final void setSort (String key, String name) {
        mSortSelectView.setItem(key, name);
    }
    
    private void showCountryMenu() {
        // The menu labels follow mCountries order, so the index 'which' passed to the click
        // handler maps straight back into the list.
        String[] items = new String[mCountries.size()];
        for(int i=0, len = mCountries.size(); i < len; i++)
            items[i] = ((SelectionGroup)mCountries.get(i)).groupName;

        final AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
        
        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SelectionGroup selectedCountry = (SelectionGroup) mCountries.get(which);
                setCountry(selectedCountry);
            }
        };
        builder.setItems(items, listener);
        builder.show();
    }
    
    private void showGradeMenu() {
        String[] items = new String[mGradesJSONArray.length()];
        for(int i=0, len = mGradesJSONArray.length(); i < len; i++)
            items[i] = mGradesJSONArray.optJSONObject(i).optString("grade_name");

        AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
        
        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject selectedGrade = mGradesJSONArray.optJSONObject(which);
                    // The grade number is stored as an Integer item. The done handler casts it
                    // back to Integer.
                    setGrade(selectedGrade.getInt("grade_number"), selectedGrade.getString("grade_name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        builder.setItems(items, listener);
        builder.show();
    }
    
    private void showLanguageMenu() {
        Object country = mCountrySelectView.getItem();
        if (country != null) {
            final SelectionGroup countryGroup = (SelectionGroup) country;
            // A country without multiple options shows no language menu. Its language comes from
            // its first option when done is pressed.
            if (countryGroup.hasMultipleOptions()) {
                ArrayList languages = countryGroup.getOptions();
                String[] items = new String[languages.size()];
                for (int i=0; i < languages.size(); i++)
                    items[i] = ((KeyNamePair) languages.get(i)).name;

                mTmpLanguageSelected = new boolean[items.length];
                AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
                
                android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the same options list the labels came from, so the index lines up
                        // with the tapped row.
                        ArrayList languages = countryGroup.getOptions();
                        KeyNamePair selectedLanguage = (KeyNamePair) languages.get(which);
                        setLanguage(selectedLanguage.key, selectedLanguage.name);
                    }
                };
                builder.setItems(items, listener);
                builder.show();
            }
        }
    }
    
    private void showSortMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
        
        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The tapped row index picks both the key and the label from the paired arrays.
                setSort(SORT_OPTIONS[which], mSortNames[which]);
            }
        };
        builder.setItems(mSortNames, listener);
        builder.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.public_search_settings_popup_sort_select:
            showSortMenu();
            break;
        case R.id.public_search_settings_popup_country_select:
            // The first tap only starts the fetch. The menu opens later from
            // requestCountryInfoForMenuCallback once the list arrives.
            if (mCountries == null) {
                requestCountryInfo(AFTER_OPEN_COUNTRY);
            } else {
                showCountryMenu();
            }
            break;

        case R.id.public_search_settings_popup_language_select:
            if (mCountries == null) {
                // Loading with AFTER_OPEN_LANGUAGE makes the callback open the language menu
                // instead of the country menu.
                requestCountryInfo(AFTER_OPEN_LANGUAGE);
            } else {
                showLanguageMenu();
            }
            break;
        case R.id.public_search_settings_popup_grade_select:
            // Grades are fetched on the first tap and the callback opens the menu. Later taps
            // reuse the cached array until the country changes.
            if (mGradesJSONArray == null) {
                requestGradeInfo();
            } else {
                showGradeMenu();
            }
            break;
        case R.id.public_search_settings_popup_done_button:
            // When the sort view holds no item, the click does nothing. Otherwise fields are
            // checked in order: country, then language, then grade. Each failure marks that view
            // with an error and breaks out, leaving the popup open.
            if (mSortSelectView.hasItem()) {
                String sort = (String) mSortSelectView.getItem();
    
                String country;
                SelectionGroup countryObj = getCountry(); 
                if (countryObj == null) {
                    mCountrySelectView.setError(AppUtils.getStringByName("country_select_error", mParentActivity));
                    break;
                }
                country = countryObj.groupKey;
                
                String language;
                if (!mLanguageSelectView.hasItem()) {
                    // A country with multiple options needs an explicit language choice. Otherwise
                    // the first option's key is sent, for example the only language of a
                    // single-language country.
                    if (countryObj.hasMultipleOptions()) {
                        mLanguageSelectView.setError(AppUtils.getStringByName("language_select_error", mParentActivity));
                        break;
                    } else {
                        language = ((KeyNamePair) countryObj.getOptions().get(0)).key;
                    }
                } else {
                    language = (String) mLanguageSelectView.getItem();
                }
                
                if (!mGradeSelectView.hasItem()) {
                    mGradeSelectView.setError(AppUtils.getStringByName("Grade_select_error", mParentActivity));
                    break;
                }
                Integer grade = (Integer) mGradeSelectView.getItem();
                
                // The listener is optional. The popup is dismissed whether or not one is set.
                if(mCustomListener != null){
                    mCustomListener.clickedDone(sort, country, language, grade);
                }
                dismiss();
            }
        }
    }

    /**
     * Parses the country list and then opens the menu chosen by mAfterOpen. Only an HTTP 200 with
     * a body is handled. error_code 1 shows the server message as a toast, and anything else is
     * parsed as a country list.
     */
    public void requestCountryInfoForMenuCallback(String url, JSONObject json, AjaxStatus status) {
        mCountrySelectView.hideLoadingIndicator();
        if( status.getCode() == 200) {
            if( json != null){
                int error = json.optInt("error_code");
                if(error == 1 && json.optString("message") != null){
                    Toast.makeText(mParentActivity, json.optString("message"), Toast.LENGTH_LONG).show();
                } else {
                    // The selected country is captured before the list is rebuilt. Then any
                    // fetched entry with the same key replaces it on the view, so later
                    // hasMultipleOptions checks use the server's language list rather than a group
                    // built from a saved key and name.
                    SelectionGroup oldCountry = getCountry();
                    try {
                        JSONArray countriesJSONArray = json.getJSONArray("countries");
                        // The list is rebuilt from scratch on every response, so earlier entries
                        // are dropped.
                        mCountries = new ArrayList(countriesJSONArray.length());
                        for(int i=0; i < countriesJSONArray.length(); i++) {
                            JSONObject country = countriesJSONArray.optJSONObject(i);
                            JSONArray languages = null;
                            // The languages field is optional. When it is absent, the group is
                            // built with null languages.
                            if (country.has("languages")) {
                                languages = country
                                        .getJSONArray("languages");
                            }
                            String key = country.getString("key");
                            String name = country.getString("name");
                            SelectionGroup countryObj = new SelectionGroup(key, name, languages);
                            mCountries.add(countryObj);
                            if (oldCountry != null && countryObj.groupKey.equals(oldCountry.groupKey)) {
                                mCountrySelectView.setItem(countryObj, countryObj.groupName);
                            }
                        }
                        mCountrySelectView.setVisibility(View.VISIBLE);
                        // The country menu opens only when at least one country came back.
                        if (mAfterOpen == AFTER_OPEN_LANGUAGE) {
                            showLanguageMenu();
                        } else if (mCountries.size() >= 1) {
                            showCountryMenu();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
       }
    }
    
    /**
     * Same parsing as requestCountryInfoForMenuCallback, but it never opens the menu; used to fill the
     * list in the background when no country is stored.
     */
    public void requestCountryInfoCallback(String url, JSONObject json, AjaxStatus status) {
        // Same handling as above. The loading indicator is hidden first, so it goes away even when
        // the status or body is rejected.
        mCountrySelectView.hideLoadingIndicator();
        if( status.getCode() == 200) {
            if( json != null){
                int error = json.optInt("error_code");
                if(error == 1 && json.optString("message") != null){
                    Toast.makeText(mParentActivity, json.optString("message"), Toast.LENGTH_LONG).show();
                } else {
                    SelectionGroup oldCountry = getCountry();
                    try {
                        JSONArray countriesJSONArray = json.getJSONArray("countries");
                        mCountries = new ArrayList(countriesJSONArray.length());
                        for(int i=0; i < countriesJSONArray.length(); i++) {
                            JSONObject country = countriesJSONArray.optJSONObject(i);
                            JSONArray languages = null;
                            if (country.has("languages")) {
                                languages = country
                                        .getJSONArray("languages");
                            }
                            String key = country.getString("key");
                            String name = country.getString("name");
                            SelectionGroup countryObj = new SelectionGroup(key, name, languages);
                            mCountries.add(countryObj);
                            if (oldCountry != null && countryObj.groupKey.equals(oldCountry.groupKey)) {
                                mCountrySelectView.setItem(countryObj, countryObj.groupName);
                            }
                        }
                        mCountrySelectView.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
       }
    }
    
    /**
     * Stores the grade list for the current country and opens the grade menu straight away. A
     * response missing the grades array shows an error toast instead.
     */
    public void requestGradesInfoCallback (String url, JSONObject json, AjaxStatus status) {
        mGradeSelectView.hideLoadingIndicator();
        if (status.getCode() == 200) {
            if (json != null) {
                int error = json.optInt("error_code");
                // error_code 1 means the server sent a message to show. Any other code is treated
                // as a grade list.
                if (error == 1 && json.optString("message") != null) {
                    Toast.makeText(mParentActivity,
                            json.optString("message"), Toast.LENGTH_LONG)
                            .show();
                } else {
                    try {
                        mGradesJSONArray = json.getJSONArray("grades");
                        showGradeMenu();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AppUtils.showErrorToast(status.getCode(), null, mParentActivity.getApplicationContext());
                    }
                }
            }
        }
    }
    
    /**
     * Applies a saved selection. The country is resolved in order: the current selection if its
     * key matches, then a match in mCountries, then a new SelectionGroup built from the key and
     * name.
     */
    public void setData(String countryKey, String countryName,
            String languageKey, String languageName, int gradeNumber, String gradeName) {
        SelectionGroup country = getCountry();
        // A selected country with a different key is discarded, so the lookup below runs against
        // the loaded list.
        if (country != null && !country.groupKey.equals(countryKey))
            country = null;
        if (country == null && mCountries != null) {
            Iterator iterator = mCountries.iterator();
            while (iterator.hasNext()) {
                SelectionGroup c = (SelectionGroup) iterator.next();
                if (c.groupKey.equals(countryKey)) {
                    country = c;
                    break;
                }
            }
        }
        if (country == null) {
            country = new SelectionGroup(countryKey, countryName);
        }
        setCountry(country);
        setLanguage(languageKey, languageName);
        // Language stays visible while mCountries is null, because a group built from a key and
        // name alone does not yet carry the server's language list.
        if (mCountries != null && !country.hasMultipleOptions()) {
            mLanguageSelectView.setVisibility(View.GONE);
        } else {
            mLanguageSelectView.setVisibility(View.VISIBLE);
        }
        // The int grade number is boxed to Integer here, which matches the cast made in the done
        // handler.
        setGrade (gradeNumber, gradeName);
    }

    public void setOnPublicSearchGradePopupWindowListener(
            OnPublicSearchGradePopupWindowListener listener) {
        mCustomListener = listener;
    }

    /**
     * Looks up the label for a stored sort key by position. For example, "pv_desc" sits at index
     * 1, so the label at mSortNames[1] is used. A key that matches nothing leaves the sort view
     * unchanged.
     */
    public void setSort(String sortKey) {
        for (int i = 0; i < SORT_OPTIONS.length; i++) {
            if (SORT_OPTIONS[i].equals(sortKey)) {
                setSort(SORT_OPTIONS[i], mSortNames[i]);
                break;
            }
        }
    }

    /**
     * Receives the final choices: a sort key from SORT_OPTIONS, a country groupKey, a language key
     * and a grade number. It is called only after every check in the done handler passes.
     */
    public interface OnPublicSearchGradePopupWindowListener extends EventListener {
        public void clickedDone(String sort, String countryKey, String languageKey, int gradeNumber);
    }
}
