/*
 * Holds the drawing metrics for one clock typeface: its id, the font asset path, the text size,
 * the width and height for full and two-digit formats, and an offset.
 */
package dorrarix.switches.model;

public class ClockFont {

	public String id;
	public String fontPath;
	public int textSize;
	public int width;
	public int height;
	public int widthTwoDigit;
	public int heightTwoDigit;
	public int offset;

	public ClockFont(String id, String fontPath, int textSize, int width, int height, int widthTwoDigit, int heightTwoDigit, int offset) {
		this.id = id;
		this.fontPath = fontPath;
		this.textSize = textSize;
		this.width = width;
		this.height = height;
		this.widthTwoDigit = widthTwoDigit;
		this.heightTwoDigit = heightTwoDigit;
		this.offset = offset;
	}

}
