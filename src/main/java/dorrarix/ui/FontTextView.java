/*
 * Text view whose typeface is named by a font attribute, with no namespace, in its layout XML and
 * loaded through Typefaces. Loading is skipped in the layout editor and for an absent or empty
 * attribute, and errors are logged rather than thrown.
 */
package dorrarix.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import dorrarix.util.ExceptionLogger;
import dorrarix.util.Typefaces;

public class FontTextView extends TextView {

    private String path;

    /**
     * No attributes are given here, so path stays null and init keeps the default typeface.
     */
    public FontTextView(Context context) {
        super(context);
        init();
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        path = attrs.getAttributeValue(null, "font");
        init();
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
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
