/*
 * Shows one image through an image matrix so it can be zoomed and panned, loading it with
 * Universal Image Loader from an http(s) URL or a local path. setFrame fits the image inside the
 * view and records that fit as the minimum scale. zoomTo, translate and touch2Point then post
 * scales and translations onto the shared mMatrix. cutting clamps the result so the image cannot
 * be dragged past the view edges and stays centred on any axis where it is smaller than the view.
 * Each applied matrix, and the start and end of loading, is reported to the registered
 * OnChangedImageViewListener.
 */
package com.bririlia.daniubiji.notebook.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.bririlia.daniubiji.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.EventListener;
import java.util.regex.Pattern;

/** 画像の拡大表示のときに使用するクラス */
public class ScaleImageView extends ImageView {
	private static final String TAG = "ScaleImageView";
	/** 表示可能な最大スケール */
	private static final float MAX_SCALE = 4.0f;

	private Matrix mMatrix;
	/**
	 * Scratch buffer reused by getValue, so reading one matrix entry allocates nothing; its nine
	 * slots follow Matrix's 3x3 value layout.
	 */
	private final float[] mMatrixValues = new float[9];
	/**
	 * Stays -1 until initialize finds a drawable; setFrame, cutting and zoomToCenter all scale or
	 * divide by these sizes.
	 */
	private int mIntrinsicWidth = -1;
	private int mIntrinsicHeight = -1;
	/** 表示可能な最小スケール */
	private float mMinScale;
	/** スケール：等倍表示に戻すときに使用 */
	private float mLocalScale;
	/** 拡大縮小時に前回の状態を保持するため */
	private float mPrevTranslateX;
	/**
	 * Finger distance at the previous pinch event; it is updated on every move, so each step zooms
	 * by the change since the last event only.
	 */
	private float mPrevDistance;
	/**
	 * View size in pixels, set by setFrame on each layout.
	 */
	private int mDisplayWidth;
	private int mDisplayHeight;
	/** 画像ダウンロードオプション */
	private DisplayImageOptions mDisplayImageOptions;

	/**
	 * Gets matrix and loading notifications; every call site checks it for null first.
	 */
	OnChangedImageViewListener mCustomListener;

	/** 子供のImageViewの変化を知るためのリスナー */
	public interface OnChangedImageViewListener extends EventListener {
		/** マトリックスが変化された */
		public void changedMatrix( Matrix matrix );
		/** 画像が変化された */
		public void changedImage( int scalePercent, int rotateDegree );
		/** データセットが変化された */
		public void dataSetChanged();
		/** Matrix変更の開始 */
		public void startChangedMatrix();
		/** Matrix変更の終了 */
		public void endChangedMatrix();
	}

	public ScaleImageView( Context context ) {
		super( context );
		initialize( context );
	}

