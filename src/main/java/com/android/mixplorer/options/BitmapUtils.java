/*
 * Loads, resizes, crops, tints and generates bitmaps for file thumbnails. Decoding runs through
 * decodeFile or decodeStreamWithLength into decodeStreamBuffered, which closes the stream it is
 * given. The sampled decoders run two passes: a bounds-only pass fills in the image size,
 * calculateSampleSize picks a power of reduction from it, and a second pass decodes the pixels.
 * Every thumbnail path is sized against thumbSize and uses the RGB_565 options from
 * createDecodeOptions. Media helpers try reflection or embedded artwork first and return null
 * instead of throwing.
 */
package com.android.mixplorer.options;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.menu.Dimens;
import com.android.mixplorer.menu.FileTypes;
import com.android.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BitmapUtils {
	/**
	 * Read once when the class loads, so AppImpl.appContext must already be set before any member
	 * here is first used.
	 */
	public static final int thumbSize = AppImpl.appContext.getResources().getDimensionPixelSize(R.dimen.default_thumb);

	public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int outHeight = options.outHeight;
		int outWidth = options.outWidth;
		int inSampleSize = 1;
		// Uses the smaller of the two ratios, so the decoded image stays at least as large as the
		// request on one side; for 4000x3000 into 200x200, the ratios are 15 and 20, giving 15.
		if (outHeight > reqHeight || outWidth > reqWidth) {
			int ratioHeight = (int) Math.ceil((float) outHeight / reqHeight);
			int ratioWidth = (int) Math.ceil((float) outWidth / reqWidth);
			inSampleSize = ratioHeight < ratioWidth ? ratioHeight : ratioWidth;
		}
		return inSampleSize;
	}

	public static Bitmap cropToSquare(Bitmap inputBitmap) {
		if (inputBitmap == null) {
			return null;
		}

		Bitmap outputbitmap = null;
		// Centres the crop on the longer side; for 400x300, x starts at 200 - 150 = 50 and the
		// result is 300x300.
		if (inputBitmap.getWidth() >= inputBitmap.getHeight()) {

			outputbitmap = Bitmap.createBitmap(
					inputBitmap,
					inputBitmap.getWidth() / 2 - inputBitmap.getHeight() / 2, 0,
					inputBitmap.getHeight(), inputBitmap.getHeight());

		} else {

			outputbitmap = Bitmap.createBitmap(inputBitmap, 0,
					inputBitmap.getHeight() / 2 - inputBitmap.getWidth() / 2,
					inputBitmap.getWidth(), inputBitmap.getWidth());
		}

		// The input is recycled only when a new bitmap was produced, so callers must not touch the
		// input afterwards unless they get the same object back.
		if (!outputbitmap.equals(inputBitmap)) {
			inputBitmap.recycle();
		}

		return outputbitmap;

	}

	public static Bitmap scaleToSize(Bitmap inputBitmap, int side) {
		if (inputBitmap == null) {
			return null;
		}
		Bitmap outputbitmap = null;
		outputbitmap = Bitmap.createScaledBitmap(inputBitmap, side, side, true);
		return outputbitmap;
	}

	public static Bitmap compressAndReload(Bitmap bitmap, File output,
			Bitmap.CompressFormat format) {
		if (bitmap != null) {
			if (!bitmap.isRecycled()) {
				BufferedOutputStream outStream = null;
				try {
					// Deleting first means a failed compress leaves no stale image to be reloaded.
					if (output.exists()) {
						output.delete();
					}
					outStream = new BufferedOutputStream(new FileOutputStream(
							output));
					// PNG uses quality 100; any other format uses 80.
					bitmap.compress(
							format,
							format == (Bitmap.CompressFormat.PNG) ? 100
									: 80, outStream);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					IoUtils.closeQuietly(outStream);
					// The input is recycled even when writing fails, so the caller gives up
					// ownership on entry.
					bitmap.recycle();
				}
			}
			// Also reached for an already recycled bitmap, in which case whatever file is already
			// at output is decoded.
			try {
				return decodeFile(output, createDecodeOptions());
			} catch (Exception e) {
				return null;
			}
		}
		return null;

	}

	/** Decodes the file at path as an image of about thumbnail size; null when it is no image. */
	public static Bitmap loadThumb(String path) {
		return decodeSampledFile(new File(path));
	}

	public static Bitmap decodeSampledFile(File input) {

		BitmapFactory.Options options = createDecodeOptions();
		// First pass only fills outWidth and outHeight, so that the sample size can be derived
		// before pixels are allocated.
		options.inJustDecodeBounds = true;
		decodeFile(input, options);
		options.inSampleSize = calculateSampleSize(options, thumbSize,
				thumbSize);
		options.inJustDecodeBounds = false;
		Bitmap bmp = null;
		// Up to three attempts, doubling inSampleSize after each OutOfMemoryError, so 4 can become
		// 8 and then 16.
		for (int i = 0; i < 3; i++) {
			try {
				bmp = decodeFile(input, options);
				return bmp;
			} catch (OutOfMemoryError e) {
				System.gc();
				options.inSampleSize *= 2;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		return null;

	}

	public static Bitmap decodeFile(File f, BitmapFactory.Options options) {
		try {
			return decodeStreamWithLength(new FileInputStream(f), f.length(),
					options);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	
	/**
	 * The full-size decode is stretched to a thumbSize square, so aspect ratio is not kept.
	 */
	public static Bitmap decodeStream(InputStream is) {
		Bitmap bitmap = decodeStreamBuffered(is, createDecodeOptions(),
				16384);
		return scaleToSize(bitmap, thumbSize);
	}

	/**
	 * 
	 * @param is
	 *            - Input stream
	 * @param length
	 *            - Stream length; the read buffer is derived from it and
	 *            kept between 100 and 16384 bytes
	 * @return
	 */
	public static Bitmap decodeStreamWithLength(InputStream is, long length,
			BitmapFactory.Options options) {
		// Rounds down to a whole multiple of 1024 before clamping: 5000 gives 4096, 100000 gives
		// 16384, and 500 gives 0 and then 100.
		long buffer = length / 1024 * 1024;
		buffer = Math.min(buffer, 16384);
		buffer = Math.max(buffer, 100);

		return decodeStreamBuffered(is, options == null ? createDecodeOptions()
				: options, (int) buffer);
	}

	
	public static Bitmap decodeStreamBuffered(InputStream is, BitmapFactory.Options opt,
			int buffer) {
		Bitmap b = null;
		try {
			// OutOfMemoryError and any exception both yield null, and the stream is closed in
			// every case.
			b = opt == null ? BitmapFactory.decodeStream(new BufferedInputStream(is,
							buffer))
					: BitmapFactory.decodeStream(new BufferedInputStream(is,
							buffer), null, opt);

		} catch (OutOfMemoryError e) {
		} catch (Exception ex) {
		} finally {
			IoUtils.closeQuietly(is);
		}
		return b;
	}
	
	/**
	 * Two streams are needed because the bounds pass closes the first; both must supply the same
	 * bytes, and length only sizes the read buffer.
	 */
	public static Bitmap decodeSampledStream(InputStream is, InputStream is1, long length) {
		BitmapFactory.Options options = createDecodeOptions();
		options.inJustDecodeBounds = true;
		decodeStreamWithLength(is, length, options);
		options.inSampleSize = calculateSampleSize(options, thumbSize,
				thumbSize);
		options.inJustDecodeBounds = false;
		Bitmap bmp = null;
		for (int i = 0; i < 3; i++) {
			try {
				bmp = decodeStreamWithLength(is1, length, options);
				return bmp;
			} catch (OutOfMemoryError e) {
				System.gc();
				options.inSampleSize *= 2;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		return null;		
	}

	public static Bitmap createLetterBitmap(String letter) {
		// The letter must be non-empty, since charAt(0) is read; only the first character is
		// uppercased.
		letter = String.valueOf(Character.toUpperCase(letter.charAt(0)))
				+ letter.substring(1);

		int width = thumbSize;
		int height = thumbSize;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);

		Paint background = new Paint();
		background.setAntiAlias(true);
		background.setStyle(Paint.Style.FILL);
		background.setColor(Color.LTGRAY);
		canvas.drawRect(new Rect(0, 0, width, canvas.getHeight()), background);

		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		textPaint.setTextAlign(Paint.Align.CENTER);
		float textHeight;
		int textSize = 200;
		// shrink the text until it fits the bitmap width
		do {
			textPaint.setTextSize(textSize);
			textHeight = textPaint.measureText(letter);
			textSize -= 5;
		} while (textHeight >= width);

		Rect bounds = new Rect();
		// Ascent is negative, so with ascent -40 and descent 10 the baseline sits 15 pixels below
		// the centre, which centres the glyphs vertically.
		int yPos = (int) (canvas.getHeight() / 2 - ((textPaint.descent() + textPaint
				.ascent()) / 2));
		textPaint.getTextBounds(letter, 0, letter.length(), bounds);

		canvas.drawText(letter, width / 2, yPos, textPaint);

		return bitmap;
	}

	public static Bitmap createVideoThumbnail(String path, int kind)
			throws ClassNotFoundException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {

		// Looked up by reflection, so reflection failures propagate to the caller as checked
		// exceptions.
		Class<?> clazz = Class.forName("android.media.ThumbnailUtils");
		Method method = clazz.getMethod("createVideoThumbnail", new Class[] {
				String.class, int.class });
		Object bitmap = method.invoke(null, new Object[] { path, kind });
		return (Bitmap) bitmap;

	}

	
	  /**
	   * Each later colour overdraws part of the earlier ones inside the pdd inset: the second
	   * covers the right half, the third the bottom half and the fourth the bottom-right quarter.
	   * Four colours therefore fill the quadrants in reading order, two split left and right, and
	   * colours past the fourth are ignored.
	   */
	  public static Bitmap createColorGrid(Integer[] colors, int opacity, int size, int pdd){
		  Paint paint = new Paint(); 
		  Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888); 
		  Canvas canvas = new Canvas(bitmap);
		  Rect rect; 
		  int spaceSettings = pdd; 
		  int ind = 1; 
		  for (int i : colors) {
			  if (ind == 1) { 
				  rect = new Rect(spaceSettings, spaceSettings, 
						  size - spaceSettings, size - spaceSettings); 
			  } else if (ind == 2) {
				  rect = new Rect(size / 2, spaceSettings, 
						  size - spaceSettings, size - spaceSettings); 
			  } else if (ind == 3) {
				  rect = new Rect(spaceSettings, size / 2, 
						  size - spaceSettings, size - spaceSettings); 
			  } else if (ind == 4) {
				  rect = new Rect(size / 2, size / 2, 
						  size - spaceSettings,size - spaceSettings); 
			  } else {
				  break;
			  } 
			  paint.setColor(i); 
			  paint.setStrokeWidth(Dimens.SPACING_XL);
			  // Set after setColor, so opacity replaces any alpha carried in the colour value.
			  paint.setAlpha(opacity);
			  canvas.drawRect(rect, paint); 
			  ind++; } 
		  return bitmap; }
	 

	public static BitmapFactory.Options createDecodeOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inScaled = false;
		// RGB_565 uses two bytes per pixel and drops alpha; with inScaled off, no density scaling
		// is applied.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = false;
		options.inPurgeable = false;
		return options;
	}

	public static byte[] compressToBytes(Bitmap bmp, Bitmap.CompressFormat fmt,
			int quality) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(fmt, quality, baos);
		byte[] data = baos.toByteArray();
		return data;
	}

	public static Bitmap copyBitmap(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			return null;
		}

		return bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
	}
	
	public static Bitmap tintBitmap(Bitmap b, int tColor) {
		Paint paint = new Paint();
		// SRC_IN keeps the source alpha and replaces every visible pixel's colour with tColor,
		// giving a single-colour silhouette on the transparent ARGB_8888 target. The input is left
		// unrecycled.
		paint.setColorFilter(new PorterDuffColorFilter(tColor,
				PorterDuff.Mode.SRC_IN));
		Bitmap dst = Bitmap.createBitmap(b.getWidth(), b.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas();
		canvas.setBitmap(dst);
		paint.setFilterBitmap(true);
		canvas.drawBitmap(b, 0, 0, paint);
		return dst;
	}

	public static Bitmap getVideoThumbnail(String file) {
		Bitmap bmp = null;
		// Returns null for a null or empty path, and also when the reflective call fails, since
		// its exceptions are caught here.
		if (TextUtils.isEmpty(file)) {
			return bmp;
		}

		try {
			if (FileUtils.getSdkVersion() >=  8 ) {
				bmp = BitmapUtils.createVideoThumbnail(file, MediaStore.Video.Thumbnails.MICRO_KIND);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return bmp;
	}

	
	public static Bitmap getMediaThumbnail(String file) {
		Bitmap bm = null;

		// Embedded artwork is tried first on SDK 10 and up; two streams are built over one array
		// because each decode pass closes its stream.
		if (FileUtils.getSdkVersion() >=  10 ) {
			try {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(file);
				byte[] art = retriever.getEmbeddedPicture();
				if (art != null) {
					bm = BitmapUtils.decodeSampledStream(new ByteArrayInputStream(art),
							new ByteArrayInputStream(art), art.length);					
				}
			}  catch(Exception ignored){
				
			}
		}
		// Falls back to FileTypes.loadAlbumArt when there is no embedded picture, decoding failed,
		// or the SDK is older.
		if (bm == null) {
			bm = FileTypes.loadAlbumArt(file);
		}
		return bm;
	}
}
