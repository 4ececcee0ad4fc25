package com.jalnebex.quanminkuaidi.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.jalnebex.quanminkuaidi.KuaiDiApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes a photo with the camera or picks one from the album; the result comes back to the
 * activity under PHOTO_UTILS_REQUEST_CODE_MASK (camera) or the mask + 1 (album).
 */
public class PhotoUtils {

	public static final int REQUEST_CODE_CAMERA = KuaiDiApp.PHOTO_UTILS_REQUEST_CODE_MASK;
	public static final int REQUEST_CODE_ALBUM = KuaiDiApp.PHOTO_UTILS_REQUEST_CODE_MASK + 1;

	/** The file that the last camera shot was asked to write. */
	static File mCameraFile;

	static File getCameraFile(Activity activity) {
		return new File(Constants.getStoreDir(activity), "camera_" + System.currentTimeMillis() + ".jpg");
	}

	public static void showShotList(final Activity activity) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setItems(new String[] { "拍照", "从相册选择" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					File file = mCameraFile = getCameraFile(activity);
					Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
					activity.startActivityForResult(it, REQUEST_CODE_CAMERA);
				} else {
					Intent it = new Intent(Intent.ACTION_PICK);
					it.setType("image/*");
					activity.startActivityForResult(it, REQUEST_CODE_ALBUM);
				}
			}
		});
		dialog.create().show();
	}

	/**
	 * The picture's local path: the last camera shot's own file when the result holds no Uri, else
	 * the picked image copied under the store folder. Null when nothing usable came back.
	 */
	public static String decodePhotoResult(Activity activity, Intent data) {
		Uri uri = data == null ? null : data.getData();
		if (uri == null) {
			File file = mCameraFile;
			return file != null && file.length() > 0 ? file.getAbsolutePath() : null;
		}
		try {
			InputStream in = activity.getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			File file = new File(Constants.getStoreDir(activity), "album_" + System.currentTimeMillis() + ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			out.write(Utils.readBytes(in));
			out.close();
			return file.length() > 0 ? file.getAbsolutePath() : null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
