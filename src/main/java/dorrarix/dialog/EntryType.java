/*
 * Classifies an entry as a directory, or else by the file extension after the last dot. The
 * extension is matched case-insensitively against short lists of image, PDF and text extensions,
 * and anything else is OTHER.
 */
package dorrarix.dialog;

import dorrarix.lib.R;

public enum EntryType {
	DIR ("DIR"),
	IMAGE ("IMAGE"),
	PDF ("PDF"),
	TEXT ("TEXT"),
	OTHER ("OTHER");
	protected String mType;
	private static final String[] imageType = {"png", "jpeg", "jpg","gif","bmp", "webp"};
	private static final String[] pdfType = {"pdf"};
	private static final String[] textType = {"txt"};	
	
	private EntryType(String type) {
		this.mType = type;
	}
	
	/**
	 * A null type never matches, because equalsIgnoreCase returns false for null.
	 */
	public static boolean compareWithList(String type, String[] list) {
		boolean found = false;
		for (String s : list) {
			if(s.equalsIgnoreCase(type)) {
				found = true;
				break;
			}
		}
		return found;
	}

	public String getType() {
		return mType;
	}
	
	public static EntryType getEntryType(String filePath, boolean isDir) {
		EntryType entryType = null;
		if(isDir) {
			entryType = EntryType.DIR;
		} else {
			String type = null;
			// The dot is searched in the whole path, so "/a.b/file" yields "b/file" and falls to
			// OTHER, while "photo.JPG" yields "JPG" and is IMAGE.
			int index = filePath.lastIndexOf(".");			
			if(index > -1) {
				type = filePath.substring(index+1);
			}
			// A path with no dot, or ending in a dot, gives no extension and is OTHER.
			if(type == null || type.length()==0) {
				entryType = EntryType.OTHER;
			} else if(EntryType.compareWithList(type, imageType)) {
				entryType = EntryType.IMAGE;	
			} else if(EntryType.compareWithList(type, pdfType)) {
				entryType = EntryType.PDF;	
			} else if(EntryType.compareWithList(type, textType)) {
				entryType = EntryType.TEXT;
			} else {				
				entryType = EntryType.OTHER;					
			}
		}
		
		return entryType;
	}
	
	/**
	 * TODO - add Icons
	 * Provides icon resource id based on type of entry
	 * @return the drawable resource id
	 */
	public int getImageResourceID() {
		// Every case maps to the same app icon drawable.
		int img = R.drawable.app_icon;		
		switch (this) {
			case DIR:
				img = R.drawable.app_icon;
				break;
			case IMAGE:
				img = R.drawable.app_icon;
				break;
			case PDF:
				img = R.drawable.app_icon;
				break;
			case TEXT:
				img = R.drawable.app_icon;
				break;
			case OTHER:
				img = R.drawable.app_icon;
				break;
			default:
				img = R.drawable.app_icon;
		}
		return img;
	}
	
	/**
	 * Compares by type code; a null argument raises NullPointerException.
	 */
	public boolean equal(EntryType type) {
		return (getType().equals(type.getType()));
	}
}
