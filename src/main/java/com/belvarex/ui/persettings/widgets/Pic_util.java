/*
 * One static lookup, used after the camera or the gallery returns a picture. The Uri is resolved
 * to the media store's DATA column, so callers get a plain file path from either source.
 */
package com.belvarex.ui.persettings.widgets;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a picture Uri from the camera or the gallery into a file path.
 */
public class Pic_util {

	/**
	 * A file Uri gives its path; a content Uri (also a media document of the picker) is looked up in
	 * the media store. Throws NullPointerException when no path is found.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		String selection = null;
		String[] args = null;
		// Document Uris exist from KitKat on. The picker's document id is not a media store row,
		// so it is turned into a query on the images table by row id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
			// A media document id is "image:<row id>".
			String id = DocumentsContract.getDocumentId(uri);
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			selection = MediaStore.Images.Media._ID + "=?";
			// Example: the id "image:42" gives the argument "42". An id without ':' is passed
			// whole, because indexOf returns -1 and the substring then starts at 0.
			args = new String[] { id.substring(id.indexOf(':') + 1) };
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, selection, args, null);
		try {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
		} finally {
			// Closed in finally, so the cursor is released even when reading from it throws.
			cursor.close();
		}
		if (path == null) {
			throw new NullPointerException("no file for " + uri);
		}
		return path;
	}
}