	public ScaleImageView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		initialize( context );
	}

	private float calcDistance( float fx0, float fx1, float fy0, float fy1 ) {
		float fx = fx0 - fx1;
		float fy = fy0 - fy1;
		// Takes both x values first and then both y values, not one point after the other.
		return FloatMath.sqrt( fx * fx + fy * fy );
	}

	private void changedMatrix() {
		if( mCustomListener != null )
			mCustomListener.changedMatrix( mMatrix );
	}

	private float dispDistance() {
		// Length of the view's diagonal, used by touch2Point to turn a finger distance change into
		// a zoom step.
		return FloatMath.sqrt( mDisplayWidth * mDisplayWidth + mDisplayHeight * mDisplayHeight );
	}

	private float getScale() {
		// All scaling here uses the same factor for x and y, so the x scale stands for both.
		return getValue( mMatrix, Matrix.MSCALE_X );
	}

	private float getTranslateX() {
		return getValue( mMatrix, Matrix.MTRANS_X );
	}

	private float getTranslateY() {
		return getValue( mMatrix, Matrix.MTRANS_Y );
	}

	private float getValue( Matrix matrix, int whichValue ) {
		matrix.getValues( mMatrixValues );
		return mMatrixValues[ whichValue ];
	}

	/**
	 * ズームする
	 * @param sx スケール値
	 * @param focusX 注目座標
	 * @param focusY 注目座標
	 */
	private void zoomTo( float sx, int focusX, int focusY ) {
		// sx is relative and multiplies the current scale; a step that would go below the minimum
		// is refused whole, not clamped. Example: scale 0.5, minimum 0.5, sx 0.9 gives 0.45, so
		// nothing changes.
		if( getScale() * sx < mMinScale )
			return;
		mMatrix.postScale( sx, sx );
		// postScale scales about the origin, so this shifts back by half of the view's growth to
		// keep the view centre fixed. Example: width 1000 and sx 2 shift x by -500.
		mMatrix.postTranslate( 
				-( sx * mDisplayWidth - mDisplayWidth ) / 2f, 
				-( sx * mDisplayHeight - mDisplayHeight ) / 2f );
		// 注目部分を表示位置中央に
		mMatrix.postTranslate( -(focusX - mDisplayWidth / 2) * sx, 0 );
		mMatrix.postTranslate( 0, -(focusY - mDisplayHeight / 2) * sx );	
		setImageMatrix( mMatrix );
		changedMatrix();
	}
	
	/** Matrixを変更したときに補正する */
	public boolean cutting() {
		// On-screen image size at the current scale, truncated to whole pixels.
		int scaledWidth = (int) (mIntrinsicWidth * getScale());
		int scaledHeight = (int) (mIntrinsicHeight * getScale());

		// These edge checks run before the centring below: the right edge is pulled in first and
		// the left edge second, so an image narrower than the view ends at translate 0, and the
		// centring then adds half the gap. Example: view 1000, image 600 gives translate 200.
		if( getTranslateX() < -( scaledWidth - mDisplayWidth ) )
			mMatrix.postTranslate( -( getTranslateX() + scaledWidth - mDisplayWidth ), 0 );
		if( getTranslateX() > 0 )
			mMatrix.postTranslate( -getTranslateX(), 0 );
		if( getTranslateY() < -( scaledHeight - mDisplayHeight ) )
			mMatrix.postTranslate( 0, -( getTranslateY() + scaledHeight - mDisplayHeight ) );
		if( getTranslateY() > 0 )
			mMatrix.postTranslate( 0, -getTranslateY() );
		if( scaledWidth < mDisplayWidth )
			mMatrix.postTranslate( ( mDisplayWidth - scaledWidth ) / 2, 0 );
		if( scaledHeight < mDisplayHeight )
			mMatrix.postTranslate( 0, ( mDisplayHeight - scaledHeight ) / 2 );

		setImageMatrix( mMatrix );
		changedMatrix();

		// 前回からX方向に1より大きく移動したときにtrueを返す
		float currentTranslateX = getTranslateX();
		boolean xChanged;
		// Compares with the value from the previous cutting call, whichever path made it;
		// StickersImageView passes this result on to its listener while scrolling.
		if( Math.abs( mPrevTranslateX - currentTranslateX ) > 1 ) {
			xChanged = true;
		} else {
			xChanged = false;
		}
		mPrevTranslateX = currentTranslateX;
		return xChanged;
	}

	/**
	 * 画像を表示する
	 * @param iflUrlString 画像URL文字列あるいは内部ファイル位置
	 */
	public void displayImage( String iflUrlString ) {
		if( iflUrlString == null )
			return;

		if( ! Pattern.compile("^https?:").matcher( iflUrlString ).find() ) {
			// 内部ファイル
			iflUrlString = "file://" + iflUrlString;
		}

		// Centre scale type while loading; initialize, which setImageBitmap runs, sets matrix
		// scaling again.
		setScaleType( ScaleType.CENTER );
		ImageLoader.getInstance().displayImage( 
				iflUrlString, 
				this, 
				mDisplayImageOptions, 
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted( String imageUri, View view ) {
						if( mCustomListener != null )
							mCustomListener.startChangedMatrix();
					}
					@Override
					public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage ) {
						// レイアウト後にセンターへズーム
						getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								zoomToCenter();
							}
						});
						if( mCustomListener != null )
							mCustomListener.endChangedMatrix();
					}
					
					@Override
					public void onLoadingFailed( String imageUri, View view, FailReason failReason ) {
						if( mCustomListener != null )
							mCustomListener.endChangedMatrix();												
					}
				});		
	}

	/**
	 * Creates a fresh identity matrix, dropping any zoom, and rereads the intrinsic size; it runs
	 * from the constructors and again from setImageBitmap, so a new bitmap's size is picked up.
	 */
	protected void initialize( Context context ) {
		Log.d( TAG, "initialize:" );
		setScaleType( ScaleType.MATRIX );
		mMatrix = new Matrix();
		Drawable d = getDrawable();
		if( d != null ) {
			mIntrinsicWidth = d.getIntrinsicWidth();
			mIntrinsicHeight = d.getIntrinsicHeight();
		}
		mDisplayImageOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri( R.drawable.ic_page_empty_org ) // 空URLの場合の画像
			.cacheInMemory( true )
			.cacheOnDisk( true )
			.bitmapConfig( Bitmap.Config.RGB_565 ) // 1ピクセルあたり2バイト（ARGB使用時の半分）
			.build();
	}

	/**
	 * 最大倍率ズーム、あるいは等倍でもとに戻すときに使用
	 * @param focusX 注目座標
	 * @param focusY 注目座標
	 */
	public void maxZoomTo( int focusX, int focusY ) {
		// Toggles between fit and maximum zoom: above mLocalScale it returns to it, otherwise it
		// goes to MAX_SCALE. Example: scale 1.5 and mLocalScale 0.5 give a factor of 1/3.
		if( getScale() > mLocalScale ) {
			zoomTo( mLocalScale / getScale(), focusX, focusY );				
		} else {
			zoomTo( MAX_SCALE / getScale(), focusX, focusY );
		}
	}

	@Override
	protected boolean setFrame( int l, int t, int r, int b ) {
		mDisplayWidth = r - l;
		mDisplayHeight = b - t;
		mMatrix.reset();
		// The smaller ratio makes the whole image fit. Example: a 1080x1920 view and a 2160x2160
		// image give 0.5 and about 0.89, so 0.5.
		float widthScale = (float)mDisplayWidth / (float)mIntrinsicWidth;
		float heightScale = (float)mDisplayHeight / (float)mIntrinsicHeight;
		float scale = Math.min( widthScale, heightScale );
		// r - mDisplayWidth equals l, so dx is l / 2 and dy is t / 2; cutting below re-centres the
		// image in any case.
		int dx = ( r - mDisplayWidth ) / 2;
		int dy = ( b - mDisplayHeight ) / 2;
		mMatrix.postScale( scale, scale );
		mMatrix.postTranslate( dx, dy );
		setImageMatrix( mMatrix );
		changedMatrix();

		// The fit scale becomes the floor for zoomTo, so every layout resets both the zoom and its
		// floor.
		mMinScale = scale;
		cutting();

		return super.setFrame( l, t, r, b );
	}

	@Override
	public void setImageBitmap( Bitmap bitmap ) {
		// because this method change image size. so reinitialize.
		super.setImageBitmap( bitmap );
		initialize( getContext() );
	}

	public void setOnChangedImageViewListener( OnChangedImageViewListener l ) {
		mCustomListener = l;
	}

	/** マルチタッチ時の処理 */
	public void touch2Point( MotionEvent event ) {
		// ACTION_MASK strips the pointer index bits so a second finger's down event matches
		// whatever its index.
		switch( event.getAction() & MotionEvent.ACTION_MASK ) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// マルチタッチの2ボタン目の押下検知時
			mPrevDistance = calcDistance( event.getX( 0 ), event.getX( 1 ), event.getY( 0 ), event.getY( 1 ) );
			break;
		case MotionEvent.ACTION_MOVE:
			// touch positionでズームした方がよいかも、中心点どっちがいいかな
			float distance = calcDistance( event.getX( 0 ), event.getX( 1 ), event.getY( 0 ), event.getY( 1 ) );
			// The change in finger distance is taken relative to the diagonal, then 1 is added and
			// the result squared. Example: diagonal 2000 and fingers spreading by 100 give 1.05² =
			// 1.1025. The zoom is always about the view centre.
			float sx =( distance - mPrevDistance ) / dispDistance();
			mPrevDistance = distance;
			sx = 1 + sx;
			sx *= sx;
			zoomTo( sx, mDisplayWidth / 2, mDisplayHeight / 2 );
			cutting();
			break;
		}
	}	

	public boolean translate( float dx, float dy ) {
		// GestureDetector scroll distances are the previous position minus the current one, so
		// negating them moves the image with the finger.
		mMatrix.postTranslate( -dx, -dy );
		return cutting();
	}

	/**
	 * 画像のスケールを、縦横どっちかでマックス画面サイズに合わせる
	 * 最初に画像レイアウトされたとき、親レイアウトのサイズが決まっている必要あり。
	 */
	public void zoomToCenter() {
		// Fits against the screen's display metrics rather than the view size.
		mLocalScale = Math.min( 
				(float) getContext().getResources().getDisplayMetrics().widthPixels / mIntrinsicWidth, 
				(float) getContext().getResources().getDisplayMetrics().heightPixels / mIntrinsicHeight );
		// Only an unscaled matrix, such as the fresh one from initialize, is zoomed; because
		// zoomTo is relative, a factor of mLocalScale from scale 1 lands on mLocalScale, focused
		// on the image's centre in image pixels.
		if( getScale() == 1f ) {
			// 最初のときのみ呼ばれるように、まだズームされていない場合
			zoomTo( mLocalScale, mIntrinsicWidth / 2, mIntrinsicHeight / 2 );
			cutting();
		}
	}
}
