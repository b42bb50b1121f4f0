/*
 * Supplies SdkCompat with bitmap drawables built on the activity's resources and with bitmap
 * decode options.
 */
package mojo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

/** Implementation of {@link SdkCompat} for Android SDK 4. */
public class SDK4 extends SdkCompat
{
	@Override
	public final BitmapDrawable createDrawable(Bitmap image)
	{
		return new BitmapDrawable(GameActivity.instance.getResources(), image);
	}

	@Override
	public final BitmapFactory.Options newBitmapOptions()
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Turning off inScaled keeps decoded bitmaps at their stored pixel size instead of scaling
		// them to screen density.
		o.inScaled = false;
		return o;
	}
}
