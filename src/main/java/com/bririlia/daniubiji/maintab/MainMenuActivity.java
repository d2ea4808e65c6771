/*
 * Builds a settings-style menu of account and support actions and routes taps on its rows.
 * onCreate reads stored sign-in flags to decide which rows exist, and onClick dispatches on the
 * Integer tag of the tapped view. Sign-out goes through a confirmation dialog, then
 * requestSignOut, whose network reply arrives in requestSignOutCallback. Progress is switched on
 * before the request and off again on every path that keeps the screen open.
 */
package com.bririlia.daniubiji.maintab;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MainMenuActivity extends BaseMenuActivity {
    private static final String TAG = "MainMenuActivity";
    /**
     * Row identifiers that onClick compares against the tapped view's Integer tag, so each must
     * stay distinct and match the id given to its MenuItem.
     */
    final static private int MENU_ITEM_SIGN_IN         = 1;
    final static private int MENU_ITEM_SIGN_UP         = 2;
    final static private int MENU_ITEM_EDIT_PROFILE    = 3;
    final static private int MENU_ITEM_EDIT_EMAIL      = 4;
    final static private int MENU_ITEM_SUPPORT_MAIL    = 5;
    final static private int MENU_ITEM_CLEAR           = 6;
    final static private int MENU_ITEM_HELP            = 7;
    final static private int MENU_ITEM_THANKS          = 8;
    final static private int MENU_ITEM_SIGN_OUT        = 9;

    @Override
    public void clickedNavigationBarRightButton() {
    }

    @Override
    public void clickedNavigationBarLeftButton() {
        finish();
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Views without a tag are ignored; a tag that is not an Integer would fail the cast below.
        if (tag == null) return;
        switch ((Integer)tag) {
        case MENU_ITEM_SIGN_IN:
            AppUtils.openSignIn(this);
            break;
        case MENU_ITEM_SIGN_UP:
            AppUtils.openSignUp(this);
            break;
        case MENU_ITEM_EDIT_PROFILE:
            AppUtils.openMyProfile(this);
            break;
        case MENU_ITEM_EDIT_EMAIL:
            startActivity(new Intent(this, MailAddressFormActivity.class));
            break;
        case MENU_ITEM_SUPPORT_MAIL:
            AppUtils.openSupportMail(this);
            break;
        case MENU_ITEM_CLEAR:
            Intent intent = new Intent(this, ClearMenuActivity.class);
            startActivity(intent);
            // Called right after startActivity so the new screen slides in from the right.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            break;
        case MENU_ITEM_HELP:
            
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            break;
        case MENU_ITEM_THANKS:
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            break;
        case MENU_ITEM_SIGN_OUT:
            // The sign-out request only runs when the user confirms; the null cancel action leaves
            // the menu as it is.
            AppUtils.showConfirmDialog(this, R.string.confirm, getString(R.string.main_menu_confirm_sign_out), R.string.ok, R.string.cancel,
                    new Runnable() {
                        @Override
                        public void run() {
                            requestSignOut();
                        }
                },
                null);
        }
    }

    final void requestSignOut() {
        ApiClient client = ApiClient.getInstance(getApplicationContext());
        // The request is a DELETE built by ApiClient; the device key is added only when a
        // non-empty push key is stored.
        HashMap<String, Object> params = client.buildParams("DELETE");
        String devicekey = AppKeyValue.getCommon(getApplicationContext(), "push_key");
        if (devicekey != null && devicekey.length() > 0) {
            params.put("device_key", devicekey);
        }
        String url = ApiUrls.signOutUrl;
        // Shown before the call because the reply comes back asynchronously.
        setFormProgress(true);
        AQuery aq = new AQuery(getApplicationContext());
        // AQuery invokes the callback by name through reflection on this object, so
        // requestSignOutCallback must keep this exact name, public access and its (String,
        // JSONObject, AjaxStatus) parameters.
        aq.ajax(url, params, JSONObject.class, this, "requestSignOutCallback");
    }

    public void requestSignOutCallback(final String url, final JSONObject json, final AjaxStatus status) {
        // HTTP 200 alone is not success: a body with error_code 1 is a rejection whose message is
        // shown as a toast, while any other 200 body counts as signed out.
        if(status.getCode() == 200){
            if (json.optInt("error_code") == 1 && json.optString("message") != null) {
                CharSequence message = json.optString("message");
                Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                toast.show();
                setFormProgress(false);
            } else {
                // On success the stored push key is cleared and the client reauthenticates before
                // the screen closes; progress is not switched off because the activity finishes.
                AppKeyValue.removeCommon(getApplicationContext(), "push_key");
                ApiClient.getInstance(getApplicationContext()).reauthenticate(getApplicationContext());
                finish();
            }
        } else {
            // Any other status hides the progress and lets AppUtils show an error toast for that
            // code.
            setFormProgress(false);
            AppUtils.showErrorToast(status.getCode(), null, getApplicationContext());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate:");

        FlatNavigationBar navi = getHeaderView();
        navi.setTitle(AppUtils.getResourceId("main_menu_title", this));
        navi.setLeftButtonTitle("title:close");
        navi.updateLeftButton();
        navi.setOnChangedNavigationBarListener(this);

        String uiid = AppKeyValue.getCommon(getApplicationContext(), "is_uiid_sign_in");
        // Only the exact stored string "true" counts as a UUID sign-in; null or any other value
        // gives false.
        boolean isUuidSignIn = (uiid != null && uiid.equals("true") ? true : false);

        String userlogin = AppKeyValue.getCommon(getApplicationContext(), "user_login");
        boolean isLogin = (userlogin != null && userlogin.length() > 0 ? true : false);

        ArrayList<MenuItem> list = new ArrayList<MenuItem>();
        list.add(new MenuItem(MENU_ITEM_SIGN_IN,
                getString(R.string.main_menu_sign_in),
                null,
                true));
        // Sign-up is offered only when no user_login is stored, while sign-in is always listed.
        if (!isLogin) {
            list.add(new MenuItem(MENU_ITEM_SIGN_UP,
                    getString(R.string.main_menu_sign_up),
                    null,
                    true));
            getString(R.string.main_menu_sign_up_description);
        }
        setMenuGroup(list, "");

        list = new ArrayList<MenuItem>();
        list.add(new MenuItem(MENU_ITEM_EDIT_PROFILE,
                              getString(R.string.main_menu_edit_profile),
                              null,
                              true));
        list.add(new MenuItem(MENU_ITEM_EDIT_EMAIL,
                              getString(R.string.main_menu_edit_email),
                              null,
                              true));
        setMenuGroup(list, null);

        list = new ArrayList<MenuItem>();
        list.add(new MenuItem(MENU_ITEM_SUPPORT_MAIL,
                              getString(R.string.main_menu_support_mail),
                              null,
                              true));
        list.add(new MenuItem(MENU_ITEM_CLEAR,
                getString(R.string.main_menu_clear),
                null,
                true));
        setMenuGroup(list, null);

        // The sign-out group depends only on the UUID sign-in flag, not on isLogin.
        if (isUuidSignIn) {
            list = new ArrayList<MenuItem>();
            list.add(new MenuItem(MENU_ITEM_SIGN_OUT,
                    getString(R.string.main_menu_sign_out),
                    null,
                    true));
            setMenuGroup(list, null);
        }
        
    }
}
