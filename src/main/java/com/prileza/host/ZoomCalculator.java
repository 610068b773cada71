/*
 * Chooses a host-side zoom factor of 1/4, 1/3, 1/2 or 1 for the real screen size, and maps zoomed
 * coordinates back to real ones. computeScale reads the real size, picks the smallest factor that
 * turns both dimensions into listed standard sizes at a high enough dpi, and stores the scaled
 * size. recompute must run before getScaledSize or the coordinate mappings reflect a zoom.
 */
package com.prileza.host;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.prileza.utils.common.WLog;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class ZoomCalculator
{
	/**
	 * 1.0 means no zoom. scaledSize is valid only after computeScale has run.
	 */
	private float scale = 1.0f;
	private final Point scaledSize = new Point();

	@SuppressWarnings("deprecation")
  	public static void getRealScreenSize(Point output)
	{
		Context context = HostApplication.getAppContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        
        // start from the display metrics
		output.x = metrics.widthPixels;
        output.y = metrics.heightPixels;
        swapIfRotated(output);

		// API 14-16: hidden raw size getters
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			try 
		    {
		        // Looked up by reflection; if either method is missing, the exception is ignored
		        // and the metrics size stays.
		        Method mGetRawW = Display.class.getMethod("getRawWidth");
		        Method mGetRawH = Display.class.getMethod("getRawHeight");
		        output.x = (Integer) mGetRawW.invoke(display);
		        output.y = (Integer) mGetRawH.invoke(display);
		        swapIfRotated(output);
		    } 
		    catch (Exception ignored) 
		    {
		    }
	    }
		
	  	// API 17+: real size
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			try
			{
	        	Method mGetRealSize = Display.class.getMethod("getRealSize", Point.class);
		        // getRealSize fills output in place with the full display size, including system
		        // bars.
		        mGetRealSize.invoke(display, output);
				swapIfRotated(output);
			}
			catch (Exception ignored)
			{
			}
		}
	}
	
	private void computeScale(boolean forced)
	{
		Context context = HostApplication.getAppContext();
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = windowManager.getDefaultDisplay();
	    
	    Point rawSize = new Point();
	    getRealScreenSize(rawSize);

	    // Reset first, so a call that picks no zoom does not keep a factor from an earlier call.
	    scale = 1.0f;
	    if (forced || Settings.isHostSideZoomEnabled(HostApplication.getAppContext()))
	    {
	    	// do not zoom screens smaller than 1000 in both dimensions
		    if (rawSize.x >= 1000 || rawSize.y >= 1000)
		    {
				// The smallest factor is tried first, so the strongest zoom that fits wins.
				// Example: 1440x2560 at 560 dpi gives 360 and 640 at 0.25, both listed, so the
				// scale is 0.25. Example: 1080x1920 at 480 dpi fails 0.25 on dpi, then 0.333334
				// gives 360 and 640.
				if (isStandardSize(0.25f, rawSize.x, rawSize.y) && metrics.densityDpi >= 500)
				{
					scale = 0.25f;
		    	}
		    	else if (isStandardSize(0.333334f, rawSize.x, rawSize.y) && metrics.densityDpi >= 400)
		    	{
		    		// Stored slightly above one third because the product is truncated.
		    		// 1080*0.333334 gives 360, while 1080*0.333333 would truncate to 359.
		    		scale = 0.333334f;
		    	}
		    	else if (isStandardSize(0.5f, rawSize.x, rawSize.y) && metrics.densityDpi >= 240)
		    	{
		    		scale = 0.5f;
		    	}
		    }
	    }
	    
	    if (!forced)
	    {
	    	// Logged only for recompute; forced checks from needsZoom stay silent.
	    	WLog.i("HostSideZoom: metrics dpi: " + metrics.densityDpi 
	    			+ ", density/scaled: " + metrics.density + "/" + metrics.scaledDensity 
	    			+ ", w,h: " + metrics.widthPixels + "x" + metrics.heightPixels 
	    			+ ", xpi,ydpi: " + metrics.xdpi + "x" + metrics.ydpi
	    	    	+ ", real w,h: " + rawSize.x + "x" + rawSize.y
	    	    	+ ", rotation: " + display.getRotation()
	    	    	+ ", ratio: " + scale);
	    }

	    // Truncated, matching the check in isStandardDimension.
	    scaledSize.x = (int) (rawSize.x * scale);
	    scaledSize.y = (int) (rawSize.y * scale);
	  }

	public static boolean needsZoom()
	{
		// Uses a fresh instance with forced set, so the zoom setting is ignored and no other
		// instance changes. The result is true when a scale other than 1 would be chosen.
		ZoomCalculator zc = new ZoomCalculator();
		zc.computeScale(true);
		return (zc.getScaledSize() != null);
	}
	
	//===========
	//= private =
	//===========

	private static boolean isStandardDimension(float scale, int size)
	{
		// sorted, as required by the binary search
		int standardSizes[] = { 240, 270, 272, 300, 320, 340, 360, 384, 400,
								    420, 450, 480, 500, 512, 525, 540, 568, 576, 600, 640, 720, 768, 800, 820, 840, 852, 854, 856, 900, 960, 980, 1000, 1024, 1050, 1080, 1136, 1152, 1200, 1280, 1440, 1536, 1600, 1680, 1920, 2000, 2048, 2160, 2560 };
		// The product is truncated before the exact match. Example: 1081 at 0.5 gives 540.5, which
		// becomes 540 and counts as standard.
		if (Arrays.binarySearch(standardSizes, (int) (size * scale)) >= 0)
			return true;
		return  false;
	}
	
	private static boolean isStandardSize(float scale, int x, int y)
	{
		// both dimensions must be standard sizes
		if (isStandardDimension(scale, x) && isStandardDimension(scale, y))
			return true;
		return false;
	}
	
	private static void swapIfRotated(Point point)
	{
	    WindowManager windowManager = (WindowManager) HostApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
	    Display display = windowManager.getDefaultDisplay();
		boolean rotated = (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270);
		if (rotated)
		{
			int tmp = point.x;
			point.x = point.y;
			point.y = tmp;
		}
	}

	public final int toRealCoordinateX(int x)
	{
		// Inverse of the zoom; divides by scale, which stays 1.0 unless a zoom was chosen. Rounded,
		// as the one-third scale is stored a little above one third.
		return Math.round(x / scale);
	}

	public final int toRealCoordinateY(int y)
	{
		// Same mapping for y; for example, at scale 0.25 a zoomed y of 640 gives 2560.
		return Math.round(y / scale);
	}
	
	public final Point getScaledSize()
	{
		// no scaled size when the scale is about 1 or 0
	    if (Math.abs(scale - 1.0f) < 0.01f || Math.abs(scale - 0.0f) < 0.01f)
	    	return null;
	    
	    // Returns the internal Point itself, so a caller that changes it changes the stored size.
	    return scaledSize;
	}

	public final void reset()
	{
		// Only the scale is reset. scaledSize keeps its old values, but getScaledSize now returns
		// null.
		scale = 1.0f;
	}
	
	public final void recompute()
	{
		// Honors the host-side zoom setting and logs the metrics used.
		computeScale(false);
	}
	
    public final float getScale()
    {
    	return scale;
    }
}
