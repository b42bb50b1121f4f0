/*
 * Adds multi-touch queries on top of SDK4 by forwarding each call straight to the MotionEvent.
 */
package mojo;

import android.view.MotionEvent;

/** Implementation of {@link SdkCompat} for Android SDK 5. */
public class SDK5 extends SDK4
{
	@Override
	public final int getPointerCount(MotionEvent evt)
	{
		return evt.getPointerCount();
	}

	/**
	 * MotionEvent.getX takes a pointer index, so callers should first convert a pointer id with
	 * getPointerIndex.
	 */
	@Override
	public final float getPointerX(MotionEvent evt, int ptrId)
	{
		return evt.getX(ptrId);
	}

	@Override
	public final float getPointerY(MotionEvent evt, int ptrId)
	{
		return evt.getY(ptrId);
	}

	@Override
	public final int getPointerIndex(MotionEvent evt, int ptrId)
	{
		return evt.findPointerIndex(ptrId);
	}
}
