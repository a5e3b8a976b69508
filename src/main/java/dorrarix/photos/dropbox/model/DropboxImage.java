/*
 * Describes one thumbnail rendition of a Dropbox file as a URL plus pixel dimensions. The nested
 * Size enum holds each size as a "width*height" string and a short query code. getImages turns a
 * base thumbnail URL into one image per size, largest first. Instances can also be saved to and
 * restored from JSON.
 */
package dorrarix.photos.dropbox.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxImage {
	public String url;
	public int height;
	public int width;

	/**
	 * Each constant's string is parsed into width and height on every call; for example, L gives
	 * 640 wide and 480 high.
	 */
	enum Size {
		XS("32*32"), S("64*64"), M("128*128"), L("640*480"), XL("1024*768");
		private Size(String size) {
			mSize = size;
		}
		public String getSize() {
			return mSize;
		}
		public int getWidth() {
			// The asterisk is escaped because split takes a regular expression.
			String[] size = getSize().split("\\*");
			return Integer.parseInt(size[0]);
		}
		public int getHeight() {
			String[] size = getSize().split("\\*");
			return Integer.parseInt(size[1]);
		}
		/**
		 * Lowercase code appended to the thumbnail URL as the size parameter.
		 */
		public String getSizeText() {
			String sizeText = "";
			switch (this) {
			case XS:
				sizeText = "xs";
				break;
			case S:
				sizeText = "s";
				break;
			case M:
				sizeText = "m";
				break;
			case L:
				sizeText = "l";
				break;
			case XL:
				sizeText = "xl";
				break;
			}
			return sizeText;
		}
		protected String mSize;
		/**
		 * Builds a new list on each call, ordered XL, L, M, S, XS.
		 */
		public static List<Size> getDescendingSizeList() {
			List<Size> sizeList = new ArrayList<Size>();
			sizeList.add(XL);
			sizeList.add(L);
			sizeList.add(M);
			sizeList.add(S);
			sizeList.add(XS);
			return sizeList;
		}
	}
	
	public DropboxImage(String url, int width, int height) {
		this.url = url;
		this.width = width;
		this.height = height;
	}
	
	public DropboxImage(JSONObject json) throws JSONException {
		fromJson(json);
	}
	
	/**
	 * Example: base URL U with Size.M gives U?size=m at 128 by 128 pixels.
	 */
	public static DropboxImage getImage(String standardUrl, Size size) {
		String url = standardUrl + "?size=" + size.getSizeText();
		int width = size.getWidth();
		int height = size.getHeight();
		DropboxImage image = new DropboxImage(url, width, height);
		return image;
	}
	
	public static List<DropboxImage> getImages(String standardUrl) {
		List<DropboxImage> list = new ArrayList<DropboxImage>();
		for(Size size: Size.getDescendingSizeList()) {
			DropboxImage image = getImage(standardUrl, size);
			list.add(image);
		}
		return list;
	}
	
	public void fromJson(JSONObject json) throws JSONException {
		url = json.optString("url");
		// getInt throws JSONException if height or width is missing, while url falls back to an
		// empty string.
		height = json.getInt("height");
		width = json.getInt("width");
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("url", url);
		json.put("height", height);
		json.put("width", width);
		return json;
	}
}
