/*
 * Picks camera preview and picture sizes close to a target aspect ratio. Both choosers sort the
 * given list by width with SizeComparator and return the narrowest size that is wider than
 * limitedSize and within 0.1 of the ratio; if none qualifies they return the widest size.
 */
package com.bririlia.daniubiji.camera;

import android.hardware.Camera;
import android.util.Log;

import java.util.Collections;
import java.util.List;

//这个类用来根据所给的预览比例来设置最合适的预览尺寸和预览图片尺寸
public class CameraSizeSelector {

    private CameraSizeSelector(){

    }

    private static CameraSizeSelector instance = null;
    /**
     * Created on the first call; later calls return that same instance.
     */
    public static CameraSizeSelector getInstance(){
        if (instance == null){
            instance = new CameraSizeSelector();
        }
        return instance;
    }

    // 为尺寸选择设置一个容差数
    private static final double ASPECT_RATIO_TOLERANCE = 0.1;
    // 按宽度升序排序的尺寸比较器
    private SizeComparator sizeComparator = new SizeComparator();

    // 选择宽度大于 limitedSize 且比例相符的最小预览尺寸，找不到时返回最大的尺寸
    public Camera.Size choosePreviewSize(List<Camera.Size> previewSizes, float targetRatio, int limitedSize) {
        // Sorts the caller's list in place, narrowest first, so the first match found is also the
        // smallest.
        Collections.sort(previewSizes, sizeComparator);
        int i=0;

        for (i=0;i<previewSizes.size();i++){
            if ((previewSizes.get(i).width > limitedSize)){
                if (isAspectRatioMatch(previewSizes.get(i), targetRatio)){
                    Log.i("MyCameraParam", "最终预览图片尺寸:w = " + previewSizes.get(i).width + "h = " + previewSizes.get(i).height);
                    break;
                }
            }
        }

        // The loop only ends at the list size when nothing matched, and stepping back one then
        // gives the widest size. An empty list yields index -1, which get rejects with an
        // exception.
        if (i==previewSizes.size()){
            i = i-1;
        }
        return previewSizes.get(i);
    }

    // 如果给定的 targetRatio 满足容差要求，则返回 true
    public boolean isAspectRatioMatch(Camera.Size size, float targetRatio){
        // Width over height, e.g. 1920x1080 gives 1.778, which matches a target of 1.777 since the
        // difference is under 0.1.
        float aspect = (float) size.width / size.height;
        if (Math.abs(aspect - targetRatio) <= ASPECT_RATIO_TOLERANCE){
            return true;
        }
        return false;
    }

    // 选择宽度大于 limitedSize 且比例相符的最小图片尺寸，找不到时返回最大的尺寸
    public Camera.Size choosePictureSize(List<Camera.Size> pictureSizes, float targetRatio, int limitedSize){
        // Same in-place sort and scan as choosePreviewSize, applied to picture sizes.
        Collections.sort(pictureSizes, sizeComparator);
        int i=0;

        for (i=0;i<pictureSizes.size();i++){
            if ((pictureSizes.get(i).width > limitedSize)){
                if (isAspectRatioMatch(pictureSizes.get(i), targetRatio)){
                    Log.i("MyCameraParam", "最终设置图片尺寸:" + "w = " + pictureSizes.get(i).width + "h = " + pictureSizes.get(i).height);
                    break;
                }
            }
        }
        if (i==pictureSizes.size()){
            i = i-1;
        }
        return pictureSizes.get(i);
    }

}
