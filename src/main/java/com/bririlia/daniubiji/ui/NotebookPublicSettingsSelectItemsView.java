/*
 * Implements a form block with four pickers (country, language, grade and subject), each a
 * SelectItemView whose stored item holds the selection while its text shows the name. The country
 * list is fetched as soon as the view is built. Grades are then fetched for the chosen country,
 * and subjects for the chosen country and grade, each through an AQuery request whose response
 * comes back to a public callback looked up by method name. Choosing a country clears language,
 * grade and subject, and choosing a different grade clears subject, so lists never outlive the
 * choice they depend on. setParentActivity must be called before any menu opens or any grade,
 * subject or database call runs, because those use mParentActivity. saveDataToDB and
 * loadPrevDataFromDB keep the choices per user in AppKeyValue.
 */
package com.bririlia.daniubiji.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.api.KeyNamePair;
import com.bririlia.daniubiji.api.SelectionGroup;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotebookPublicSettingsSelectItemsView extends LinearLayout implements
        View.OnClickListener {

    /**
     * Implemented by the host, which is told after each pick from one of the menus; every pick
     * passes true.
     */
    public interface OnNotebookPublicSettingsSelectItemsViewListener extends EventListener {

        void needCloseConfirmDialogFromNotebookPublicSettingsSelectItemsView(boolean need);

    }

    private final static String TAG = "NotebookPublicSettingsSelectItemsView";

    // loaded list data
    ArrayList mCountries;
    /**
     * Grade entries for the current country, each with grade_number and grade_name; null means not
     * fetched yet, and resetData sets it back to null when the country changes.
     */
    JSONArray mGradesJSONArray;
    /**
     * Subject entries with subject_number and display_name; null until fetched, and cleared
     * whenever the grade or the country changes.
     */
    JSONArray mSubjectsJSONArray;

    /**
     * Needed for AlertDialog builders, ApiClient and the database helpers; the country request in
     * the constructor uses getContext() instead, so it runs before this is set.
     */
    private Activity mParentActivity;
    private OnNotebookPublicSettingsSelectItemsViewListener mCustomListener;

    // views
    private SelectItemView mCountrySelectView;
    private SelectItemView mLanguageSelectView;
    private SelectItemView mGradeSelectView;
    private SelectItemView mSubjectSelectView;

    /**
     * Set true only by the grade and subject requests and cleared by all three callbacks; onClick
     * reads it so a tap during a pending grade or subject request starts no second one.
     */
    private boolean mIsLoadingListData;

    private static final int AFTER_OPEN_NULL = 0;
    private static final int AFTER_OPEN_COUNTRY = 1;
    private static final int AFTER_OPEN_LANGUAGE = 2;

    public NotebookPublicSettingsSelectItemsView(Context context) {
        super(context);

        // Every constructor goes through initializeView, which also starts the country request at
        // once.
        initializeView(context);
    }

    public NotebookPublicSettingsSelectItemsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initializeView(context);
    }

    public NotebookPublicSettingsSelectItemsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        initializeView(context);
    }

    /**
     * The country selector's item is always a SelectionGroup or null, so the cast holds.
     */
    private SelectionGroup getCountry() {
        Object itemObject = mCountrySelectView.getItem();
        return (itemObject == null) ? null : (SelectionGroup) itemObject;
    }

    private void initializeView(Context context) {

        LayoutInflater li = LayoutInflater.from(context);
        // Inflated into this view; the layout must hold four SelectItemView children with the ids
        // looked up below, or the casts fail.
        li.inflate(R.layout.notebook_public_settings_select_items_view, this);
        Log.d(TAG, "NotebookPublicSettingsSelectItemsView:");

        // layout
        mCountrySelectView = (SelectItemView) findViewById(R.id.notebook_public_settings_country_select);
        mLanguageSelectView = (SelectItemView) findViewById(R.id.notebook_public_settings_language_select);
        mGradeSelectView = (SelectItemView) findViewById(R.id.notebook_public_settings_grade_select);
        mSubjectSelectView = (SelectItemView) findViewById(R.id.notebook_public_settings_subject_select);

        // texts
        Resources resources = getResources();
        mCountrySelectView.setLabel(resources.getString(R.string.content_country_label));
        mLanguageSelectView.setLabel(resources.getString(R.string.content_language_label));
        mGradeSelectView.setLabel(resources.getString(R.string.content_grade_label));
        mSubjectSelectView.setLabel(resources.getString(R.string.content_subject_label));

        // listeners
        mCountrySelectView.setOnClickListener(this);
        mLanguageSelectView.setOnClickListener(this);
        mGradeSelectView.setOnClickListener(this);
        mSubjectSelectView.setOnClickListener(this);

        // Starting the request here lets the list arrive before the first tap on the country row.
        requestCountryInfo(AFTER_OPEN_NULL);
    }

    /**
     * Does nothing when no listener has been registered.
     */
    final void needCloseConfirmDialog(boolean need) {
        if (mCustomListener != null) {
            mCustomListener.needCloseConfirmDialogFromNotebookPublicSettingsSelectItemsView(need);
        }
    }

    /**
     * Makes the country row visible with a spinner, then sends an asynchronous GET. The spinner is
     * removed in requestCountryInfoCallback whatever the outcome.
     */
    private void requestCountryInfo(int afterOpen) {
        // show country selector
        mCountrySelectView.setVisibility(View.VISIBLE);

        // show progress bars
        mCountrySelectView.showLoadingIndicator();

        // 1. http request
        String queryUrl = ApiUrls.countriesUrl + ApiClient.getInstance(getContext()).getCommonQueryUrl(
                getContext());
        AQuery aq = new AQuery(NotebookPublicSettingsSelectItemsView.this);
        // AQuery finds the handler method by this name on this object, so the string must match
        // the public method requestCountryInfoCallback and its (String, JSONObject, AjaxStatus)
        // signature.
        aq.ajax(queryUrl, JSONObject.class, NotebookPublicSettingsSelectItemsView.this,
                "requestCountryInfoCallback");
    }

    private void requestGradeInfo() {
        // With no country chosen nothing is sent and no spinner is shown.
        SelectionGroup selectedCountryGroup = getCountry();

        if (selectedCountryGroup != null) {
            // 1. http request
            ApiClient client = ApiClient.getInstance(mParentActivity.getApplicationContext());
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("country_key", selectedCountryGroup.groupKey);

            // The query carries country_key, so the grades fetched belong to the selected country
            // only.
            String queryUrl = ApiUrls.gradesUrl
                    + ApiClient.getInstance(mParentActivity).buildQueryUrl(mParentActivity, params);

            // block further list requests
            mIsLoadingListData = true;

            // show progress bars
            mGradeSelectView.showLoadingIndicator();

            // requesting
            AQuery aq = new AQuery(NotebookPublicSettingsSelectItemsView.this);
            // The callback opens the grade menu itself, so the tap that started the request ends
            // in a menu.
            aq.ajax(queryUrl, JSONObject.class, NotebookPublicSettingsSelectItemsView.this,
                    "requestGradeInfoCallback");
        }
    }

    private void requestSubjectInfo() {
        SelectionGroup selectedCountryGroup = getCountry();

        if (selectedCountryGroup != null) {
            // 1. http request
            ApiClient client = ApiClient.getInstance(mParentActivity.getApplicationContext());
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("country_key", selectedCountryGroup.groupKey);
            // The subject row only becomes visible through setGrade, so a grade is normally set
            // here; its Integer is sent as decimal text, e.g. 3 becomes "3".
            params.put("grade_number", String.valueOf((Integer) mGradeSelectView.getItem()));

            String queryUrl = ApiUrls.subjectsUrl
                    + ApiClient.getInstance(mParentActivity).buildQueryUrl(mParentActivity, params);

            // block further list requests
            mIsLoadingListData = true;

            // show progress bars
            mSubjectSelectView.showLoadingIndicator();

            // requesting
            AQuery aq = new AQuery(NotebookPublicSettingsSelectItemsView.this);
            aq.ajax(queryUrl, JSONObject.class, NotebookPublicSettingsSelectItemsView.this,
                    "requestSubjectInfoCallback");
        }
    }

    /**
     * selectedGroup must not be null, since its name is read at once. Dependents are reset only
     * when the key differs from the previous one or none was set: picking the same country again
     * keeps language, grade and subject.
     */
    final void setCountry(SelectionGroup selectedGroup) {
        Object prevObject = mCountrySelectView.getItem();

        mCountrySelectView.setItem(selectedGroup, selectedGroup.groupName);

        mCountrySelectView.hideLoadingIndicator();

        boolean changed = true;
        if (prevObject != null) {
            SelectionGroup prevGroup = (SelectionGroup) prevObject;
            changed = !prevGroup.groupKey.equals(selectedGroup.groupKey);
        }

        if (changed) {
            resetData(selectedGroup);
        }
    }

    /**
     * Integer equality compares values: with grade 3 stored, picking 3 keeps the subject, while
     * picking 4 clears the subject list and item and shows the empty subject row.
     */
    final void setGrade(Integer selectedNumber, String selectedName) {
        Object prevObject = mGradeSelectView.getItem();
        mGradeSelectView.setItem(selectedNumber, selectedName);

        mGradeSelectView.hideLoadingIndicator();

        boolean changed = true;
        if (prevObject != null) {
            Integer grade = (Integer) prevObject;
            changed = !grade.equals(selectedNumber);
        }

        if (changed) {
            mSubjectsJSONArray = null;
            mSubjectSelectView.setItem(null, "");
            mSubjectSelectView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * kvPair must not be null; no dependent choice is cleared here.
     */
    private void setLanguage(KeyNamePair kvPair) {
        mLanguageSelectView.setItem(kvPair, kvPair.name);
        mLanguageSelectView.hideLoadingIndicator();
    }

    /**
     * Subject is the last step, so nothing depends on it and nothing is reset.
     */
    final void setSubject(Integer subjectNumber, String subjectName) {
        mSubjectSelectView.setItem(subjectNumber, subjectName);
        mSubjectSelectView.hideLoadingIndicator();
    }

    private void showCountryMenu() {
        // the country list may still be loading
        if (mCountries == null) {
            return;
        }
        // Labels follow list order, so the dialog's index "which" maps straight back to the same
        // entry in mCountries.
        String[] strCountries = new String[mCountries.size()];
        for (int i = 0, s = mCountries.size(); i < s; i++) {
            SelectionGroup countryGroup = (SelectionGroup) mCountries.get(i);
            strCountries[i] = countryGroup.groupName;
        }

        AlertDialog.Builder countryMenuBuilder = new AlertDialog.Builder(mParentActivity);
        countryMenuBuilder.setItems(strCountries, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SelectionGroup selectedCountryGroup = (SelectionGroup) mCountries.get(which);

                setCountry(selectedCountryGroup);

                // set flag it done event
                needCloseConfirmDialog(true);
            }
        });
        countryMenuBuilder.show();
    }

    /**
     * Called from the grade callback, right after mGradesJSONArray is filled, and from a later tap
     * on the loaded list. An entry without grade_name leaves a null label.
     */
    private void showGradeMenu() {
        String[] strGrades = new String[mGradesJSONArray.length()];
        for (int index = 0; index < mGradesJSONArray.length(); index++) {
            try {
                JSONObject jsonObject = mGradesJSONArray.optJSONObject(index);
                strGrades[index] = jsonObject.getString("grade_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AlertDialog.Builder gradeMenuBuilder = new AlertDialog.Builder(mParentActivity);
        gradeMenuBuilder.setItems(strGrades, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The index matches the one used to build the labels.
                    JSONObject jsonObject = mGradesJSONArray.optJSONObject(which);
                    int gradeNumber = jsonObject.getInt("grade_number");
                    String gradeName = jsonObject.getString("grade_name");
                    // The int is boxed to Integer and stored as the item that getGradeNumber and
                    // requestSubjectInfo read back.
                    setGrade(gradeNumber, gradeName);

                    // set flag it done event
                    needCloseConfirmDialog(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        gradeMenuBuilder.show();
    }

    /**
     * The languages of the chosen country; does nothing before a country is chosen.
     */
    private void showLanguageMenu() {
        SelectionGroup country = getCountry();
        if (country == null || country.getOptions() == null) {
            return;
        }
        // Final so the dialog listener can pick the chosen entry by the same index used for the
        // labels.
        final ArrayList options = country.getOptions();
        String[] strLanguages = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            strLanguages[i] = ((KeyNamePair) options.get(i)).name;
        }

        AlertDialog.Builder languageMenuBuilder = new AlertDialog.Builder(mParentActivity);
        languageMenuBuilder.setItems(strLanguages, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setLanguage((KeyNamePair) options.get(which));

                // set flag it done event
                needCloseConfirmDialog(true);
            }
        });
        languageMenuBuilder.show();
    }

    private void showSubjectMenu() {
        Object selectedGradeObject = mGradeSelectView.getItem();

        // Without both a loaded list and a chosen grade, no menu opens.
        if (mSubjectsJSONArray != null && selectedGradeObject != null) {

            String[] strSubjects = new String[mSubjectsJSONArray.length()];
            // The try covers the whole label loop, so one entry without display_name stops the
            // whole menu from opening, unlike the grade menu, which skips a bad entry.
            try {
                for (int index = 0; index < mSubjectsJSONArray.length(); index++) {
                    JSONObject jsonObject = mSubjectsJSONArray.optJSONObject(index);
                    strSubjects[index] = jsonObject.getString("display_name");
                }

                AlertDialog.Builder subjectMenuBuilder = new AlertDialog.Builder(mParentActivity);
                subjectMenuBuilder.setItems(strSubjects, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {

                            JSONObject jsonObject = mSubjectsJSONArray.optJSONObject(which);
                            int subjectNumber = jsonObject.getInt("subject_number");
                            String subjectName = jsonObject.getString("display_name");

                            setSubject(subjectNumber, subjectName);

                            // set flag it done event
                            needCloseConfirmDialog(true);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                subjectMenuBuilder.show();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getCountryKey() {
        // Null when nothing is chosen or after setCountryError, which clears the item.
        return mCountrySelectView.hasItem() ? ((SelectionGroup) mCountrySelectView.getItem()).groupKey
                : null;
    }

    public Integer getGradeNumber() {
        // Null when no grade is chosen; the other getters follow the same rule.
        return mGradeSelectView.hasItem() ? (Integer) mGradeSelectView.getItem() : null;
    }

    public String getLanguageKey() {
        return mLanguageSelectView.hasItem() ? ((KeyNamePair) mLanguageSelectView.getItem()).key
                : null;
    }

    public Integer getSubjectNumber() {
        return mSubjectSelectView.hasItem() ? (Integer) mSubjectSelectView.getItem() : null;
    }

    /**
     * Only requests when no country list has been parsed yet.
     */
    public void initCountryInfo() {
        if (mCountries == null) {
            requestCountryInfo(AFTER_OPEN_NULL);
        }
    }

    /**
     * Returns true only when a country key was stored for the current user. The country is rebuilt
     * from its stored key and name with null options, and is then followed by the stored grade;
     * setCountry first clears language, grade and subject because nothing was selected before.
     */
    public boolean loadPrevDataFromDB() {

        boolean hasLoadPrevData = false;

        Context context = mParentActivity.getApplicationContext();
        ApiClient client = ApiClient.getInstance(context);

        // content - country
        String prev_content_country_key = AppKeyValue.getUser(context, client.userId,
                "prev_content_country_key", "");
        if (prev_content_country_key != null && prev_content_country_key.length() > 0) {

            hasLoadPrevData = true;

            SelectionGroup country = new SelectionGroup(prev_content_country_key,
                    AppKeyValue.getUser(context, client.userId, "prev_content_country_name", ""),
                    null);

            setCountry(country);

            String prevGradeNumber = AppKeyValue.getUser(context, client.userId,
                    "prev_content_grade_number", "");
            String prevGradeName = AppKeyValue.getUser(context, client.userId,
                    "prev_content_grade_name", "");
            // No grade is stored as empty or as the text "null"; then none is restored.
            if (prevGradeNumber.length() > 0 && !prevGradeNumber.equals("null")) {
                // saveDataToDB writes the grade with String.valueOf, so the stored text is either
                // digits or "null"; only digits reach Integer.valueOf.
                setGrade(Integer.valueOf(prevGradeNumber), prevGradeName);
            }

        }

        return hasLoadPrevData;
    }

    public void onClick(View view) {
        // The view that was clicked
        switch (view.getId()) {
            case R.id.notebook_public_settings_country_select:

                // if we don't have country/language data, request them from
                // server
                if (mCountries == null) {
                    // The request is asynchronous, so showCountryMenu below still sees a null list
                    // and returns; the user taps again once the list is in.
                    requestCountryInfo(AFTER_OPEN_COUNTRY);
                }

                showCountryMenu();
                break;

            case R.id.notebook_public_settings_grade_select:

                // The first menu is opened from the response callback, a later one from the
                // loaded list.
                if (!mIsLoadingListData && mGradesJSONArray == null) {
                    requestGradeInfo();
                } else if (mGradesJSONArray != null) {
                    showGradeMenu();
                }

                break;

            case R.id.notebook_public_settings_language_select:

                // if we don't have country/language data, request them from
                // server
                if (mCountries == null) {
                    requestCountryInfo(AFTER_OPEN_LANGUAGE);
                }

                showLanguageMenu();
                break;

            case R.id.notebook_public_settings_subject_select:

                // Same rule as for grades: the first tap fetches and the callback opens the menu,
                // later taps reuse the list.
                if (!mIsLoadingListData && mSubjectsJSONArray == null) {
                    requestSubjectInfo();
                } else if (mSubjectsJSONArray != null) {
                    showSubjectMenu();
                }

                break;

            default:
                break;
        }
    }

    /**
     * Called by AQuery when the request finishes. The spinner is hidden and the flag cleared on
     * every outcome, including non-200 statuses, which are otherwise ignored without a message.
     */
    public void requestCountryInfoCallback(String url, JSONObject json, AjaxStatus status) {

        mCountrySelectView.hideLoadingIndicator();
        mIsLoadingListData = false;

        if (status.getCode() == 200) {
            if (json != null) {

                int error_code = json.optInt("error_code");
                String message = json.optString("message");
                // optString gives an empty string rather than null for a missing key, so any
                // error_code of 1 shows the server message and returns before the single-country
                // step below.
                if (error_code == 1 && message != null) {
                    Toast.makeText(getContext(), json.optString("message"), Toast.LENGTH_LONG)
                            .show();
                    return;
                } else {
                    try {
                        // store prev selected
                        SelectionGroup prevCountryGroup = getCountry();

                        // get new data
                        JSONArray countryJSONArray = json.getJSONArray("countries");
                        // The list is replaced before parsing; if a JSONException stops the loop,
                        // the countries parsed so far stay in it.
                        mCountries = new ArrayList(countryJSONArray.length());
                        for (int index = 0, l = countryJSONArray.length(); index < l; index++) {

                            JSONObject countryObject = countryJSONArray.optJSONObject(index);
                            if (!countryObject.equals(null)) {
                                // getJSONArray throws when a country has no languages array, which
                                // ends parsing for all later countries.
                                JSONArray languageOptions = countryObject
                                        .getJSONArray("languages");
                                if (!languageOptions.equals(null)) {
                                    for (int i = 0; i < languageOptions.length(); i++) {
                                        JSONObject lang = (JSONObject) languageOptions.get(i);
                                        KeyNamePair optionKV = new KeyNamePair(lang
                                                .optString("key"),
                                                lang.optString("name"));
                                    }
                                }

                                // Each SelectionGroup holds the country key, its name and the raw
                                // languages array as its options.
                                mCountries
                                        .add(new SelectionGroup(countryObject.optString("key"),
                                                countryObject.optString("name"), languageOptions));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

        // With exactly one country, it is selected if nothing is chosen yet, which runs resetData,
        // and the country row is hidden; with two or more, the row stays and nothing is chosen.
        if (mCountries != null) {
            for (int i = 0; i < mCountries.size(); i++) {

                if (!mCountrySelectView.hasItem() && mCountries.size() == 1) {
                    setCountry((SelectionGroup) mCountries.get(0));
                }

                if (mCountries.size() == 1) {
                    mCountrySelectView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * On a 200 response with a grades array the list is stored and the menu opened at once; a
     * missing grades key shows a generic error toast instead.
     */
    public void requestGradeInfoCallback(String url, JSONObject json, AjaxStatus status) {

        mGradeSelectView.hideLoadingIndicator();
        mIsLoadingListData = false;

        if (status.getCode() == 200) {
            if (json != null) {
                int error_code = json.optInt("error_code");
                String message = json.optString("message");
                if (error_code == 1 && message != null) {
                    Toast.makeText(getContext(), json.optString("message"), Toast.LENGTH_LONG)
                            .show();

                } else {
                    try {
                        mGradesJSONArray = json.getJSONArray("grades");
                        showGradeMenu();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AppUtils.showErrorToast(status.getCode(), null,
                                mParentActivity.getApplicationContext());
                    }
                }
            }
        }
    }

    /**
     * Mirrors the grade callback for subjects: the list is stored and the subject menu opened
     * straight away.
     */
    public void requestSubjectInfoCallback(String url, JSONObject json, AjaxStatus status) {

        mSubjectSelectView.hideLoadingIndicator();
        mIsLoadingListData = false;

        if (status.getCode() == 200) {
            if (json != null) {
                int error_code = json.optInt("error_code");
                String message = json.optString("message");
                if (error_code == 1 && message != null) {
                    Toast.makeText(getContext(), json.optString("message"), Toast.LENGTH_LONG)
                            .show();
                } else {
                    try {
                        mSubjectsJSONArray = json.getJSONArray("subjects");
                        showSubjectMenu();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AppUtils.showErrorToast(status.getCode(), null,
                                mParentActivity.getApplicationContext());
                    }
                }
            }
        }
    }

    /**
     * Clears the language, grade and subject items and both fetched lists, so the next taps fetch
     * grades and subjects again for the new country.
     */
    public void resetData(SelectionGroup selectedGroup) {

        // reset language
        mLanguageSelectView.setItem(null, "");

        // reset grade and subject
        mGradesJSONArray = null;
        mGradeSelectView.setItem(null, "");

        mSubjectsJSONArray = null;
        mSubjectSelectView.setItem(null, "");

        // With several languages the user must pick one; otherwise the first option, when options
        // exist, is applied and the row hidden, e.g. a country with one language gets it set
        // silently.
        if (selectedGroup.hasMultipleOptions()) {
            mLanguageSelectView.setVisibility(View.VISIBLE);
        } else {

            if (selectedGroup.getOptions() != null) {
                setLanguage((KeyNamePair) selectedGroup.getOptions().get(0));
            }

            mLanguageSelectView.setVisibility(View.GONE);
        }

        // Grade is the next step, so it is shown, while subject stays hidden until setGrade.
        mGradeSelectView.setVisibility(View.VISIBLE);
        mSubjectSelectView.setVisibility(View.GONE);
    }

    /**
     * Writes six per-user keys; each getter returns null with nothing chosen, and the grade is
     * written as the text "null" in that case, which loadPrevDataFromDB skips.
     */
    public void saveDataToDB() {
        Context context = mParentActivity.getApplicationContext();
        ApiClient client = ApiClient.getInstance(context);

        AppKeyValue.setUser(context, client.userId, "prev_content_country_key", "", getCountryKey());
        AppKeyValue.setUser(context, client.userId, "prev_content_country_name", "",
                mCountrySelectView.getItemText());
        AppKeyValue.setUser(context, client.userId, "prev_content_language_key", "",
                getLanguageKey());
        AppKeyValue.setUser(context, client.userId, "prev_content_language_name", "",
                mLanguageSelectView.getItemText());
        AppKeyValue.setUser(context, client.userId, "prev_content_grade_number", "",
                String.valueOf(getGradeNumber()));
        AppKeyValue.setUser(context, client.userId, "prev_content_grade_name", "",
                mGradeSelectView.getItemText());
    }

    /**
     * A non-null message replaces the hint in error color and drops the selection; null restores
     * the original hint.
     */
    public void setCountryError(String error) {
        if (error != null) {
            mCountrySelectView.setError(error);
        } else {
            mCountrySelectView.clearError();
        }
    }

    /**
     * Order matters: setCountry runs first because it may call resetData, which would wipe a
     * language, grade or subject set before it. Any missing key throws, and the fields set up to
     * that point keep their values.
     */
    public void setData(JSONObject jsonObject) {
        try {
            String country_key = jsonObject.getString("country_key");
            String country_name = jsonObject.getString("country_name");
            setCountry(new SelectionGroup(country_key, country_name));
            setLanguage(new KeyNamePair(jsonObject.getString("languages_key"),
                    jsonObject.getString("languages_name")));

            int grade_number = jsonObject.getInt("grade_number");
            String grade_name = jsonObject.getString("grade_name");
            // setGrade also shows the subject row, so the subject set next is visible.
            setGrade(grade_number, grade_name);

            int subject_number = jsonObject.getInt("subject_number");
            String subject_name = jsonObject.getString("subject_name");
            setSubject(subject_number, subject_name);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setGradeError(String error) {
        if (error != null) {
            mGradeSelectView.setError(error);
        } else {
            mGradeSelectView.clearError();
        }
    }

    public void setOnNotebookPublicSettingsSelectItemsViewListener(
            OnNotebookPublicSettingsSelectItemsViewListener listener) {
        mCustomListener = listener;
    }

    /**
     * Must be called before any menu or grade/subject request.
     */
    public void setParentActivity(Activity parentActivity) {
        mParentActivity = parentActivity;
    }

    public void setSubjectError(String error) {
        if (error != null) {
            mSubjectSelectView.setError(error);
        } else {
            mSubjectSelectView.clearError();
        }
    }

    public void updateViewsVisible() {
        // With no country chosen, nothing changes.
        SelectionGroup selectedCountryGroup = getCountry();
        if (selectedCountryGroup != null) {

            Object selectedSubject = mSubjectSelectView.getItem();
            // e.g. country and grade chosen but no subject: the grade is cleared too, and the
            // subject row is hidden again.
            if (selectedSubject == null) {
                // no subject chosen yet: reset the dependent selectors
                resetData(selectedCountryGroup);
            }
        }
    }
}
