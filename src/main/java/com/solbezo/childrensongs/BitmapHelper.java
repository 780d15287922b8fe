package com.solbezo.childrensongs;

import android.graphics.BitmapFactory;

/**
 * Sizes bitmap decodes.
 */
public class BitmapHelper {

    /**
     * The largest power of two that keeps both sides of the decoded image at or above the
     * requested size, from the outWidth and outHeight of a bounds-only decode.
     */
    static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        // Example: 1000x800 requested at 200x200 gives 2, then 4 (250x200), and stops before 8
        // (125x100).
        while (options.outWidth / (sampleSize * 2) >= reqWidth
                && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
