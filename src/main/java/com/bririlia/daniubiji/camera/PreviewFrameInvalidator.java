/*
 * Makes the preview view redraw on every camera frame, ignoring the frame bytes; surfaceChanged
 * installs it.
 */
package com.bririlia.daniubiji.camera;

import android.hardware.Camera;

class PreviewFrameInvalidator implements Camera.PreviewCallback {
    final CameraPreview preview;

    PreviewFrameInvalidator(CameraPreview pre) {
        preview = pre;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        preview.invalidate();
    }

}
