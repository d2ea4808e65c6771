/*
 * Orders camera sizes by width alone, ascending, so CameraSizeSelector can scan from the
 * narrowest; sizes of equal width compare as equal whatever their heights.
 */
package com.bririlia.daniubiji.camera;

import android.hardware.Camera;
import android.util.Log;

import java.util.Comparator;

public class SizeComparator implements Comparator {
    /**
     * 按宽度从小到大排序。
     */

    public int compareSizes(Camera.Size first, Camera.Size second) {
        int result = 0;

        Log.e("size", "width" + first.width + "----" + "height" + first.height);
        if (first.width == second.width) {
            result = 0;
        }
        else if (first.width > second.width) {
            result = 1;
        }
        else {
            result = -1;
        }

        return result;
    }

    @Override
    public int compare(Object first, Object second) {
        // The raw Comparator takes Objects, so any argument that is not a Camera.Size throws
        // ClassCastException here.
        return compareSizes((Camera.Size)first, (Camera.Size)second);
    }

}
