/*
 * Each helper makes one change to a widget view, either through RemoteViews or directly on a view
 * found under rootView. When rv is non-null it takes priority and rootView is ignored; when both
 * are null the call does nothing. A view id missing from rootView is logged, not thrown. The
 * drawable helpers turn a resource id or name into a URI through Util and then all end in
 * setImageViewUri. setTextClockText and setTypeface act only on rootView.
 */
package dorrarix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextClock;
import android.widget.TextView;

public class WidgetComponentUtil {
	/**
	 * This is the sentinel for "leave alpha unchanged", so an alpha of -1 can never be applied.
	 */
	public static final int DEFAULT_ALPHA = -1;

	public static void removeImageViewColorFilter(RemoteViews rv, View rootView,
			int drawable) {
		if (rv != null) {
			// The remote path calls setColorFilter by name with 0 (transparent), while the local
			// path calls clearColorFilter on the found view.
			rv.setInt(drawable, "setColorFilter", 0);
		} else if (rootView != null) {
			// If the id belongs to a view that is not an ImageView, this cast throws
			// ClassCastException.
			ImageView view = (ImageView) rootView.findViewById(drawable);
			if (view != null) {
				view.clearColorFilter();
			} else {
				L.e("could not find previewView: %s for coloring", drawable);
			}
		}
	}

	public static void setImageBitmap(Context ctx, RemoteViews rv,
			View rootView, String pckg, String key, Bitmap bmp) {
		// The view id is resolved by name in package pckg, then the int overload does the work.
		int resourceId = Util.getIdResource(ctx, pckg, key);
		setImageBitmap(rv, rootView, resourceId, bmp);
	}

	public static void setImageBitmap(RemoteViews rv, View rootView,
			int resourceId, Bitmap bmp) {
		if (rv != null) {
			rv.setImageViewBitmap(resourceId, bmp);
		} else if (rootView != null) {
			ImageView view = (ImageView) rootView.findViewById(resourceId);
			if (view != null) {
				view.setImageBitmap(bmp);
			} else {
				L.e("could not find view: %s for bitmap", resourceId);
			}
		}
	}

	public static void setImageViewColorFilter(RemoteViews rv, View rootView,
			int drawable, int color) {
		if (rv != null) {
			rv.setInt(drawable, "setColorFilter", color);
		} else if (rootView != null) {
			ImageView view = (ImageView) rootView.findViewById(drawable);
			if (view != null) {
				view.setColorFilter(color);
			} else {
				L.e("could not find previewView: %s for coloring", drawable);
			}
		}
	}

	public static void setImageViewDrawable(Context ctx, String pckg,
			RemoteViews rv, View rootView, int id, int resourceId) {
		// Passing DEFAULT_ALPHA sets the image without touching alpha.
		setImageViewDrawable(ctx, pckg, rv, rootView, id, resourceId,
				DEFAULT_ALPHA);
	}
	
	public static void setImageViewDrawable(Context ctx, String pckg,
			RemoteViews rv, View rootView, int id, int resourceId, int alpha) {
		Uri uri = Util.getDrawableUri(ctx, pckg, resourceId);
		L.d("setting uri - imageViewResId: %s, uri.toString(): %s, alpha: %s",
				"" + id, uri.toString(), alpha);
		setImageViewUri(rv, rootView, id, uri, alpha);
	}

	public static void setImageViewDrawable(Context ctx, String pckg,
			RemoteViews rv, View rootView, int id, String name) {
		setImageViewDrawable(ctx, pckg, rv, rootView, id, name, DEFAULT_ALPHA);
	}

	public static void setImageViewDrawable(Context ctx, String pckg,
			RemoteViews rv, View rootView, int id, String name, int alpha) {
		Uri uri = Util.getDrawableUri(ctx, pckg, name);
		L.d("setting uri - imageViewResId: %s, uri.toString(): %s, alpha: %s",
				"" + id, uri.toString(), alpha);
		setImageViewUri(rv, rootView, id, uri, alpha);
	}

	public static void setImageViewDrawable(Context ctx, String pckg,
			RemoteViews rv, View rootView, String id, String name) {
		setImageViewDrawable(ctx, pckg, rv, rootView, id, name, DEFAULT_ALPHA);
	}

	public static void setImageViewDrawable(Context ctx, String pckg,
			RemoteViews rv, View rootView, String id, String name, int alpha) {
		// Both the target view id and the drawable are resolved by name in the same package pckg.
		int imageViewId = Util.getIdResource(ctx, pckg, id);
		Uri uri = Util.getDrawableUri(ctx, pckg, name);
		L.d("setting uri - imageViewId: %s, uri.toString(): %s, alpha: %s",
				id, uri.toString(), alpha);
		setImageViewUri(rv, rootView, imageViewId, uri, alpha);
	}

