/*
 * Builder for a local thumbnail. Create it with Code(path, listener), then set the box with
 * Code(keepRatio, modelId, width, height), then call Code(context, name, quality). That last call
 * decodes the image, scales it, writes a JPEG into the thumbnail folder and posts the path to the
 * main thread. The work runs on the calling thread; only the callbacks are posted. The modelId
 * argument is not stored.
 */
package r;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bmob.BmobPro;
import com.bmob.btp.callback.LocalThumbnailListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import q.darkness;

/** Makes a local thumbnail: the image scaled and written as a JPEG into the thumbnail folder. */
public class This {
	private final String path;
	private final LocalThumbnailListener listener;
	/**
	 * Width and height are 0 until the sizing call. Skipping that call scales each side down to
	 * the 1-pixel floor.
	 */
	private boolean keepRatio;
	private int width, height;

	private This(String path, LocalThumbnailListener listener) {
		this.path = path;
		this.listener = listener;
	}

	public static This Code(String path, LocalThumbnailListener listener) {
		return new This(path, listener);
	}

	/** true: within width x height keeping the ratio; false: to exactly width x height. */
	public This Code(boolean keepRatio, int modelId, int width, int height) {
		this.keepRatio = keepRatio;
		this.width = width;
		this.height = height;
		return this;
	}

	public void Code(Context context, String thumbnailName, int quality) {
		try {
			Bitmap image = BitmapFactory.decodeFile(path);
			// decodeFile yields null for a missing file or bytes that are not a decodable image.
			// The error message is the path followed directly by the code's message.
			if (image == null) {
				throw new IOException(path + darkness.Code(darkness.SDK_ERROR_THUMBNAIL_SUFFIX_NOT_CONRRECT));
			}
			// Example: a 300x150 image into a 50x40 box without keepRatio gives scales of 0.167
			// and 0.267, so exactly 50x40. With keepRatio both scales become 0.167, giving 50x25.
			float scaleX = (float) width / image.getWidth(), scaleY = (float) height / image.getHeight();
			if (keepRatio) {
				scaleX = scaleY = Math.min(scaleX, scaleY);
			}
			// Rounding, with a minimum of 1, keeps each side at least one pixel.
			Bitmap thumbnail = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scaleX)),
					Math.max(1, Math.round(image.getHeight() * scaleY)), true);
			File file = BmobPro.getInstance(context).getThumbnail(thumbnailName);
			OutputStream out = new FileOutputStream(file);
			thumbnail.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
			s.This.postThumbnailSuccess(listener, file.getAbsolutePath());
		} catch (IOException e) {
			s.This.postError(listener, darkness.SDK_ERROR_THUMBNAIL_SUFFIX_NOT_CONRRECT.getValue(), e.getMessage());
		}
	}
}
