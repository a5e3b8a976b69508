/*
 * Button whose typeface comes from a font attribute, with no namespace, in its layout XML, loaded
 * through Typefaces. Loading is skipped in the layout editor and when the attribute is absent or
 * empty, and a failed load is logged while the button keeps its default face.
 */
package dorrarix.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.Typefaces;

public class FontButton extends Button {

	private String path;

	public FontButton(Context context) {
		super(context);
		init();
	}

	public FontButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		path = attrs.getAttributeValue(null, "font");
		init();
	}

	public FontButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		path = attrs.getAttributeValue(null, "font");
		init();
	}

	private void init() {
		if (!isInEditMode() && (null != path) && !"".equals(path)) {
			try {
				Typeface tf = Typefaces.get(this.getContext(), path);
				setTypeface(tf);
			} catch (Exception e) {
                ExceptionLogger.log(e);
			}
		}
	}

}
