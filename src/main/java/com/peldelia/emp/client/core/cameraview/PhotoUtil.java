/*
 * Holds one static helper that decodes photo files at a reduced size.
 */
package com.peldelia.emp.client.core.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

/**
 * 照片工具。
 */
public class PhotoUtil {

	/**
	 * 读入 path 的图片，按 2 的倍数缩小到不小于屏幕的最小尺寸，以免大图占满内存。
	 */
	public static Bitmap compressImage(Context context, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Reads only the bounds: no bitmap is returned, and outWidth and outHeight are filled.
		BitmapFactory.decodeFile(path, options);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int sampleSize = 1;
		// Doubles while both halves still cover the screen: 4320x7680 on a 1080x1920 screen gives
		// 2, then 4, and stops at 540 < 1080. An unreadable file leaves the size at 1.
		while (options.outWidth / (sampleSize * 2) >= dm.widthPixels
				&& options.outHeight / (sampleSize * 2) >= dm.heightPixels) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
