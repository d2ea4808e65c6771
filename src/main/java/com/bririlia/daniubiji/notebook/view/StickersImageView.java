/*
 * Hosts a ScaleImageView and a progress indicator inflated from a layout, and turns touches into
 * zoom, pan and tap actions while tracking a small sticker-editing state. onTouch sends two-finger
 * input to the image's pinch handling under STATE_SCALING and other input to a GestureDetector
 * whose callbacks pan, double-tap zoom and report single taps. As the image's own listener, it
 * shows and hides the progress indicator around loading. State changes, swipe hold and taps go to
 * an OnChangedStickersImageViewListener. init or initPageImageFromFile loads the image, and
 * setNewSticker acts only in sticker mode.
 */
package com.bririlia.daniubiji.notebook.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.androidquery.AQuery;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.model.EmptyJsonModel;
import com.bririlia.daniubiji.notebook.NotebookManager;
import com.bririlia.daniubiji.notebook.listener.OnChangedStickersImageViewListener;

/** 拡大縮小移動画像とステッカー */
public class StickersImageView extends FrameLayout 
implements 
OnTouchListener, 
ScaleImageView.OnChangedImageViewListener {
	private static final String TAG = "StickersImageView";
	/** デフォルトの状態 */
	public static final int STATE_DEFAULT = 0;
	/** カレントスケーリング時 */
	public static final int STATE_SCALING = 1;
	/** 定型句シールタップし新しく置いた直後の状態 */
	public static final int STATE_NEW_STICKER = 2;
	/** シール貼り付け後や、シールをクリックした直後の編集可能時の状態 */
	public static final int STATE_EDIT_STICKER = 3;
	/** シールを回転させている時の状態 */
	public static final int STATE_ROTATE_STICKER = 4;
	/** 現在の状態 */
	private int mState;
	/** スケーリング前の状態をストア */
	private int mPrevStateBeforeScaling;
	/** 拡大縮小画像Widget */
	ScaleImageView mBaseLayerView;
	/** ジェスチャーリスナー */
	private GestureDetector mGestureDetector;
	/** 新しく追加したときのスティッカータイプID。nullならなし。 */
	private Integer mNewStickerTypeId = null;
	/** ScaleImageView用の OnGestureListener。拡大縮小中以外のグローバルジェスチャー。 */
	private final GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) {
			// translate reports whether the clamped image actually moved sideways by more than a
			// pixel; that flag goes to changeSwipeHold.
			boolean isChanged = mBaseLayerView.translate( distanceX, distanceY );
			if( mCustomListener != null ) {
				mCustomListener.changeSwipeHold( isChanged );
			}
			return super.onScroll( e1, e2, distanceX, distanceY );
		};

		@Override
		public boolean onDoubleTap( MotionEvent e ) {
			mBaseLayerView.maxZoomTo( (int) e.getX(), (int) e.getY() );
			// zoomTo does not keep the image inside the view, so the double-tap result is clamped
			// here.
			mBaseLayerView.cutting();
			return super.onDoubleTap( e );
		};

		@Override
		public boolean onSingleTapConfirmed( MotionEvent e ) {
			// Confirmed only once the double-tap timeout has passed, so a double tap does not also
			// report a plain tap.
			if( mCustomListener != null )
				mCustomListener.onNoActionTap();
			return super.onSingleTapConfirmed( e );
		}
	};
	/** ページid */
	private Integer mPageId;
	/** ステッカーモードのときtrue */
	private boolean mIsStickerMode;
	/** 自身を管理するマネージャ */
	private NotebookManager mNotebookManager;
	/** イベントリスナ */
	OnChangedStickersImageViewListener mCustomListener;

	public StickersImageView( Context context, AttributeSet attrs ) {
		super( context, attrs );

		// The layout must contain notebook_original_image as a ScaleImageView and
		// notebook_sticker_progress.
		LayoutInflater.from( context ).inflate( R.layout.stickers_image_view, this );
		Log.d( TAG, "StickersImageView:" );
		AQuery aq = new AQuery( this );
		mBaseLayerView = (ScaleImageView) aq.id( R.id.notebook_original_image ).getView();
		// With this view registered, loading start and end toggle the progress indicator and each
		// matrix change is applied again here.
		mBaseLayerView.setOnChangedImageViewListener( this );		
		// Runs on every layout pass; zoomToCenter only zooms while the image is still at scale 1.
		mBaseLayerView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mBaseLayerView.zoomToCenter();
			}
		});
		mGestureDetector = new GestureDetector( context, simpleOnGestureListener );
		// onTouch returns true for every event, so the follow-up moves and ups of each gesture
		// keep arriving here.
		this.setOnTouchListener( this );
	}

	/** 状態を切り替え、イニシャル指定時の処理を行なう */
	private void changeState( int state ) {
		mState = state;
		// Only STATE_NEW_STICKER reports the state itself; edit and rotate request footer status 1
		// and 2, and default and scaling request 0.
		switch( state ) {
		case STATE_NEW_STICKER:
			if( mCustomListener != null )
				mCustomListener.changedStickerActionState( state );
			break;
		case STATE_EDIT_STICKER:
			if( mCustomListener != null )
				mCustomListener.requestStickerLayerFooterStatus( 1 );
			break;
		case STATE_ROTATE_STICKER:
			if( mCustomListener != null )
				mCustomListener.requestStickerLayerFooterStatus( 2 );
			break;
		default:
			if( mCustomListener != null )
				mCustomListener.requestStickerLayerFooterStatus( 0 );
		}
	}	

	/** キャンセルプレスハンドラ */
	public void clickStickerCancel() {
	}

	/** ごみ箱プレスハンドラ */
	public void clickStickerGarbage() {
	}

	public void execDoubleTappedSticker( EmptyJsonModel fullJsonModelForReturn ) {
	}

	public void hideProgress() {
		findViewById( R.id.notebook_sticker_progress ).setVisibility( View.GONE );
	}

	/** 
	 * 初期化。スティッカーモードか指定する。
	 */
	public void init( 
			NotebookManager notebookManager, 
			boolean isStickerMode, 
			int pageId ) {
		mNotebookManager = notebookManager;
		mIsStickerMode = isStickerMode;
		mPageId = pageId;
		// A null index means the manager does not know the page, and then no image is loaded.
		Integer index = mNotebookManager.getPageIndex( pageId );
		if( index != null ) {
			setPageImage( mNotebookManager.getPageImageUrl( index ) );
		}
	}

	/** 
	 * 画像を初期化。内部ファイル用。
	 * @param imageFileLocalPath  ローカルファイルパス
	 */
	public void initPageImageFromFile( String imageFileLocalPath, boolean isStickerMode ) {
		// The manager is cleared because the image comes from a file rather than a notebook page.
		mNotebookManager = null;
		mIsStickerMode = isStickerMode;
		mBaseLayerView.displayImage( imageFileLocalPath );
	}

	@Override
	public boolean onTouch( View v, MotionEvent event ) {
		boolean retVal = true;
		// タッチ数
		int touchCount = event.getPointerCount();

		switch( event.getAction() & MotionEvent.ACTION_MASK ) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// Scaling starts when a second finger comes down. The state before scaling is kept so
			// it can be restored afterwards.
			if( touchCount >= 2 ) {			
				// Records the starting finger distance for the pinch.
				mBaseLayerView.touch2Point( event );
				// A third finger while already scaling saves STATE_SCALING here; the restore below
				// maps that back to default.
				mPrevStateBeforeScaling = mState;
				changeState ( STATE_SCALING );
			}
			mGestureDetector.onTouchEvent( event );
			break;			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			// 処理からはずれる
			if( mState == STATE_SCALING ) {
				mBaseLayerView.touch2Point( event );
				break;
			}
			mGestureDetector.onTouchEvent( event );
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_UP:// 最後の1点よりも手前で発生するはず
			// On POINTER_UP the lifted finger is still counted in this event.
			if( event.getPointerCount() > 2 ) {
				break;
			}
			if( mState == STATE_SCALING ) {
				if( mPrevStateBeforeScaling == STATE_SCALING )
					mPrevStateBeforeScaling = STATE_DEFAULT;
				changeState( mPrevStateBeforeScaling );
			}
			break;
		case MotionEvent.ACTION_OUTSIDE:
			// A touch outside ends rotation but keeps the sticker in edit mode.
			if( mState == STATE_ROTATE_STICKER ) {
				changeState( STATE_EDIT_STICKER );
			}
			mGestureDetector.onTouchEvent( event );
			break;
		}
		return retVal;
	}

	public void requireShowStickyPopup( EmptyJsonModel fullJsonModelForReturn ) {
		if( mCustomListener != null ) {
			mCustomListener.requireShowStickyPopup( fullJsonModelForReturn );
		}
	}

	/** スティッカーの新規クリックを受け取る */
	public void setNewSticker( Integer typeId ) {
		// ステッカーモード以外ではなにもしない
		if( ! mIsStickerMode )
			return;
		// Kept for the new sticker; the state change tells the listener a sticker is being placed.
		mNewStickerTypeId = typeId;
		changeState( STATE_NEW_STICKER );
	}

	public void setOnChangedStickersImageViewListener( OnChangedStickersImageViewListener l ) {
		mCustomListener = l;
	}

	/**
	 * ページ画像の設定
	 * @param iflUrlString 画像URL文字列あるいは内部ファイル位置
	 */
	private void setPageImage( String iflUrlString ) {
		// Leaves edit mode before the page image is replaced.
		if( mState == STATE_EDIT_STICKER ) {
			changeState( STATE_DEFAULT );
		}
		mBaseLayerView.displayImage( iflUrlString );
	}

	/** 画像が変化された */
	@Override
	public void changedImage( int scalePercent, int rotateDegree ) {
	}

	/** マトリックスが変化されたので画像に反映する */
	@Override
	public void changedMatrix( Matrix matrix ) {
		mBaseLayerView.setImageMatrix( matrix );
	}

	@Override
	public void dataSetChanged() {
		// Forwarded without a null check, so a listener must be set before this is called.
		mCustomListener.dataChange();
	}

	@Override
	public void startChangedMatrix() {
		// The progress indicator stays visible from load start until endChangedMatrix after
		// success or failure.
		showProgress();
	}

	@Override
	public void endChangedMatrix() {
		hideProgress();
	}

	public void showProgress() {		
		findViewById( R.id.notebook_sticker_progress ).setVisibility( View.VISIBLE );
	}

	/** 現在選択しているオブジェクトを選択解除する */
	public void unselectSticker() {
	}
}
