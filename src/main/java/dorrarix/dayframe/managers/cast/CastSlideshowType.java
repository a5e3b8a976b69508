/*
 * Names the slideshow styles by a string ID. getSlideshowType maps an ID back to a constant and
 * returns null for an unknown or null ID, and toString gives the ID itself.
 */
package dorrarix.dayframe.managers.cast;

public enum CastSlideshowType {

    KenBurns("kenBurns"),
	ScaleToFit("scaleToFit");

    private String mId;

    CastSlideshowType(String id) {
        mId = id;
    }
    
    public static CastSlideshowType getDefault() {
    	return CastSlideshowType.KenBurns;
    }
    
    public static CastSlideshowType getSlideshowType(String id) {
    	if (CastSlideshowType.KenBurns.getId().equals(id)) {
    		return CastSlideshowType.KenBurns;
    	} else if (CastSlideshowType.ScaleToFit.getId().equals(id)) {
    		return CastSlideshowType.ScaleToFit;
    	} else {
    		return null;
    	}
    }

    public String getId() {
        return mId;
    }
    
    @Override
    public String toString() {
    	return mId;
    }
}
