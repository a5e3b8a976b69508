/*
 * Classifies an entry as a directory, image, PDF, text file or other, using its directory flag and
 * its file extension, which is matched against fixed lists ignoring case.
 */
package dorrarix.photos.folder.model;

import dorrarix.photos.R;

public enum EntryType {

	DIR("DIR"), IMAGE("IMAGE"), PDF("PDF"), TEXT("TEXT"), OTHER("OTHER");

	private static final String[] pdfType = new String[] { "pdf" };

	private static final String[] imageType = new String[] { "png", "jpeg", "jpg", "gif", "bmp", "webp" };

	private static final String[] textType = new String[] { "txt" };

	public static boolean compareWithList(String type, String[] list) {
		boolean result = false;
		for (String s : list) {
			if (s.equalsIgnoreCase(type)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * The path is read only for non-directories, and there it must not be null.
	 */
	public static EntryType getEntryType(String path, boolean isDir){
		EntryType type = OTHER;
		if (isDir){
			type = DIR;
		} else{
			// The extension is whatever follows the last dot anywhere in the path. So "/a.b/file"
			// gives "b/file" and becomes OTHER, and "photo." gives an empty extension, which is
			// also OTHER.
			int index = path.lastIndexOf(".");
			String ext = null;
			if (index > -1){
				ext = path.substring(index + 1);
			}
			if (ext == null || ext.length() == 0){
				type = OTHER;
			} else {
				if (compareWithList(ext, imageType)){
					type = EntryType.IMAGE;
				} else if (compareWithList(ext, pdfType)) {
					type = EntryType.PDF;
				} else if (compareWithList(ext, textType)) {
					type = EntryType.TEXT;
				} else {
					type = OTHER;
				}
			}
		}

		return type;
	}

	protected String mType;

	EntryType(String type){
		this.mType = type;
	}

	/**
	 * Compares the stored type names, which match the constant names one to one.
	 */
	public boolean equal(EntryType type){
		return getType().equals(type.getType());
	}

	public int getImageResourceID() {
		int imageResId;
		switch (this) {
		case DIR:
			imageResId = R.drawable.app_icon;
			break;
		case PDF:
			imageResId = R.drawable.app_icon;
			break;
		case TEXT:
			imageResId = R.drawable.app_icon;
			break;
		case IMAGE:
			imageResId = R.drawable.app_icon;
			break;
		case OTHER:
			imageResId = R.drawable.app_icon;
			break;
		default:
			imageResId = R.drawable.app_icon;
			break;
		}
		return imageResId;
	}

	public String getType() {
		return mType;
	}

}
