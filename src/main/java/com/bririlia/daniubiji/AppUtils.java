/*
 * Static helpers used across the app's screens: decoding images at a reduced size, looking up
 * resource ids by name, formatting relative times, starting the app's screens and outside apps
 * through intents, and showing error toasts, confirm dialogs and bottom hints. The class keeps no
 * state of its own; user and server values are read from the ApiClient singleton on each call.
 * showErrorToast and restartToMain work as a pair: a 401 status logs the client out, then
 * MainActivity is relaunched after the client reloads its config. Sharing starts with
 * getShareTargets, which lists apps that accept plain text, and ends in shareNotebook and
 * shareMessage, which send text to the chosen app.
 */
package com.bririlia.daniubiji;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.api.DrawableItem;
import com.bririlia.daniubiji.camera.CacheDirectoryHelper;
import com.bririlia.daniubiji.camera.CameraActivity;
import com.bririlia.daniubiji.maintab.ProfileActivity;
import com.bririlia.daniubiji.maintab.ProfileFormActivity;
import com.bririlia.daniubiji.maintab.PublicContentListActivity;
import com.bririlia.daniubiji.maintab.SupportMailFormActivity;
import com.bririlia.daniubiji.sign.SignInActivity;
import com.bririlia.daniubiji.sign.SignUpActivity;
import com.bririlia.daniubiji.ui.WalkThroughActivity;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AppUtils {
	
	
	
	/**
	 * Downsampling factor for BitmapFactory; options must already hold the image bounds from a
	 * bounds-only decode. Only the longer side decides: a 3000x4000 image with a 1000x1000 limit
	 * gives 4000/1000 = 4, so each side is decoded at about a quarter. An image within both limits
	 * keeps 1. reqWidth and reqHeight must be positive, because the chosen one is used as a
	 * divisor whenever a side is over its limit.
	 */
	public static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	
	    if (height > reqHeight || width > reqWidth) {
			// A square image takes this branch and is divided by reqHeight.
			if(width <= height){
				inSampleSize = (int)Math.ceil(height / reqHeight);
			}else{
				inSampleSize = (int)Math.ceil(width / reqWidth);
			}
	    }
	    return inSampleSize;
	}


	/**
	 * Id of the drawable, or else of the string, with this name; 0 when there is none.
	 */
	public static int getResourceId(String name, Context context) {
		int id = getDrawableId(name, context);
		return id != 0 ? id : context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	/**
	 * Returns 0 when no drawable in the app's own package has this name.
	 */
	public static int getDrawableId(String name, Context context) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	/**
	 * Decodes in two passes. The first reads only the bounds, and the second decodes with the
	 * sample size from calculateInSampleSize. The result is then passed to
	 * CacheDirectoryHelper.scaleCenterCrop with the same maxWidth and maxHeight. If opening or
	 * closing a stream throws IOException, the method returns null.
	 */
	public static Bitmap loadScaledBitmap(Context context, Uri imageUri, int maxWidth, int maxHeight) {
		Bitmap dstBitmap = null;
		ContentResolver cr = context.getContentResolver();
		// Decode image size
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
		try {
	        InputStream stream = cr.openInputStream(imageUri);
	        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixel
	        // memory is allocated.
	        BitmapFactory.decodeStream(stream, null, options);
	        stream.close();
	
	        // Calculate inSampleSize
	        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
	        options.inJustDecodeBounds = false;
			// The first stream is already closed, so a new one is opened for the full decode.
			stream = cr.openInputStream(imageUri);
	        Bitmap srcBitmap = BitmapFactory.decodeStream(stream, null, options);
	        stream.close();

			dstBitmap = CacheDirectoryHelper.scaleCenterCrop(srcBitmap, maxWidth, maxHeight);
		} catch (IOException e) {
			// do nothing
		}
        return dstBitmap;
	}

	/**
	 * Parses dateString with sdfFrom and states its distance from now at minute granularity; in
	 * English, a time five minutes ago gives "5 minutes ago". Any exception, such as a parse
	 * failure or a null string, yields an empty string.
	 */
	public static CharSequence getRelativeTime(String dateString, SimpleDateFormat sdfFrom) {
		Date date;
		CharSequence relativeTime = "";

		try {
			date = new Date();
			date = sdfFrom.parse(dateString);
			relativeTime = DateUtils.getRelativeTimeSpanString(
					sdfFrom.parse(dateString).getTime(), 
					new Date().getTime(), 
					DateUtils.MINUTE_IN_MILLIS);
		} catch(Exception e) {
			e.printStackTrace();
			relativeTime = "";
		}
		return relativeTime;
	}

	
	/**
	 * Version name of the package with this fixed id, or an empty string when that package is not
	 * found.
	 */
	public static String getAppVersionName(Context context) {
	    String version = "";
	    try {
	        PackageInfo pi = context.getPackageManager().getPackageInfo("com.bririlia.daniubiji", PackageManager.GET_META_DATA);
	        version = pi.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    return version;
	}
	
	/**
	 * The text cut to at most maxLength characters, e.g. the start of a message for a list row.
	 */
	public static String findText(String text, int maxLength) {
		// For example, "abcdef" with 3 gives "abc". Null comes back as null, and a text no longer
		// than maxLength is returned unchanged.
		return text == null || text.length() <= maxLength ? text : text.substring(0, maxLength);
	}
	
	public static void reserved(Activity activity, int notebookId) {
	}
	
	public static void reservedActivity(Activity activity) {
	}
	
	public static void reservedContext(Context context) {
	}
	
	public static void reservedWithId(Activity activity, int resId) {
	}

	public static void reservedAction(Activity activity, int userId) {
	}
	
	/**
	 * Passes the URL to whichever app handles ACTION_VIEW for it.
	 */
	public static void openUrl(Activity activity, String urlString) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
	}
	
	/**
	 * Returns 0 when no view id has this name.
	 */
	public static int getIdentifierId(String name, Context context) {
		return	context.getResources().getIdentifier(name, "id", context.getPackageName());
	}
	
	/**
	 * The name must match a string resource. An unknown name gives id 0, and getString then throws
	 * Resources.NotFoundException.
	 */
	public static String getStringByName(String name, Context context) {
		return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));		
	}
	
	/**
	 * Same lookup as getStringByName but through the activity's resources, so an unknown key fails
	 * in the same way.
	 */
	public static String getStringResource(String key, Activity activity) {
		int stringId = activity.getResources().getIdentifier(key, "string", activity.getPackageName());
		return activity.getResources().getString(stringId);
	}


	/**
	 * Joins the items with separator between them: ["a", "b", "c"] with ", " gives "a, b, c". Each
	 * item is cast to String, so an element of any other type throws ClassCastException.
	 */
	public static String joinStrings(ArrayList list, String separator) {
		StringBuffer joined = new StringBuffer();
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			String string = (String) iterator.next();
			// A separator is added only once some text has been written, so leading empty strings
			// get none: ["", "b"] with "," gives "b".
			if (joined.length() > 0) {
				joined.append(separator);
			}
			joined.append(string);
		}
		return joined.toString();
	}

	/**
	 * follow_context_type is always put, even when it is null; follow_context_id is put only when
	 * one is given.
	 */
	public static void openUserProfile(int userId, Activity activity, String followContextType, Integer followContextId) {
		Intent intent = new Intent(activity, ProfileActivity.class);
		intent.putExtra("user_id", userId);
		intent.putExtra("follow_context_type", followContextType);
		if (followContextId != null) {
			intent.putExtra("follow_context_id", followContextId);
		}
		activity.startActivity(intent);
	}
	
	/**
	 * Shows feedback for an API status. 401, 403, 404, 503 and AjaxStatus.NETWORK_ERROR use fixed
	 * string resources. 410 shows no toast and opens ErrorActivity instead. Any other status shows
	 * message, or the default error string when message is null or empty; message is read only in
	 * that case.
	 */
	public static void showErrorToast(int statusCode, String message, Context context) {
		switch (statusCode) {
		case 401:
			// logout and redirect to top page
			Toast.makeText(context, R.string.message_error_401, Toast.LENGTH_LONG).show();
			// The client logs out first, so restartToMain reloads its config after the logout.
			ApiClient.getInstance(context).logout(context);
			AppUtils.restartToMain(context);
			break;
		case 403:
			Toast.makeText(context, R.string.message_error_403, Toast.LENGTH_LONG).show();
			break;
		case 404:
			Toast.makeText(context, R.string.message_error_404, Toast.LENGTH_LONG).show();
			break;
		case 410:
			// redirect to error page
			Intent errorIntent = new Intent(context, ErrorActivity.class);
			// NEW_TASK lets this start from a context that is not an activity, such as the
			// application context.
			errorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(errorIntent);
			break;
		case 503:
			Toast.makeText(context, R.string.message_error_503, Toast.LENGTH_LONG).show();
			break;
		case AjaxStatus.NETWORK_ERROR:
			Toast.makeText(context, R.string.message_error_101, Toast.LENGTH_LONG).show();
			break;
		default:
			if (message == null || message.length() == 0) {
				message = context.getString(R.string.message_error_default);
			}
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			break;
		}
	}
	

	/**
	 * Hides the soft keyboard only when some view has focus, using that view's window token. Any
	 * exception is swallowed.
	 */
	public static void hideKeyboard(Activity activity) {
		try {
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (activity.getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			// do nothing
		}
	}
	
	/**
	 * sort_key selects the list's order; openShareContentList passes "shared_desc".
	 */
	public static void openPublicContentList(Activity activity, int userId, String sortKey) {
		Intent intent = new Intent(activity, PublicContentListActivity.class);
		intent.putExtra("user_id", userId);
		intent.putExtra("sort_key", sortKey);
		activity.startActivity(intent);
	}
	
	/**
	 * Opens the full list of the notebooks shared with the user.
	 */
	public static void openShareContentList(Activity activity, int userId) {
		openPublicContentList(activity, userId, "shared_desc");
	}
	
	/**
	 * Does nothing unless ApiClient.userId is non-null and non-empty. userId is held as a string
	 * and must parse as an integer, otherwise Integer.valueOf throws NumberFormatException.
	 */
	public static void openMyProfile(Activity activity) { 
		final ApiClient apiClient = ApiClient.getInstance(activity.getApplicationContext());
		if (apiClient.userId != null && apiClient.userId.length() > 0) {
			Intent intent = new Intent(activity, ProfileFormActivity.class);
			intent.putExtra("user_id", Integer.valueOf(apiClient.userId));
			activity.startActivity(intent);
		}
	}
	
	public static void openSupportMail(Activity activity) {
		Intent intent = new Intent(activity, SupportMailFormActivity.class);
		activity.startActivity(intent);
	}
	
	public static void openSignIn(Activity activity) {
		activity.startActivity(new Intent(activity, SignInActivity.class));
	}
	
	public static void openSignUp(Activity activity) {
		activity.startActivity(new Intent(activity, SignUpActivity.class));
	}
	
	public static void openStorePage(Activity activity) {
		String packageName = activity.getPackageName();
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	}
	

	public static void openAboutPage(Activity activity) {
    	String aboutUrl = ApiUrls.scheme + "://" + ApiUrls.host + ":" + ApiUrls.port + "/notebook/ymzc.html";
    	openUrl(activity, aboutUrl);
	}


	/**
	 * Built the same way as in openAboutPage, with a different page path.
	 */
	public static void openTermsPage(Activity activity) {
    	final String termsUrl = ApiUrls.scheme + "://" + ApiUrls.host + ":" + ApiUrls.port + "/notebook/sytl.html";
    	openUrl(activity, termsUrl);
    	
	}


	/**
	 * Appends the reset path to ApiClient.serviceUrl and opens the result with an ACTION_VIEW
	 * handler.
	 */
	public static void openPasswordReset(Activity activity) { 
		final ApiClient apiClient = ApiClient.getInstance(activity.getApplicationContext());
		String passwordResetUrl = apiClient.serviceUrl + "/users/password/new";
    	activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(passwordResetUrl)));
    	
	}

	/**
	 * Passes type "content" and the content id to CameraActivity as extras.
	 */
	public static void openCamera(Activity activity, int contentId) {
		Intent cameraIntent = new Intent(activity, CameraActivity.class);
		cameraIntent.putExtra("type", "content");
		cameraIntent.putExtra("content_id", contentId);
		activity.startActivity(cameraIntent);

	}

	/**
	 * Version code of the package with this fixed id, or -1 when that package is not found.
	 */
	public static int getVersionCode(Context context) {
		PackageInfo pInfo;
		int currentVersionNumber = -1;
		try {
			pInfo = context.getPackageManager().getPackageInfo("com.bririlia.daniubiji", PackageManager.GET_META_DATA);
			currentVersionNumber = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// do nothing
		}
		return currentVersionNumber;
	}

	/**
	 * Shows a modal alert. Its title is a string resource id and its message is plain text.
	 * setCancelable(false) stops the back key and outside touches from closing it, so the user
	 * must press a button. Either Runnable may be null, and that button then only closes the
	 * dialog.
	 */
	public static final void showConfirmDialog(Context context, 
			int title, String message, 
			int positiveButtonNameResId, int negativeButtonNameResId,
			Runnable onPositiveButtonClicked, Runnable onNegativeButtonClicked) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(positiveButtonNameResId, new PositiveClickListener(onPositiveButtonClicked));
		builder.setNegativeButton(negativeButtonNameResId, new NegativeClickListener(onNegativeButtonClicked));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.show();
	}
	 
	/**
	 * Removes a global layout listener with whichever method the running platform offers:
	 * removeGlobalOnLayoutListener before Jelly Bean, removeOnGlobalLayoutListener from then on. A
	 * null observer is ignored.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void removeLayoutListener(ViewTreeObserver viewTreeObserver, ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
    	if (viewTreeObserver != null) {
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	    		viewTreeObserver.removeGlobalOnLayoutListener(onGlobalLayoutListener);
	    	} else {
	    		viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener);
	    	}
    	}
	}

	public static void setButtonSelected(Button button, boolean selected) {
		button.setSelected(selected);
	}

	/**
	 * Adds a bottom hint that shows message to parentLayout. Nothing is shown if any argument is
	 * null. The view is inflated without being attached, then added with bottom-gravity params,
	 * made clickable through a BottomHintClickListener for hintType, and slid in with
	 * slide_in_from_bottom.
	 */
	public static void showBottomHint(String hintType, String message, Activity activity, FrameLayout parentLayout) {
        if(hintType==null){ return;}
        if(message==null){ return;}
        if(activity==null){ return;}
        if(parentLayout==null){ return;}
		ApiClient apiClient = ApiClient.getInstance(activity.getApplicationContext());
		// not shown again once its walkthrough has opened (WalkThroughActivity sets hint_showed)
		if ("true".equals(AppKeyValue.getUser(activity, apiClient.userId, "hint_showed", hintType))) { return;}

		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is false: parentLayout only supplies layout params for inflation, and the
		// view is added below with its own params.
		View hintItemTypeBottom = inflater.inflate(R.layout.help_item_type_bottom, parentLayout, false);
		TextView layoutHelpItemTypeBottomMessage = (TextView)hintItemTypeBottom.findViewById(R.id.help_item_type_bottom_message);
		layoutHelpItemTypeBottomMessage.setText(message);
        
		hintItemTypeBottom.setClickable(true);

        hintItemTypeBottom.setOnClickListener(new BottomHintClickListener(activity, hintType));
        
		try {
			// Gravity.BOTTOM pins the hint to the parent's bottom edge.
			FrameLayout.LayoutParams helpItemTypeBottomLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM);
			parentLayout.addView(hintItemTypeBottom, helpItemTypeBottomLayoutParams);

			Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_from_bottom);
			// With no start offset, the slide-in begins as soon as the view is added.
			animation.setStartOffset(0);
			hintItemTypeBottom.startAnimation(animation);
			
		} catch (Exception e) {
			// Failures while adding or animating the view are only printed, and the method returns
			// normally.
			e.printStackTrace();
		}
	}

	/**
	 * Reloads ApiClient's config through the application context, then relaunches MainActivity as
	 * ACTION_MAIN. CLEAR_TOP finishes every activity above an existing MainActivity in its task,
	 * and NEW_TASK allows the start from a context that is not an activity.
	 */
	public static void restartToMain(Context context) {
		Context applicationContext = context.getApplicationContext();
		ApiClient apiClient = ApiClient.getInstance(applicationContext);
		apiClient.loadConfig(applicationContext);
		
    	Intent intent = new Intent(context, MainActivity.class);
    	intent.setAction(Intent.ACTION_MAIN);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
	}

	/**
	 * Lists activities that accept a plain-text ACTION_SEND, sorted by display label, leaving out
	 * the Bluetooth package. Each one becomes a DrawableItem made of the package name, the
	 * application class name and the label. An app with several matching activities appears once
	 * for each of them.
	 */
	public static ArrayList getShareTargets(Context context) {
		PackageManager packageManager = context.getPackageManager();
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
		
		// DisplayNameComparator compares the labels loaded through packageManager.
		Collections.sort(activities, new ResolveInfo.DisplayNameComparator(packageManager));
		
		ArrayList shareTargets = new ArrayList();
		for (ResolveInfo resInfo : activities) {
		    ApplicationInfo appInfo = resInfo.activityInfo.applicationInfo;
			if (appInfo.packageName.equals("com.android.bluetooth")) {
		    	continue;
		    }
		    shareTargets.add(new DrawableItem(appInfo.packageName, appInfo.name, appInfo.loadLabel(packageManager).toString()));
		}
		return shareTargets;
	}
	
	public static void openWalkThrough(Activity activity, String hintType) {
		Intent intent = new Intent(activity, WalkThroughActivity.class);
		intent.putExtra("hint_type", hintType);
		activity.startActivity(intent);
	}

	/**
	 * Builds the subject and body from string resources: the subject gets the notebook name, and
	 * the body gets the name plus the push URL from ApiClient.getPushUrl.
	 */
	public static void shareNotebook(Activity activity, final int notebookId, String notebookName, DrawableItem target) {
		ApiClient apiClient = ApiClient.getInstance(activity.getApplicationContext());
		String pushUrl = apiClient.getPushUrl(notebookId);
		String subject = activity.getString(R.string.notebook_public_share_message_subject, notebookName);
		String body = activity.getString(R.string.notebook_public_share_message_body, notebookName, pushUrl);
		shareMessage(activity, subject, body, pushUrl, target);
	}

	/**
	 * Sends the text to the target app (its package name is the item's title); the text holds the
	 * link (message).
	 */
	private static void shareMessage(Activity activity, final String subject, final String text, final String message, final DrawableItem target) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// setPackage limits delivery to the target app. If that app has no matching activity,
		// startActivity throws ActivityNotFoundException.
		intent.setPackage(target.title);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(intent);
	}
	
	/**
	 * Every caller gets the same file, because the file name and the application context are both
	 * fixed.
	 */
	public static SharedPreferences getDefaultPreferences(Context context) {
    	return context.getApplicationContext().getSharedPreferences("default_preference", Context.MODE_PRIVATE);
	}
	
	/**
	 * Physical size from pixel counts and x/y dpi. For example, 1080x1920 pixels at 480 dpi each
	 * way is 2.25 by 4.0 inches, and sqrt(2.25² + 4.0²) ≈ 4.59 inches.
	 */
	public static double getScreenDiagonalInches(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int width=dm.widthPixels;
		int height=dm.heightPixels;
		float wi=width/dm.xdpi;
		float hi=height/dm.ydpi;
		double screenInches = Math.sqrt(hi*hi+wi*wi);
		return screenInches;
	}

	/**
	 * Screens over 6 inches diagonal count as tablets, so the 4.59-inch example above does not.
	 */
	public static boolean isTablet(Context context) {
		return getScreenDiagonalInches(context) > 6;
	}
}
