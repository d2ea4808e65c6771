/*
 * Supplies the photo grid with every image in the device's external media store, newest first, and
 * keeps the batch selection. The constructor runs the media query and stores the ids, so it is
 * meant to be built off the UI thread. getView sets each cell's selected look from selectedIds and
 * hands the thumbnail to ThumbnailLoader with the current angle. toggleSelection flips one cell,
 * reads its state from the check view's tag that getView last wrote, and keeps selectedIds in step
 * with it.
 */
package com.bririlia.daniubiji.album;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.bririlia.daniubiji.R;

import java.io.InputStream;
import java.util.ArrayList;

class AlbumAdapter extends BaseAdapter
{
  final PhotoAlbumActivity activity;
  private Context context;
  private ContentResolver resolver;
  /**
   * Boxed Long media ids in the order they were selected; a cell is shown selected exactly when
   * its id is here.
   */
  private ArrayList selectedIds = new ArrayList();
  /**
   * Boxed Long media ids of all images, ordered by date added with the newest first; a grid
   * position indexes this list.
   */
  private ArrayList ids = new ArrayList();
  private LayoutInflater inflater;
  /**
   * Rotation in degrees applied to thumbnails; the activity sets multiples of 90.
   */
  private int angle = 0;

  public AlbumAdapter(PhotoAlbumActivity activity, Context context)
  {
    this.activity = activity;
    this.context = context;
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.resolver = context.getContentResolver();

    // Retrieve all fileIds
    Cursor listCursor = this.resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
    while (listCursor.moveToNext()) {
      ids.add(listCursor.getLong(listCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)));
    }
    listCursor.close();
  }

  /**
   * Reads only the image bounds, so no pixels are decoded. A width under 300 fails, and so does a
   * landscape image at least 300 high: 800x600 fails, 250x1000 fails, while 600x800 and 300x200
   * pass. If the stream cannot be opened or read, the exception is printed and the image counts as
   * acceptable.
   */
  private boolean isImageSizeOk(long fileId)
  {
    final int MIN_PAGE_IMAGE_WIDTH = 300;
    final int MAX_PAGE_IMAGE_HEIGHT = 300;
    final Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(fileId));
    final ContentResolver resolver = this.context.getContentResolver();
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    try {
      InputStream stream = resolver.openInputStream(imageUri);
      BitmapFactory.decodeStream(stream, null, options);
      stream.close();

      final int width = options.outWidth;
      final int height = options.outHeight;
      if (width < MIN_PAGE_IMAGE_WIDTH) {
        return false;
      }
      if (height >= MAX_PAGE_IMAGE_HEIGHT && width > height) {
        return false;
      } else {
        return true;
      }
    } catch (Exception err) {
      err.printStackTrace();
    }
    return true;
  }

  public int getAngle() {
    return this.angle;
  }

  public void setAngle(int angle) {
    this.angle = angle;
  }

  /**
   * Does nothing if the cell has no check view. A selected cell is always unselected, whatever the
   * limit. An unselected cell is selected only while fewer than limitCount ids are chosen: with
   * limitCount 3 and three already chosen, a fourth tap just shows the limit message.
   */
  public void toggleSelection(View view, int position, int limitCount, boolean isImageSizeLimiterEnabled) {
    final View indicator = view.findViewById(R.id.photo_album_item_check);
    if (indicator != null) {
      // Kept as a boxed Long so that selectedIds.remove picks remove(Object) rather than
      // remove(int index).
      final Long fileId = (Long) this.ids.get(position);
      String tag = (String) indicator.getTag();
      // A missing tag is read as unselected.
      if (tag == null) {
        tag = String.valueOf(false);
      }
      if (tag.equals(String.valueOf(true))) {
        // selected, reset to none selected
        this.selectedIds.remove(fileId);
        indicator.setSelected(false);
        indicator.setTag(String.valueOf(false));
        view.setBackgroundResource(R.drawable.photo_album_item_border_unselected);
      } else if (tag.equals(String.valueOf(false))) {
        if (this.selectedIds.size() < limitCount) {
          // not selected, put it to the list and make it selected
          if (isImageSizeLimiterEnabled && !this.isImageSizeOk(fileId.longValue())) {
            // only a warning, the picture is still selected
            Toast.makeText(this.context,
                           this.context.getString(R.string.photo_album_message_page_image_size_limiter,
                                                  limitCount),
                           100).show();
          }
          // The contains check keeps an id from being listed twice if the tag and the list ever
          // disagree.
          if (!this.selectedIds.contains(fileId)) {
            this.selectedIds.add(fileId);
          }
          indicator.setSelected(true);
          indicator.setTag(String.valueOf(true));
          view.setBackgroundResource(R.drawable.photo_album_item_border_selected);
        } else {
          // limit reached generate a warning
          Toast.makeText(this.context,
                         this.context.getString(R.string.photo_album_message_limit_count, limitCount),
                         100).show(); 
        }
      }
    }
  }

  /**
   * Returns the live list, not a copy; callers read it in selection order, and clearSelection
   * empties this same object.
   */
  public ArrayList getSelectedIds() {
    return this.selectedIds;
  }

  public void clearSelection() {
    this.selectedIds.clear();
  }

  @Override
  public int getCount() {
    return this.ids.size();
  }

  @Override
  public Object getItem(int position) {
    return this.ids.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The media id doubles as the item id; the activity passes it on as file_id.
    return ((Long) this.ids.get(position)).longValue();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Called when display data
    if (convertView == null) {
      convertView = this.inflater.inflate(R.layout.photo_album_item, parent, false);
      convertView.setTag(new AlbumItemHolder(convertView));
    }
    AlbumItemHolder holder = (AlbumItemHolder) convertView.getTag();
    // The selection look and the check tag are rewritten on every bind, because cells are recycled
    // and toggleSelection trusts the tag.
    if (this.selectedIds.contains(this.ids.get(position))) {
      holder.checkView.setSelected(true);
      holder.checkView.setTag(String.valueOf(true));
      holder.itemView.setBackgroundResource(R.drawable.photo_album_item_border_selected);
    } else {
      holder.checkView.setSelected(false);
      holder.checkView.setTag(String.valueOf(false));
      holder.itemView.setBackgroundResource(R.drawable.photo_album_item_border_unselected);
    }

    long fileId = ((Long) this.ids.get(position)).longValue();
    // The thumbnail view is tagged with the id's string so ThumbnailHandler can drop a bitmap that
    // arrives after the cell was rebound to another picture.
    final String tag = String.valueOf(fileId);
    holder.thumbView = (ImageView) convertView.findViewById(R.id.photo_album_item_thumb);
    holder.thumbView.setTag(tag);
    // reset image first; the thumb image is loaded asynchronously
    holder.thumbView.setImageBitmap(null);

    ThumbnailLoader.load(fileId, this.angle, this.resolver, holder.thumbView, tag);
    return convertView;
  }
}
