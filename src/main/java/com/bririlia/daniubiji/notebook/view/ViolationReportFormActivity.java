/*
 * Lets a user report a content item for a violation: they pick one of six violation types from a
 * dialog, may add a description, and send both with the navigation bar's right button. The content
 * id comes from the launching intent, the chosen type is stored on the select view by
 * setViolationType, and requestPostViolationReport posts id, type and description through AQuery.
 * The reply arrives in requestPostViolationReportCallback, which closes the form on success.
 * Choosing a type or editing the text marks the form as changed so that closing asks for
 * confirmation.
 */
package com.bririlia.daniubiji.notebook.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.ui.BaseFormActivity;
import com.bririlia.daniubiji.ui.SelectItemView;

import java.util.HashMap;

import org.json.JSONObject;

public class ViolationReportFormActivity extends BaseFormActivity implements TextWatcher, View.OnClickListener {

    private static final String TAG = "ViolationReportFormActivity";

    private int mContentId;

    private SelectItemView mTypeSelectView;
    private EditText mDescriptionEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFormMainView(R.layout.violation_report_form, true);

        Log.d(TAG, "onCreate:");

        Intent intent = getIntent();
        // Without an intent there is no content to report, so the form signals an error and
        // closes.
        if (intent == null) {
            errorOnCreate();
            finish();
        } else {
            // A missing extra leaves -1, which is then sent as the content id.
            mContentId = intent.getIntExtra("content_id", -1);
            FlatNavigationBar navigationBar = getHeaderView();

            String title = AppUtils.getStringResource("violation_report_title", this);
            navigationBar.setTitle(title);

            String leftButtonTitle = "title:close";
            navigationBar.setLeftButtonTitle(leftButtonTitle);
            navigationBar.updateLeftButton();

            String rightButtonTitle = AppUtils.getStringResource("send", this);
            navigationBar.setRightButtonTitle(rightButtonTitle);
            navigationBar.updateRightButton();

            mTypeSelectView = (SelectItemView) findViewById(R.id.violation_report_form_type_select);
            mDescriptionEditText = (EditText) findViewById(R.id.violation_report_form_description);
            mDescriptionEditText.addTextChangedListener(this);

            mTypeSelectView.setLabel(getString(R.string.violation_report_type_title));
            mTypeSelectView.setOnClickListener(this);
        }
    }

    /**
     * Only the codes 1000 to 6000 in steps of 1000 set a selection; the stored item key is the
     * code with a violation_ prefix, so 3000 gives violation_3000, and that key is what gets
     * posted as violation_type. Any other code leaves the selection as it was, but the keyboard is
     * hidden either way.
     */
    final void setViolationType(int type) {
        String typeStr = null;
        switch(type){
            case 1000:
                typeStr = getString(R.string.violation_report_type_violation_1000);
                break;
            case 2000:
                typeStr = getString(R.string.violation_report_type_violation_2000);
                break;
            case 3000:
                typeStr = getString(R.string.violation_report_type_violation_3000);
                break;
            case 4000:
                typeStr = getString(R.string.violation_report_type_violation_4000);
                break;
            case 5000:
                typeStr = getString(R.string.violation_report_type_violation_5000);
                break;
            case 6000:
                typeStr = getString(R.string.violation_report_type_violation_6000);
                break;
        }
        if(typeStr != null){
            mTypeSelectView.setItem("violation_" + String.valueOf(type), typeStr);
            // A chosen type marks the form as changed, so leaving it asks for confirmation.
            needCloseConfirmDialog(true);
        }
        hideKeyboard(mDescriptionEditText);
    }

    @Override
    public void clickedNavigationBarLeftButton(){
        finish();
    }

    @Override
    public void clickedNavigationBarRightButton(){
        // A violation type is required before sending; the description may be empty.
        if (mTypeSelectView.getItem() != null) {
            requestPostViolationReport(false);
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.violation_report_type_not_chosen_warning), 100);
            toast.show();
        }
    }

    /**
     * Override TextWatcher methods
     */

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }

    /**
     * Any edit, even one that clears the text, marks the form as changed.
     */
    @Override
    public void afterTextChanged(Editable s) { needCloseConfirmDialog(true); }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.violation_report_form_type_select:
                // Dialog entries are listed in code order, so index i maps to (i + 1) * 1000: the
                // third entry, i = 2, gives 3000.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setItems(
                        new String[] {
                                getString(R.string.violation_report_type_violation_1000),
                                getString(R.string.violation_report_type_violation_2000),
                                getString(R.string.violation_report_type_violation_3000),
                                getString(R.string.violation_report_type_violation_4000),
                                getString(R.string.violation_report_type_violation_5000),
                                getString(R.string.violation_report_type_violation_6000)
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                               setViolationType((i + 1)*1000);
                            }
                        }
                ).show();
                break;
                default:
                    break;
        }

    }

    private void requestPostViolationReport(boolean special){
        ApiClient client = ApiClient.getInstance(getApplicationContext());
        HashMap params = client.buildParams("POST");
        params.put("content_id", String.valueOf(mContentId));
        // The select view's item is the violation_ key set in setViolationType.
        params.put("violation_type", (String)mTypeSelectView.getItem());
        params.put("description", mDescriptionEditText.getText().toString());

        String api = ApiUrls.reportViolationNoteUrl;

        // The keyboard is hidden and the form's progress shown before the request starts; each
        // path in the callback turns the progress off again.
        hideKeyboard(mDescriptionEditText);
        setFormProgress(true);

        AQuery aq = new AQuery(this);

        // AQuery calls back the method named requestPostViolationReportCallback on this activity,
        // so renaming it or changing its public (url, json, status) signature breaks delivery of
        // the reply.
        aq.ajax(api, params, JSONObject.class, this, "requestPostViolationReportCallback");

    }

    public void requestPostViolationReportCallback(String url, JSONObject json, AjaxStatus status) {

        // The form closes only on HTTP 200 with a body whose error_code is not 1. An error_code of
        // 1 shows the server message, and other status codes or a null body show an error; in both
        // cases the progress ends and the form stays for another try.
        if (status.getCode() == 200 && json != null) {
            if (json.optInt("error_code") == 1 && json.optString("message") != null) {
                Toast.makeText(getApplicationContext(), json.optString("message"), Toast.LENGTH_LONG).show();
                setFormProgress(false);

            } else {
                setFormProgress(false);
                // The changed flag is cleared before finish so closing after a successful send is
                // not treated as discarding edits.
                needCloseConfirmDialog(false);
                finish();
            }
        } else {
            setFormProgress(false);
            // The HTTP status code is handed to the error toast so the message can reflect the
            // failure.
            AppUtils.showErrorToast(status.getCode(), null, getApplicationContext());
        }
    }
}
