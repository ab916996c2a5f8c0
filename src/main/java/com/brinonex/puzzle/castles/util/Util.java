package com.brinonex.puzzle.castles.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class Util {
	
	/** A large or xlarge screen. */
	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/** An absolute path is a file (a photo), anything else an asset; null if it can't be read. */
	public static Bitmap getBitmap(Context context, String file) {
		if (file.startsWith("/")) {
			return BitmapFactory.decodeFile(file);
		}
		try {
			InputStream in = context.getAssets().open(file);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
	
	/** The asset scaled to a square thumbnail of the given edge. */
	public static Bitmap getPreview(Context context, String file, int size) {
		return Bitmap.createScaledBitmap(getBitmap(context, file), size, size, true);
	}
}
