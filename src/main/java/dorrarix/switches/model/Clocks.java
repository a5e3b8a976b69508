/*
 * Holds a fixed table of clock typefaces and answers lookups by id. Each getter turns the id into
 * an index by linear search and reads one field of that entry. The format-aware getters choose the
 * full or two-digit size through isFull, and the one-argument forms assume h:mm, which counts as
 * full.
 */
package dorrarix.switches.model;

public class Clocks {
	
	public static final ClockFont[] Typefaces = 
			{ 
		new ClockFont("flipclock", "fonts/flipclock.OTF", 140, 220, 80, 105, 80, -4),
		new ClockFont("serif", "fonts/serif.TTF", 120, 220, 80, 105, 80, 0),
		new ClockFont("led", "fonts/led.OTF", 125, 220, 66, 105, 66, 0),
		new ClockFont("led2", "fonts/led2.TTF", 125, 220, 66, 105, 66, 0),
		new ClockFont("led3", "fonts/led3.TTF", 132, 192, 66, 105, 66, 0),
		new ClockFont("honeycomb", "fonts/honeycomb.TTF", 90, 340, 60, 160, 60, 0),
		new ClockFont("android", "fonts/android.OTF", 112, 264, 90, 125, 90, -20),
		new ClockFont("roboto", "fonts/roboto-regular.TTF", 124, 240, 80, 114, 80, 0),
		new ClockFont("roboto_thin", "fonts/roboto-thin.TTF", 124, 240, 80, 114, 80, 0),
		new ClockFont("roboto_light", "fonts/roboto-light.TTF", 124, 240, 80, 114, 80, 0),
		new ClockFont("roboto_condensed", "fonts/roboto-condensed.TTF", 125, 240, 80, 114, 80, 0),
		new ClockFont("roboto_boldcondensed", "fonts/roboto-boldcondensed.TTF", 125, 240, 80, 114, 80, 0),
		new ClockFont("helvetica_neue", "fonts/flipclock.OTF", 132, 240, 80, 114, 80, 0),
		new ClockFont("roboto_bold", "fonts/roboto-bold.TTF", 120, 240, 80, 114, 80, 0),
		new ClockFont("roboto_black", "fonts/roboto-black.TTF", 120, 240, 80, 114, 80, 0),
		new ClockFont("roboto_hipster", "fonts/roboto-black.TTF", 124, 240, 80, 114, 80, 0),
	};
	public static String getFontPath(String id) {
		int lIdx = getIndexById(id);
		return Typefaces[lIdx].fontPath;
	}
	
	public static int getWidth( String id ) {
		return getWidth( id, "h:mm" );
	}
	
	public static int getTextSize( String id ) {
		int lIdx = getIndexById(id);
		return Typefaces[lIdx].textSize;
	}
	
	/**
	 * For example, getWidth("roboto", "KK:mm") lowercases to kk:mm, counts as full and gives 240,
	 * while the format "mm" gives widthTwoDigit, 114.
	 */
	public static int getWidth( String id, String format ) {
		int lIdx = getIndexById(id);
		boolean full = isFull( format );
		return full ? Typefaces[lIdx].width : Typefaces[lIdx].widthTwoDigit;
	}
	
	public static int getHeight( String id ) {
		return getHeight( id, "h:mm" );
	}
	
	public static int getHeight( String id, String format ) {
		int lIdx = getIndexById( id );
		boolean full = isFull( format );
		return full ? Typefaces[lIdx].height : Typefaces[lIdx].heightTwoDigit;
	}
	
	public static int getOffset( String id ) {
		int lIdx = getIndexById( id );
		return Typefaces[lIdx].offset;
	}
	
	/**
	 * An id that matches no entry, null included, falls back to index 0, the flipclock entry, so a
	 * lookup never goes out of bounds.
	 */
	protected static int getIndexById( String id ) {
		int ret = 0;
		for ( int c = 0; c < Typefaces.length; c++ ) {
			if ( Typefaces[c].id.equals(id) ) {
				return c;
			}
		}
		return ret;
	}
	
	/**
	 * Matches four hour:minute patterns without regard to case; any other string counts as
	 * two-digit, and a null format throws NullPointerException.
	 */
	protected static boolean isFull( String format ) {
		return "kk:mm".equals( format.toLowerCase() ) 
			|| "k:mm".equals( format.toLowerCase() )
			|| "h:mm".equals( format.toLowerCase() )
			|| "hh:mm".equals( format.toLowerCase() );
	}
	
}
