/*
 * Uploads one notebook page in the background. It reads the URL and file paths that
 * PageUploadLauncher put into the intent, posts the full image and its thumbnail in a single
 * multipart request, and reports the outcome with a broadcast or an error notification. The
 * notifications come from BaseUploadIntentService. In every case both paths are removed from
 * CacheDirectoryHelper.uploading at the end.
 */
package com.bririlia.daniubiji.camera;

import android.content.Intent;

import com.bririlia.daniubiji.util.BaseUploadIntentService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PageUploadService extends BaseUploadIntentService {

	/**
	 * Both parts go under the same field name "file" and differ only by file name, for example
	 * "<millis>.jpg" and "<millis>.jpg.thumb.jpg". Browser-compatible mode with UTF-8 keeps those
	 * file names as plain form-data headers.
	 */
	private HttpResponse uploadPage(String postUrl, File content_file,
			String contentFilePath, File thumb_file, String thumbFilePath,
			String file_name) throws IOException {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.setCharset(Charset.forName("UTF-8"));

		builder.addBinaryBody("file", content_file,
				ContentType.create("image/jpeg"), file_name);
		builder.addBinaryBody("file", thumb_file,
				ContentType.create("image/jpeg"), file_name + ".thumb.jpg");

		HttpPost httppost = new HttpPost(postUrl);
		httppost.setEntity(builder.build());

		return httpclient.execute(httppost);

	}

	/**
	 * content_id is read as a String because PageUploadLauncher puts it with String.valueOf.
	 * The uploading notification shows meanwhile. The server answers {"error_code":0,"page":...};
	 * then UPLOADED_PAGE tells an open viewer, else the error notification shows.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String contentId = intent.getStringExtra("content_id");
		String postUrl = intent.getStringExtra("post_url");
		String fileName = intent.getStringExtra("file_name");
		String contentFilePath = intent.getStringExtra("file_path");
		String thumbFilePath = intent.getStringExtra("file_path_thumb");

		File content_file = new File(contentFilePath);
		File thumb_file = new File(thumbFilePath);

		showUploadingNotification();
		try {
			HttpResponse response = uploadPage(postUrl, content_file, contentFilePath, thumb_file,
					thumbFilePath, fileName);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			// A non-200 status or a nonzero error_code becomes an IOException carrying the body. A
			// body that isn't JSON throws a JSONException instead, so all three cases end in the
			// error notification.
			if (response.getStatusLine().getStatusCode() != 200
					|| new JSONObject(body).optInt("error_code") != 0) {
				throw new IOException(body);
			}
			// The uploading notification is cancelled here, only on success.
			cancelUploadingNotification();

			Intent uploaded = new Intent("com.bririlia.daniubiji.UPLOADED_PAGE");
			// parseInt throws when content_id is missing or not numeric; this happens after the
			// server has accepted the page, and it still ends in the error notification.
			uploaded.putExtra("content_id", Integer.parseInt(contentId));
			uploaded.putExtra("content_file_name", fileName);
			getApplicationContext().sendBroadcast(uploaded);
		} catch (Exception e) {
			e.printStackTrace();
			showErrorNotification();
		} finally {
			// The paths are released in finally so that a failed upload still lets them leave the
			// uploading set.
			CacheDirectoryHelper.uploading.remove(contentFilePath);
			CacheDirectoryHelper.uploading.remove(thumbFilePath);
		}
	}
}
