/*
 * Static gateway between the game and Android for graphics, sound, storage, preferences, network
 * state, dialogs and a few device details. init must run first, since assets, preferences, the
 * connectivity service, the renderer and the device id stay null until it does. Saved data goes to
 * a private file named by its numeric id, and loadBytes falls back to an encoded preference string
 * under the same id. Work from other threads is queued with postTask and run in batches by
 * runPendingTasks, and cleanup tasks registered for objects run from processCleanup after those
 * objects are garbage collected.
 */
package mojo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import javax.microedition.khronos.opengles.GL10;

import mojo.facebook.HttpRequest;
import mojo.facebook.HttpResponse;
import mojo.facebook.HttpTask;
import mojo.facebook.RequestListener;
import mojo.util.ObjectList;
import mojo.util.StringCodec;

public final class Platform
{
	private static GlRenderer glState;
	private static QuadRenderer renderer;
	/**
	 * Volumes for types 0 (music) and 1 (sound effects). Both are 100 until setVolume changes them.
	 */
	static int musicVolume = 100;
	static int soundVolume = 100;
	private static AssetManager assets;
	private static SharedPreferences prefs;
	private static ConnectivityManager connectivity;
	private static String language;

	private static int flags;
	private static String deviceId;
	/**
	 * Phantom references to registered objects land here after their objects are collected;
	 * processCleanup drains it.
	 */
	private static final ReferenceQueue phantomQueue = new ReferenceQueue<Object>();
	/**
	 * Keeps each phantom reference strongly reachable until its task runs, keyed by the reference
	 * itself.
	 */
	private static final HashMap cleanupActions = new HashMap();
	private static ObjectList pendingTasks = new ObjectList();
	private static String systemVersion;
	private static BitmapFactory.Options decodeOptions;
	private static MessageDigest md5;

	public static int identityHash(Object object)
	{
		return System.identityHashCode(object);
	}

	public static String getDeviceId()
	{
		return deviceId;
	}

	public static String encodeName(String str)
	{
		return Localizer.translate(str);
	}

	public static HttpTask createHttpTask(HttpRequest req, HttpResponse res, RequestListener requestListener)
	{
		if (requestListener == null)
			requestListener = new RequestListener();

		return new HttpTask(req, res, requestListener);
	}

	public static InputCallback showTextInput(String title, String message, String defaultResponse, int maxLength, int i)
	{
		return InputDialogs.showInputDialog(title, message, defaultResponse, 20);
	}

	/**
	 * Type 0 gives a SoundPlayer and type 1 a SoundEffect; any other type, or an asset that cannot
	 * be opened, gives null.
	 */
	public static LoopingSound openSound(int type, String path)
	{
		AssetFileDescriptor fd = openAssetFd(path);

		return fd == null ? null : type == 0 ? new SoundPlayer(fd) : type == 1 ? new SoundEffect(fd) : null;
	}

	public static WebDialog showWebDialog(TextStyle textstyle)
	{
		Dialog dialog = new Dialog(GameActivity.instance, android.R.style.Theme);
		Window window = dialog.getWindow();

		// Window features must be requested before setContentView.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawable(null);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		WebDialog webdialog = new WebDialog(dialog, textstyle);
		webdialog.setListener(new EventAdapter());
		dialog.setContentView(webdialog.getView());
		dialog.show();
		// Set before the dismiss listener is attached.
		GameView.surfaceReady = false;
		dialog.setOnDismissListener(new DismissListener());
		return webdialog;
	}

	public static void setVolume(int type, int volume)
	{
		switch (type)
		{
			// A new sound-effect volume is only stored; the music volume is pushed at once to the
			// player now playing, if there is one. Other types change nothing.
			case 1:
				soundVolume = volume;
				break;
			case 0:
				musicVolume = volume;
				if (SoundPlayer.active != null)
					SoundPlayer.active.applyVolume();
				break;
		}
	}

