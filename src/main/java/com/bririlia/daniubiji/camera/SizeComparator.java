package com.bririlia.daniubiji.camera;

import android.hardware.Camera;
import android.util.Log;

import java.util.Comparator;

/**
 * Orders Camera.Size by width alone. Sizes of equal width compare equal whatever their height, and
 * Collections.sort keeps their original order.
 */
public class SizeComparator implements Comparator {
    /**
     * 按宽度从小到大排序。
     */

    public int compareSizes(Camera.Size first, Camera.Size second) {
        int i = 0;

        Log.e("size", "width" + first.width + "----" + "height" + first.height);
        if (first.width == second.width) {
            i = 0;
        }
        else if (first.width > second.width) {
            i = 1;
        }
        else {
            i = -1;
        }

        return i;
    }

    @Override
    public int compare(Object o, Object t1) {
        // This is a raw Comparator, so every element must be a Camera.Size or the cast throws
        // ClassCastException.
        return compareSizes((Camera.Size)o, (Camera.Size)t1);
    }

}