	public static void setImageViewUri(RemoteViews rv, View rootView,
			int resourceId, Uri uri, int alpha) {
		if (uri.getPath().endsWith("/0")) {
			L.e("Invalid uri for: %s", resourceId);
		} else {
			if (rv != null) {
				rv.setImageViewUri(resourceId, uri);
				if (alpha != DEFAULT_ALPHA) {
					// Alpha is applied after the image and only when it differs from the sentinel;
					// setInt calls setAlpha(int), which uses the 0–255 scale.
					rv.setInt(resourceId, "setAlpha", alpha);
				}
			} else if (rootView != null) {
				ImageView view = (ImageView) rootView.findViewById(resourceId);
				if (view != null) {
					view.setImageURI(uri);
					if (alpha != DEFAULT_ALPHA) {
						// With an int argument this resolves to ImageView.setAlpha(int), the same
						// 0–255 scale that the remote path uses.
						view.setAlpha(alpha);
					}
				} else {
					L.e(
							"could not find view - id: %s, uri.toString(): %s",
							"" + resourceId, uri.toString());
				}
			}
		}
	}

	public static void setTextClockColor(RemoteViews rv, View rootView,
			int resourceId, int color) {
		// A color of 0 is refused with a warning, so fully transparent black cannot be set. Any
		// other ARGB int, including negative values such as opaque colors, passes.
		if (color != 0) {
			if (rv != null) {
				// TextClock extends TextView, so RemoteViews.setTextColor applies to it.
				rv.setTextColor(resourceId, color);
			} else if (rootView != null) {
				TextClock tc = (TextClock) rootView.findViewById(resourceId);
				if (tc != null) {
					tc.setTextColor(color);
				} else {
					L.e("could not find previewView: %s for coloring",
							resourceId);
				}
			}
		} else {
			L.w("Cannot set color, invalid: %s", color);
		}
	}

	public static void setTextClockText(RemoteViews rv, View rootView,
			int textViewId, String val) {

		// Only the local view is updated: when rv is given, nothing happens and nothing is logged.
		if (rv == null) {
			if (rootView != null) {
				TextClock tc = (TextClock) rootView.findViewById(textViewId);
				if (tc != null) {
					tc.setText(val);
				} else {
					L.e("could not find previewView: %s for val: %s",
							"" + textViewId, val);
				}
			}
		}
	}

	public static void setTextViewColor(RemoteViews rv, View rootView,
			int resourceId, int color) {
		if (color != 0) {
			if (rv != null) {
				rv.setTextColor(resourceId, color);
			} else if (rootView != null) {
				TextView tv = (TextView) rootView.findViewById(resourceId);
				if (tv != null) {
					tv.setTextColor(color);
				} else {
					L.e("could not find previewView: %s for coloring",
							resourceId);
				}
			}
		} else {
			L.w("Cannot set color, invalid: %s", color);
		}
	}

	public static void setTextViewText(RemoteViews rv, View rootView,
			int textViewId, String val) {
		if (rv != null) {
			rv.setTextViewText(textViewId, val);
		} else if (rootView != null) {
			TextView tv = (TextView) rootView.findViewById(textViewId);
			if (tv != null) {
				tv.setText(val);
			} else {
				L.e("could not find previewView: %s for val: %s", "" + textViewId,
						val);
			}
		}
	}

	public static void setTextViewText(RemoteViews rv, View rootView,
			int textViewId, String val, int color) {
		// Color is applied before text; a color of 0 only logs a warning, and the text is still
		// set.
		setTextViewColor(rv, rootView, textViewId, color);
		setTextViewText(rv, rootView, textViewId, val);
	}

	public static void setTypeface(RemoteViews rv, View rootView,
			int textViewId, Typeface tf) {
		if (rv == null) {
			if (rootView != null) {
				// The view must be a TextClock or a subclass, otherwise the cast throws; as in
				// setTextClockText, the remote path is skipped.
				TextClock tc = (TextClock) rootView.findViewById(textViewId);
				if (tc != null) {
					tc.setTypeface(tf);
				} else {
					L.e("could not find previewView: %s for val: %s",
							"" + textViewId, tf);
				}
			}
		}
	}

	public static void setViewVisibility(RemoteViews rv, View rootView,
			int resourceId, int visibility) {
		if (rv != null) {
			rv.setViewVisibility(resourceId, visibility);
		} else if (rootView != null) {
			// The lookup uses plain View, so any view type works here, unlike the ImageView and
			// TextView helpers above.
			View view = rootView.findViewById(resourceId);
			if (view != null) {
				view.setVisibility(visibility);
			} else {
				L.e("setViewVisibility: could not find previewView: %s",
						resourceId);
			}
		}
	}
}
