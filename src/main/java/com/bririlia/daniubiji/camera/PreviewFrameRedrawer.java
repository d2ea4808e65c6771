/*
 * Makes the preview view redraw on every camera frame, ignoring the bytes; surfaceCreated installs
 * it for the first preview.
 */
package com.bririlia.daniubiji.camera;

import android.hardware.Camera;

class PreviewFrameRedrawer implements Camera.PreviewCallback {
    final CameraPreview preview;

    PreviewFrameRedrawer(CameraPreview pre) {
        preview = pre;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        preview.invalidate();
    }

}
