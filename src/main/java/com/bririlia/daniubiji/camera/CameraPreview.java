/*
 * Shows the device camera's live preview in a SurfaceView and sizes the view to the screen. The
 * view registers itself as its holder's callback, so surface events drive the camera.
 * surfaceCreated opens the camera, rotates the display 90 degrees and starts a first preview.
 * surfaceChanged reopens the camera if needed, picks picture and preview sizes near the screen's
 * height-to-width ratio through CameraSizeSelector, and restarts the preview with them.
 * surfaceDestroyed releases the camera. The public camera field is the shared state and is null
 * whenever no camera is held; each preview frame makes the view redraw.
 */
package com.bririlia.daniubiji.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements android.view.SurfaceHolder.Callback{
    /**
     * Kept so showErrorAndExit can finish the host; the cast there means the view must be built
     * with an Activity context.
     */
    private Context context;
    public Camera camera;

    /**
     * Stays -1 until surfaceChanged stores the screen's height/width ratio, which then serves as
     * the target ratio for size selection.
     */
    float previewRatio = -1;

    /**
     * Registering as the holder's callback is what makes the surface lifecycle open, configure and
     * release the camera.
     */
    CameraPreview(Context context){
        super(context);
        Log.d("Preview", "Preview");

        this.context = context;
        getHolder().addCallback(this);
    }

    /**
     * Uses pixel height over width, so a portrait 1080x1920 display gives 1920/1080 = 1.777.
     */
    public static float getScreenAspectRatio(Context context)
    {
        Point screenResolution = getScreenSize(context);
        float aspectRatio = (float) screenResolution.y / (float) screenResolution.x;

        return aspectRatio;
    }

    /**
     * The camera is released before the Activity finishes. The toast appears only for a non-null
     * message.
     */
    private void showErrorAndExit(String errorMessage){

        releaseCamera();
        ((Activity)context).finish();
        if (errorMessage != null){
            Toast.makeText(getContext().getApplicationContext(),
                    errorMessage, 100).show();
        }
    }

    public static Point getScreenSize(Context context){
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        int densityDpi = dm.densityDpi;

        Log.i("Preview", "Screen---" + "Width = " + screenWidth + " Height = "
                + screenHeight + " densityDpi = " + densityDpi);

        return new Point(screenWidth, screenHeight);
    }

    /**
     * The frame callback is cleared first so no frame arrives on a released camera. Nulling the
     * field makes repeated calls return at once and lets surfaceChanged see that it must reopen.
     */
    public void releaseCamera() {		// 停止相机预览
        if (camera==null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // surfaceCreated normally opens the camera. This reopens it if that open did not happen or
        // it was released since; with no camera to open (none, or held by another app) it stops.
        if (camera == null){
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (camera == null) return;
        }
        // The parameters are edited locally and take effect only at setParameters, below.
        Camera.Parameters parameters = camera.getParameters();

        parameters.setPictureFormat(ImageFormat.JPEG);
        // Auto focus is requested only when listed, since an unsupported value can make
        // setParameters fail.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        previewRatio = getScreenAspectRatio(getContext());

        /* Set the SurfaceView size */
        ViewGroup.LayoutParams surfaceParams = getLayoutParams();

        // This is the camera's current preview size, read before a new one is chosen. Width is
        // divided by height because the 90-degree rotation puts the long side vertically.
        int cameraWidth = parameters.getPreviewSize().width;
        int cameraHeight = parameters.getPreviewSize().height;
        float screenRatio = (float) height / (float) width;
        float cameraRatio = (float) cameraWidth / (float)cameraHeight;//竖向相机预览
        float ratio = screenRatio - cameraRatio;

        // This branch runs only when the layout width is not a positive pixel count, such as
        // MATCH_PARENT or WRAP_CONTENT. With a surface width of 1080 and a 1280x720 preview, the
        // width becomes 1079 and the height 1280*1080/720-1 = 1919, and the parent gets the same
        // size.
        if (surfaceParams.width <= 0){
            surfaceParams.width = width-1;									// 宽度设置为屏幕宽度
            surfaceParams.height = cameraWidth * width / cameraHeight-1; 		// 按相机预览比例计算高度

            View parentView = (View)getParent();										// Parent view
            parentView.getLayoutParams().width = surfaceParams.width;					// Match with Surface width
            parentView.getLayoutParams().height = surfaceParams.height;			// Match with Surface height

            setLayoutParams(surfaceParams);									// Update surfaceParams
            requestLayout();												/* Request for Re-Layout UI by updating the altered variables */
        }

        // The view's own params are then set to the full screen size whatever the branch did; the
        // parent keeps any size given above.
        Point screenSize = getScreenSize(getContext());
        surfaceParams.width = screenSize.x;
        surfaceParams.height = screenSize.y;

        previewRatio = getScreenAspectRatio(getContext());

        setLayoutParams(surfaceParams);


        List<Integer> supportedPreviewFormats = parameters.getSupportedPreviewFormats();

        if (supportedPreviewFormats.contains(ImageFormat.NV21)){
            parameters.setPreviewFormat(ImageFormat.NV21);
        }
        if (supportedPreviewFormats.contains(ImageFormat.JPEG)){
            parameters.setPictureFormat(ImageFormat.JPEG);
        }

        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

        // Sizes wider than 990 px are preferred; on a 1.777 screen, a 1920x1080 size matches. Both
        // calls sort the camera's lists in place.
        Camera.Size pictureSize = CameraSizeSelector.getInstance().choosePictureSize(pictureSizes, previewRatio, 990);
        Camera.Size previewSize = CameraSizeSelector.getInstance().choosePreviewSize(previewSizes, previewRatio, 990);

        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);

        Log.e("", "最终设置图片尺寸:w = " + pictureSize.width + "h = " + pictureSize.height);

        // Parameters are applied before the display is attached and the preview starts. The preview
        // that surfaceCreated started is stopped first, since its size changes.
        camera.stopPreview();
        camera.setParameters(parameters);
        // A failure here is only printed, and the code still goes on to start the preview.
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This replaces the callback set in surfaceCreated; both only invalidate the view.
        camera.setPreviewCallback(new PreviewFrameInvalidator(this));
        camera.startPreview();

    }

    // 这个方法是通过判断SurfaceView状态来开启和关闭相机的预览的
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Camera.open throws a RuntimeException when the camera is unavailable or busy, caught
        // below. It returns null when there is no back camera, and that case simply returns.
        try {
            camera =Camera.open();

            if (camera == null)
            {
                return;
            }
            try
            {
                // Rotating by 90 degrees makes the preview upright in portrait.
                camera.setDisplayOrientation(90);
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(new PreviewFrameRedrawer(this));
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
                showErrorAndExit(null);
            }
        }
        catch(RuntimeException e) {
            e.printStackTrace();
            showErrorAndExit(null);
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Releasing here means the next surfaceCreated opens a fresh camera.
        releaseCamera();

    }

}
