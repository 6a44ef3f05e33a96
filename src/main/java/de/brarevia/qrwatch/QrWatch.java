/*
 * Renders the current date and time, updated once per second, as a 240x240 QR code bitmap drawn on
 * a canvas. The engine calls initPhysics once and then updatePhysics repeatedly. Each call reads
 * the shared calendar, and when the second changes, calcQrCode encodes the formatted time.
 * matrixToBitmap then fills a reused pixel array, and maskCode recolors the finder and alignment
 * modules before the array is copied into a reused bitmap. doDraw paints that bitmap and, unless a
 * tap has hidden it, the encoded text on a white strip; taps from onTouchEvent are applied on the
 * next updatePhysics.
 */
package de.brarevia.qrwatch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.Locale;

import org.w3c.dom.Node;

public class QrWatch extends Watch
{
	private static final int width = 240;
	private static final int height = 240;

	private static final int clrCode = Color.rgb(0, 127, 0);
	private static final int clrPattern = Color.rgb(0, 0, 191);

	private String qrText;

	/**
	 * Holds the second that was last encoded; it is -1 until initPhysics sets it.
	 */
	private int lastSecond = -1;

	private Bitmap bitmapQrCode;

	private Paint paintText = new Paint();
	private Paint paintBitmap = new Paint();

	private int[] pixels;

	private DateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss",
			Locale.getDefault());

	private EnumMap<EncodeHintType, Object> hint = new EnumMap<EncodeHintType, Object>(
			EncodeHintType.class);

	private boolean showText = true;

	/**
	 * Set by onTouchEvent and cleared by updatePhysics, which the engine calls from its own
	 * thread, hence volatile.
	 */
	private volatile boolean wasTouched = false;

	public QrWatch(String directory, Node node)
	{
		paintText.setTextSize(22);
		paintText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		paintText.setColor(Color.RED);
		paintBitmap.setStrokeWidth(0);
		paintBitmap.setColor(Color.WHITE);

		// With no quiet zone, the only blank border is the padding left over from fitting whole
		// modules into 240 pixels; level H is the highest error correction.
		hint.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hint.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		hint.put(EncodeHintType.MARGIN, 0);
	}

	@Override
	protected void doDraw(Canvas canvas)
	{
		if (bitmapQrCode != null)
		{
			canvas.drawBitmap(bitmapQrCode, 0, 0, paintBitmap);
		}
		
		if (showText)
		{
			// The white strip runs from y=106 to y=124 across the middle, covering part of the
			// code so the red text, with its baseline at y=123, stays readable.
			canvas.drawRect(new Rect(16, height / 2 - 14, width - 16,
	                height / 2 + 4), paintBitmap);
		    canvas.drawText(qrText, 17, height / 2 + 3, paintText);
		}
		
		System.gc();
	}

	@Override
	public void initPhysics(long now)
	{
		super.initPhysics(now);
		lastSecond = calendar.get(Calendar.SECOND);
		calcQrCode();
	}

	public boolean updatePhysics(long now)
	{
		boolean change = super.updatePhysics(now);
		int curSecond = calendar.get(Calendar.SECOND);

		// The code is re-encoded only when the second changes, although updatePhysics is called
		// more often.
		if (lastSecond != curSecond)
    	{
    		change = true;
    		lastSecond = curSecond;
    		calcQrCode();
    	}

		if (wasTouched)
		{
			wasTouched = false;
			change = true;
			showText = !showText;
		}
		
		return change;
	}

	private void matrixToBitmap(BitMatrix matrix)
	{
		if (pixels == null)
	    {
			pixels = new int[width * height];
	    }
		
	    int offset = 0;

	    for (int y = 0; y < height; y++)
	    {
	      for (int x = 0; x < width; x++)
	      {
	        pixels[offset + x] = matrix.get(x, y) ? clrCode : Color.WHITE;
	      }
	      offset += width;
	    }
	    
	    maskCode();
	    
	    if (bitmapQrCode == null)
	    {
	    	bitmapQrCode = Bitmap.createBitmap(width, height,
	    			Bitmap.Config.ARGB_8888);
	    }
	    
	    bitmapQrCode.setPixels(pixels, 0, width, 0, 0, width, height);
	}

	private void calcQrCode()
	{
		QRCodeWriter writer = new QRCodeWriter();
		
		try
		{
			// qrText is updated before encoding, so if encode throws, the text shows the new time
			// over the previous bitmap.
			qrText = format.format(calendar.getTime());
			
			BitMatrix matrix = writer.encode(qrText, BarcodeFormat.QR_CODE,
					width, height, hint);

			matrixToBitmap(matrix);
		}
		catch (WriterException e)
		{
      Log.e("QrWatch", e.getMessage());
		}
	}

	// Recolors one 9x9 pixel module if it is set
	private void maskTile(int xCode, int yCode)
	{
		// This assumes 9-pixel modules starting 7 pixels in, which is a 25-module grid: module 18
		// starts at x=7+9*18=169 and module 24 ends at 232. Only the module's top-left pixel is
		// tested.
		int x0 = 7 + 9 * xCode;
		int y0 = 7 + 9 * yCode;
		int offset = x0 + y0 * width;
		int clr = pixels[offset];

		if (clr != clrCode)
		{
			return;
		}

		for (int y = 0; y < 9; y++)
		{
			for (int x = 0; x < 9; x++)
			{
				pixels[offset + x] = clrPattern;
			}
			offset += width;
		}
	}

	// Highlights the finder patterns and the alignment pattern
	private void maskCode()
	{
		// Each 7x7 block is one finder pattern: the top-left at modules 0-6, the top-right at
		// columns 18-24 and the bottom-left at rows 18-24.
		for (int y = 0; y < 7; y++)
		{
			for (int x = 0; x < 7; x++)
			{
				maskTile(x, y);
				maskTile(x + 18, y);
				maskTile(x, y + 18);
			}
		}

		// This covers the 5x5 alignment pattern at modules 16-20 in both directions.
		for (int y = 0; y < 5; y++)
		{
			for (int x = 0; x < 5; x++)
			{
				maskTile(x + 16, y + 16);
			}
		}
	}

	@Override
	protected boolean onTouchEvent(MotionEvent event)
	{
		boolean ret = false;

		switch (event.getAction())
		{
		// Claiming DOWN keeps the gesture so that UP is delivered, and the toggle happens on UP.
		case MotionEvent.ACTION_DOWN:
			ret = true;
			break;

		case MotionEvent.ACTION_UP:
			wasTouched = true;
			ret = true;
			break;
		}

		return ret;
	}
}
