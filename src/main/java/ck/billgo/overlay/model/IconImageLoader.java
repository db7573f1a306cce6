/*
 * Serves app icons to the Universal Image Loader. getStream looks the package up in
 * InstalledPackages and returns the icon's PNG bytes, or throws FileNotFoundException for a
 * package that is not installed.
 */
package ck.billgo.overlay.model;

import android.content.Context;

import ck.billgo.overlay.model.dto.PInfo;

import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image source for the ImageLoader: the image URI is a package name, the image is that app's icon
 * as a PNG stream.
 */
public class IconImageLoader implements ImageDownloader {
	private final Context mContext;

	public IconImageLoader(Context context) {
		mContext = context;
	}

	@Override
	public InputStream getStream(String imageUri, Object extra) throws IOException {
		// The extra argument is ignored, and the whole URI is used as the package name.
		PInfo app = InstalledPackages.from(mContext).getApplicationInfoByPackage(imageUri);
		if (app == null) {
			throw new FileNotFoundException("No installed package " + imageUri);
		}
		return new ByteArrayInputStream(Utils.convertDrawableToByteArray(app.getIcon()));
	}
}