	public static void writeFile(int id, byte[] bytes)
	{
		try
		{
			// The file is named by the id in decimal, matching readFile; any I/O error is
			// swallowed and nothing is reported.
			FileOutputStream out = GameActivity.instance.openFileOutput(String.valueOf(id), Context.MODE_PRIVATE);
			out.write(bytes, 0, bytes.length);
			out.flush();
			out.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The task runs later from processCleanup; if the task itself holds obj strongly, obj is never
	 * collected and the task never runs.
	 */
	public static void registerCleanup(Object obj, Task task)
	{
		cleanupActions.put(new PhantomReference(obj, phantomQueue), task);
	}

	/**
	 * Locks on the same list that runPendingTasks holds while it runs a batch.
	 */
	public static void postTask(Runnable runnable)
	{
		synchronized (pendingTasks)
		{
			pendingTasks.add(runnable);
		}
	}

	static void init(GL10 gl)
	{
		// The renderer is built around this GL state, so the state has to be initialized first.
		glState = new GlRenderer();
		glState.init(gl);
		renderer = new QuadRenderer(glState);
		// Built for its side effects; the object is not kept here.
		new DedicatedBufferPool();

		GameActivity activity = GameActivity.instance;

		deviceId = Settings.System.getString(GameActivity.instance.getContentResolver(), "net.brinevio.udid");

		// First launch falls back to the system ANDROID_ID, then to a random UUID if that is null
		// too, and writes the result back under the same settings key so later launches read the
		// same id.
		if (deviceId == null)
		{
			deviceId = Settings.Secure.getString(GameActivity.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (deviceId == null)
				deviceId = UUID.randomUUID().toString();

			Settings.System.putString(GameActivity.instance.getContentResolver(), "net.brinevio.udid", deviceId);
		}

		language = Locale.getDefault().getLanguage();

		PackageManager pckManager = activity.getPackageManager();

		packageName = activity.getPackageName();

		try
		{
			// The result is discarded and any exception is ignored.
			pckManager.getPackageInfo(packageName, 0);
		}
		catch (Exception e)
		{
		}

		assets = activity.getAssets();

		activity.getResources();
		activity.getSystemService(Context.VIBRATOR_SERVICE);
		prefs = activity.getPreferences(Context.MODE_PRIVATE);
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		activity.getSystemService("audio");
		connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		Localizer.loadStrings();
	}

	private static String packageName;

	public static void copyBytes(byte[] sourceBytes, int sourceStart, byte[] destination, int destinationStart, int numBytes)
	{
		System.arraycopy(sourceBytes, sourceStart, destination, destinationStart, numBytes);
	}

	public static void copyChars(char[] source, int offset1, char[] target, int offset2, int count)
	{
		System.arraycopy(source, offset1, target, offset2, count);
	}

	public static void copyInts(int[] source, int offset1, int[] target, int offset2, int count)
	{
		System.arraycopy(source, offset1, target, offset2, count);
	}

	public static void copyObjects(Object[] source, int offset1, Object[] target, int offset2, int count)
	{
		System.arraycopy(source, offset1, target, offset2, count);
	}

	/**
	 * The argument is a bit index: hasFlag(2) tests value 4, the bit that enableFeature sets and
	 * disableFeature clears.
	 */
	public static boolean hasFlag(int flag)
	{
		return (flags & 1 << flag) != 0;
	}

	/**
	 * The digest object is created once and kept; digest() resets it, so each call hashes only its
	 * own range. Returns null if the platform has no MD5.
	 */
	public static byte[] md5(byte[] data, int offset, int length)
	{
		if (md5 == null)
		{
			try
			{
				md5 = MessageDigest.getInstance("MD5");
			}
			catch (Exception ex)
			{
				return null;
			}
		}

		md5.update(data, offset, length);
		return md5.digest();
	}

	public static String getModel()
	{
		return Build.MODEL;
	}

	public static void enableFeature(int n)
	{
		// Sets bit 2 (value 4) and turns on sensor 2 only when that bit was clear, so repeated
		// calls do nothing.
		int newFlags = flags | 4;
		if (flags != newFlags)
		{
			flags = newFlags;
			GameView.instance.enableSensor(2);
		}
	}

	public static void openUrl(String url)
	{
		Uri uri = Uri.parse(url);
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setData(uri);
		GameActivity.instance.startActivity(intent);
	}

	public static String getSystemVersion()
	{
		// Built on first call as "Android " plus the release string, then cached.
		if (systemVersion == null)
		{
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("Android ").append(Build.VERSION.RELEASE);
			systemVersion = stringBuilder.toString();
		}
		return systemVersion;
	}

	public static ByteReader readAsset(String path)
	{
		int offset = 0;
		ByteReader reader = null;
		try
		{
			InputStream is = assets.open(path, AssetManager.ACCESS_STREAMING);
			// The buffer is sized from available(); if the stream ends sooner the loop stops and
			// the remaining bytes stay zero. Any exception makes the method return null.
			int size = is.available();
			byte[] data = new byte[size];
			int length = size;
			while (length > 0)
			{
				int bytesRead = is.read(data, offset, length);
				if (bytesRead == -1)
				{
					break;
				}

				length -= bytesRead;
				offset += bytesRead;
			}
			is.close();
			reader = new ByteReader(data, 0, size);
		}
		catch (Exception ex)
		{
		}

		return reader;
	}

	public static void disableFeature(int n)
	{
		// Clears bit 2 (value 4) and turns sensor 2 off only when the bit was set.
		int newFlags = flags & -5;
		if (flags != newFlags)
		{
			flags = newFlags;
			GameView.instance.disableSensor(2);
		}
	}

	public static String getLanguage()
	{
		return language;
	}

	public static Image loadBitmapTexture(String path)
	{
		Bitmap bitmap = decodeBitmap(path);

		if (bitmap == null)
			return null;

		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		int textureWidth = QuadRenderer.nextPowerOfTwo(bitmapWidth);
		int textureHeight = QuadRenderer.nextPowerOfTwo(bitmapHeight);
		Texture texture = GlRenderer.createTexture(textureWidth, textureHeight, 4);

		texture.setWrapS(GL10.GL_CLAMP_TO_EDGE);
		texture.setWrapT(GL10.GL_CLAMP_TO_EDGE);
		texture.setMinFilter(GL10.GL_LINEAR);
		texture.setMagFilter(GL10.GL_LINEAR);
		// After upload the bitmap is recycled and must not be used again.
		texture.uploadBitmap(bitmap);
		bitmap.recycle();

		Image image = new Image();

		// The image keeps the bitmap's own size, not the possibly larger texture size.
		image.offsetX = 0;
		image.offsetY = 0;
		image.width = bitmapWidth;
		image.height = bitmapHeight;
		image.texture = texture;
		return image;
	}

	public static byte[] loadBytes(int id)
	{
		// The private file takes priority; the preference string under the same id is only read
		// and decoded when no file can be read.
		byte[] data = readFile(id);

		if (data == null)
		{
			String value = prefs.getString(String.valueOf(id), null);

			if (value == null)
				return null;

			data = StringCodec.decode(value);
		}

		return data;
	}

	public static int getVolume(int type)
	{
		switch (type)
		{
			// Any type other than 0 or 1 reports full volume, 100.
			default:
				return 100;

			case 0:
				return musicVolume;

			case 1:
				return soundVolume;
		}
	}

	static Bitmap decodeBitmap(String path)
	{
		Bitmap bitmap;

		InputStream is = null;

		try
		{
			is = assets.open(path, AssetManager.ACCESS_STREAMING);
			// One options object is made on first decode and reused for every later decode.
			if (decodeOptions == null)
				decodeOptions = SdkCompat.instance.newBitmapOptions();

			bitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
		}
		catch (Exception ex)
		{
			bitmap = null;
		}
		finally
		{
			// The stream is closed even when decoding throws; a failed open or decode returns
			// null.
			if (is != null)
				try
				{
					is.close();
				}
				catch (Exception e)
				{
				}
		}

		return bitmap;
	}

	public static void exit()
	{
		GameView.instance.close();
	}

	public static long uptimeMillis()
	{
		return SystemClock.uptimeMillis();
	}

	public static void log(String s)
	{
		System.out.println(s);
	}

	private static byte[] readFile(int id)
	{
		byte[] bytes = null;

		try
		{
			String name = String.valueOf(id);
			File path = GameActivity.instance.getFileStreamPath(name);

			if (path.exists())
			{
				FileInputStream fs = GameActivity.instance.openFileInput(name);
				// The buffer is sized from the file length; a missing file or any read error gives
				// null.
				int fileLength = (int) path.length();
				int offset = 0;
				bytes = new byte[fileLength];
				int length = fileLength;

				while (length > 0)
				{
					int bytesRead = fs.read(bytes, offset, length);
					if (bytesRead == -1)
					{
						break;
					}

					length -= bytesRead;
					offset += bytesRead;
				}

				fs.close();
			}
		}
		catch (Exception e)
		{
			bytes = null;
		}

		return bytes;
	}

	// Runs the cleanup task of every object that has been garbage collected
	static void processCleanup()
	{
		while (true)
		{
			// poll returns at once, so the loop ends as soon as no collected references are left.
			Object ref = phantomQueue.poll();
			if (ref == null)
				break;

			((Task) cleanupActions.remove(ref)).execute();

			((PhantomReference) ref).clear();
		}
	}

	public static void fail(String str)
	{
		throw new Error(str);
	}

	private static AssetFileDescriptor openAssetFd(String path)
	{
		AssetFileDescriptor fd = null;

		try
		{
			fd = assets.openFd(path);
		}
		catch (Exception e)
		{
		}

		return fd;
	}

	static void runPendingTasks()
	{
		// The isEmpty check skips locking when the queue is empty. Tasks run in posting order
		// while the lock is held, so postTask callers wait until the batch is done. A task posted
		// by a running task on this thread joins the batch.
		if (!pendingTasks.isEmpty())
		{
			synchronized (pendingTasks)
			{
				for (int i = 0; i < pendingTasks.size(); i++)
				{
					((Runnable) pendingTasks.get(i)).run();
				}
				pendingTasks.clear();
			}
		}
	}

	/**
	 * No active network counts as not connected.
	 */
	public static boolean isNetworkConnected()
	{
		NetworkInfo ni = connectivity.getActiveNetworkInfo();
		if (ni == null)
			return false;

		return ni.isConnected();
	}

	public static QuadRenderer getRenderer()
	{
		return renderer;
	}

	public static int getDisplayWidth()
	{
		return GameView.screenWidth;
	}

	public static int getDisplayHeight()
	{
		return GameView.screenHeight;
	}

	public static int getTargetWidth()
	{
		return GameView.targetWidth;
	}

	public static int getTargetHeight()
	{
		return GameView.targetHeight;
	}
}
