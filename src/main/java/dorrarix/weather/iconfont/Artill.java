/*
 * Renders a weather condition as a square bitmap by drawing one glyph of the bundled "artill" icon
 * font in white. getIcon turns the current-conditions code from WeatherUtil into an index into the
 * table from getIconMap. It lays a centered TextView out inside an off-screen RelativeLayout,
 * snapshots it through the drawing cache, then detaches the views with unbindDrawables. getLetter
 * returns the raw glyph string for callers that draw the text themselves.
 */
package dorrarix.weather.iconfont;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.Typefaces;
import dorrarix.util.Util;
import dorrarix.weather.WeatherUtil;
import dorrarix.weather.model.Weather;

public class Artill {

	public static Bitmap getIcon(Context c, Weather weather, int textSize){
		int code = 0;
		
		try {
			// If reading the code throws, code stays 0, so the glyph at index 0 is drawn instead
			// of the call failing.
			code = WeatherUtil.getCurrentWeatherAccuCode(weather);
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}
		
		// Side length of the square in pixels, two dp larger than the text size; for textSize 20
		// this is dpToPx(c, 22).
		int dimen = Util.dpToPx(c, textSize + 2);
		
		RelativeLayout baseLayout;
		TextView icon;
		String[] iconCode;
		Typeface iconFont;
		
		baseLayout = new RelativeLayout(c);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(dimen, dimen);
		baseLayout.setLayoutParams(params);
		icon = new TextView(c);
		
		iconCode = getIconMap();
		
		iconFont = Typefaces.get(c, "fonts/artill.OTF");
		
		// The TextView is added before its layout params are read so that the RelativeLayout
		// supplies RelativeLayout.LayoutParams; the cast below depends on this order.
		baseLayout.addView(icon);
		icon.setTextColor(Color.parseColor("#FFFFFF"));
		icon.setTextSize(textSize);
		icon.setIncludeFontPadding(false);
		
		// Left padding is a fifth of the text size in dp, truncated: textSize 20 gives 4 dp, and
		// textSize 12 gives 2 dp (2.4 truncated).
		icon.setPadding(Util.dpToPx(c, (int)(textSize * 0.2)), 0, 0, 0);
		
		icon.setTypeface(iconFont);
		// The code must lie in 0..44, the table size, or this lookup throws
		// ArrayIndexOutOfBoundsException.
		icon.setText(iconCode[code]);
		
		RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) icon.getLayoutParams();
		
		// -1 is the value of RelativeLayout.TRUE, which turns the centering rule on.
		rlParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		
		icon.setLayoutParams(rlParams);
		
		baseLayout.setDrawingCacheEnabled(true);
		// The layout is never attached to a window, so it is measured at exactly dimen by dimen
		// and laid out by hand before the drawing cache can hold anything.
		baseLayout.measure(
		    View.MeasureSpec.makeMeasureSpec(dimen, View.MeasureSpec.EXACTLY),
		    View.MeasureSpec.makeMeasureSpec(dimen, View.MeasureSpec.EXACTLY));
		baseLayout.layout(0, 0, baseLayout.getMeasuredWidth(),
		    baseLayout.getMeasuredHeight());
		baseLayout.buildDrawingCache(true);
		// The bitmap is taken before setDrawingCacheEnabled(false), which discards the cache.
		Bitmap bm = Bitmap.createBitmap(baseLayout.getDrawingCache());
		baseLayout.setDrawingCacheEnabled(false);
		
		unbindDrawables(baseLayout);
		System.gc();
		
		return bm;
	}
	
	/**
	 * Builds a new 45-entry table on each call, with the condition code as index and the glyph
	 * string as value; several codes share one glyph.
	 */
	protected static String[] getIconMap() {
		String[] icons = new String[45];

		icons[0] = "v";
		icons[1] = "v";
		icons[2] = "1";
		icons[3] = "1";
		icons[4] = "h";
		icons[5] = "d";
		icons[6] = "`";
		icons[7] = "s";
		icons[8] = "g";
		icons[9] = "";
		icons[10] = "";
		icons[11] = "g";
		icons[12] = "6";
		icons[13] = "4";
		icons[14] = "7";
		icons[15] = "z";
		icons[16] = "x";
		icons[17] = "x";
		icons[18] = "9";
		icons[19] = "o";
		icons[20] = "p";
		icons[21] = "p";
		icons[22] = "]";
		icons[23] = "\u2215";
		icons[24] = "*";
		icons[25] = "y";
		icons[26] = "9";
		icons[27] = "";
		icons[28] = "";
		icons[29] = "e";
		icons[30] = "v";
		icons[31] = "+";
		icons[32] = "k";
		icons[33] = "/";	
		icons[34] = "2";
		icons[35] = "2";
		icons[36] = "2";
		icons[37] = "j";
		icons[38] = "f";
		icons[39] = "8";
		icons[40] = "5";
		icons[41] = "c";
		icons[42] = "c";
		icons[43] = "[";
		icons[44] = "a";
		
		return icons;
	}
	
	/**
	 * Same bounds rule as getIcon: a code outside 0..44 throws.
	 */
	public static String getLetter(int code){
		return getIconMap()[code];
	}
	
	/**
	 * Walks the view tree depth first and clears each background drawable's callback. Each
	 * ViewGroup is emptied only after its children are visited, so getChildAt still finds them
	 * during the loop.
	 */
	protected static void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}
}
