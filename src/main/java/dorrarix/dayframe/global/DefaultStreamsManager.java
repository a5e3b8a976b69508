/*
 * Builds the JSON descriptions of photo streams and groups them into two sets: named categories of
 * public sources on Tumblr, Flickr and 500px, and the streams for a signed-in service, which
 * become Photostream objects. getCategories calls one list builder per category. Each builder
 * calls getTumblr, getFlickr or getFiveHundredPx, which pick a per-service class's static getJson
 * by a method key and turn any exception into a logged null. getAuthStreams picks a per-service
 * JSON array and hands it to getStreams, which passes each entry to PhotostreamFactory. The class
 * keeps no instance state, so every call rebuilds its lists and JSON objects from scratch.
 */
package dorrarix.dayframe.global;

import android.content.Context;

import dorrarix.dayframe.R;
import dorrarix.dayframe.model.photostreams.Photostream;
import dorrarix.dayframe.model.photostreams.PhotostreamFactory;
import dorrarix.dayframe.model.photostreams.facebook.FacebookTaggedPhotos;
import dorrarix.dayframe.model.photostreams.fivehundredpx.FiveHundredPxAuthUser;
import dorrarix.dayframe.model.photostreams.fivehundredpx.FiveHundredPxEditors;
import dorrarix.dayframe.model.photostreams.fivehundredpx.FiveHundredPxPopular;
import dorrarix.dayframe.model.photostreams.fivehundredpx.FiveHundredPxSearch;
import dorrarix.dayframe.model.photostreams.fivehundredpx.FiveHundredPxUpcoming;
import dorrarix.dayframe.model.photostreams.flickr.FlickrCommonsSearch;
import dorrarix.dayframe.model.photostreams.flickr.FlickrContactsPhotos;
import dorrarix.dayframe.model.photostreams.flickr.FlickrSearch;
import dorrarix.dayframe.model.photostreams.flickr.FlickrUserPhotos;
import dorrarix.dayframe.model.photostreams.instagram.InstagramSelfFeed;
import dorrarix.dayframe.model.photostreams.instagram.InstagramUserPhotos;
import dorrarix.dayframe.model.photostreams.tumblr.TumblrBlogPhotos;
import dorrarix.dayframe.model.photostreams.tumblr.TumblrDashboard;
import dorrarix.dayframe.model.photostreams.tumblr.TumblrLikedPhotos;
import dorrarix.dayframe.model.photostreams.tumblr.TumblrPhotosSearch;
import dorrarix.photos.PhotoApp;
import dorrarix.photos.constant.PhotoSource;
import dorrarix.photos.flickr.model.FlickrUser;
import dorrarix.photos.tumblr.model.TumblrUser;
import dorrarix.util.ExceptionLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its methods are public or protected and non-final, so a subclass can replace single builders or
 * per-service auth arrays and still reuse getCategories, getAuthStreams and the shared key
 * constants.
 */
public class DefaultStreamsManager {
	/**
	 * Pairs one stream's JSON with a priority flag. It stores the JSON as given, so streamJson is
	 * null whenever the getTumblr, getFlickr or getFiveHundredPx call that built it caught an
	 * exception or got an unknown key.
	 */
	public static class StreamJSONWrapper {
		public JSONObject streamJson;
		/**
		 * Set to true only by the two-argument constructor. Most categories mark one entry; deep
		 * space, design, digital art, EDM, food, geek, home interior, lowbrow, men's fashion, pop
		 * music and wedding mark none, and photography marks four.
		 */
		public boolean priority;
		
		/**
		 * Defaults priority to false, so a stream has to be marked on purpose with the
		 * two-argument form.
		 */
		public StreamJSONWrapper(JSONObject streamJson){
			this(streamJson, false);
		}
		
		public StreamJSONWrapper(JSONObject streamJson, boolean priority){
			this.streamJson = streamJson;
			this.priority = priority;
		}
	}
	
	/**
	 * A selectable group of stream wrappers. The id is a fixed key, while the name comes from a
	 * string resource at build time, so only the id stays the same across locales.
	 */
	public static class Category {
		public String id;
		public String name;
		/**
		 * Always starts false in the constructor; only code outside this class can change it.
		 */
		public boolean isSelected;
		/**
		 * Holds the list object passed in, not a copy, so changes a caller makes to that list show
		 * in the category.
		 */
		public List<StreamJSONWrapper> streamsJson;
		
		public Category(String id, String name, List<StreamJSONWrapper> streamsJson){
			this.id = id;
			this.name = name;
			this.streamsJson = streamsJson;
			this.isSelected = false;
		}
	}
	
	/**
	 * Method keys compared with equals in getTumblr, getFlickr, getFiveHundredPx and getInstagram.
	 * A key a method doesn't handle makes it return null rather than throw; for example, UPCOMING
	 * passed to getTumblr gives null.
	 */
	protected static final String BLOG = "blog";
    protected static final String USER = "user";
    protected static final String POPULAR = "popular";
    protected static final String UPCOMING = "upcoming";
    protected static final String EDITORS_CHOICE = "editors_choice";
    protected static final String COMMONS_SEARCH = "commons_search";
    protected static final String SEARCH = "search";
		
	/**
	 * The first blog is the only priority entry here. Two of these blogs also appear in
	 * getDigitalArtStreams and one each in the illustration and lowbrow lists; each call builds
	 * its own JSON object for them.
	 */
	public List<StreamJSONWrapper> getAminatedGifsStreams(){
		List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
    	
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "iwdrm"), true));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "mrdiv")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "all-studioghibli")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "rrrrrrrroll")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "butzbo")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "mrgif")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "dvdp")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "romanowsky")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "waneella")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "hypsibius")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "littleplasticthings")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "greatestgifsofalltime")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "mironart")));
    	
    	return streams;
	}

	/**
	 * Mixes three services. The 500px editors' choice entry is the priority one, and the two
	 * Flickr user entries pass a user id, a display title and two icon values through to
	 * getFlickr.
	 */
	public List<StreamJSONWrapper> getArchitectureStreams(){
		
		List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "urbanlandscapes")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "designsbyfranklloydwright")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "dezeen")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "newglassworks")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "archdigest")));
		// The feature string is passed straight to FiveHundredPxEditors.getJson; it must be a
		// value that class accepts, or the exception is logged and this wrapper holds null.
		streams.add(new StreamJSONWrapper(getFiveHundredPx(EDITORS_CHOICE, "Cities & Arch"), true));
		// USER with a non-null title is the only getFlickr path that builds a user icon URL; the
		// last two strings go unchanged to FlickrUser.getUserIconUrl.
		streams.add(new StreamJSONWrapper(getFlickr(USER, "61523974@N00", "herman van hulzen", "2946", "3")));
		streams.add(new StreamJSONWrapper(getFlickr(USER, "46005255@N02", "Lord Jezzer", "1258", "2")));
		
		return streams;
	}
	
	/**
	 * Returns null only when an exception escapes the branch or getStreams. An unmatched source,
	 * including a null authSource, leaves streamJsons null and gives an empty list, as does
	 * GooglePlus through its zero-length array, so callers can tell failure (null) from "no
	 * streams" (empty).
	 */
	public List<Photostream> getAuthStreams(PhotoApp photoApp, PhotoSource authSource){
		try {
            // Stays null if no branch matches; getStreams treats a null array as empty instead of
            // failing.
            JSONObject[] streamJsons = null;
            // The constant is the receiver of equals, so a null authSource is compared safely and
            // simply matches no branch.
            if (PhotoSource.Facebook.equals(authSource)){
                streamJsons = getFacebookAuthStreams(photoApp);
            }else if (PhotoSource.Instagram.equals(authSource)){
                streamJsons = getInstagramAuthStreams();
            }else if (PhotoSource.Tumblr.equals(authSource)){
                streamJsons = getTumblrAuthStreams();
            }else if (PhotoSource.Flickr.equals(authSource)){
                streamJsons = getFlickrAuthStreams();
            }else if (PhotoSource.FiveHundredPx.equals(authSource)){
                streamJsons = getFivehundredPxAuthStreams();
            }else if (PhotoSource.GooglePlus.equals(authSource)){
                streamJsons = getGooglePlusStreams();
            }

            // The array's order carries into the returned list; for Tumblr that means dashboard
            // first, then liked photos.
            return getStreams(photoApp, streamJsons);

        } catch (Exception e) {
            // Failures are logged and printed, not rethrown, so the null below is the caller's
            // only sign that something went wrong.
            ExceptionLogger.log(e);
            e.printStackTrace();
        }
        return null;
	}
	
	/**
	 * Tumblr-only list whose first blog is the priority entry.
	 */
	public List<StreamJSONWrapper> getCarsStreams(){
		
		List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "vintageclassiccars"), true));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "asaucerfulofwheels")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "automotivated")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "carinteriors")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "coolerthanbefore")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "classyautomotive")));
		
		return streams;
	}
	
	/**
	 * Builds all 28 categories, in the order they are added, and each builder runs right away. One
	 * call therefore creates every category's JSON, including a profile picture URL lookup for
	 * every Tumblr blog through getTumblr. Ids match the resource names except the first, which
	 * uses animated_gifs_chromecast.
	 */
	public List<Category> getCategories(Context context){
		List<Category> categories = new ArrayList<Category>();
		
		// The context must not be null: getString is called on it directly, and there is no try
		// block here, so a missing resource or null context propagates to the caller.
		categories.add(new Category("animated_gifs", context.getString(R.string.animated_gifs_chromecast), getAminatedGifsStreams()));
		categories.add(new Category("lowbrow", context.getString(R.string.lowbrow), getLowbrowStreams()));
		categories.add(new Category("street_art", context.getString(R.string.street_art), getStreetArtStreams()));
		categories.add(new Category("illustration", context.getString(R.string.illustration), getIllustrationStreams()));

		categories.add(new Category("geek_culture", context.getString(R.string.geek_culture), getGeekStreams()));
		categories.add(new Category("edm_culture", context.getString(R.string.edm_culture), getEDMCultureStreams()));

		categories.add(new Category("pop_music", context.getString(R.string.pop_music), getPopMusicStreams()));

		categories.add(new Category("gaming", context.getString(R.string.gaming), getGamingStreams()));
		categories.add(new Category("design", context.getString(R.string.design), getDesignStreams()));
		categories.add(new Category("digital_art", context.getString(R.string.digital_art), getDigitalArtStreams()));

		categories.add(new Category("contemporary_art", context.getString(R.string.contemporary_art), getContemporaryArtStreams()));
		categories.add(new Category("photography", context.getString(R.string.photography), getPhotographyStreams()));
		categories.add(new Category("cinema", context.getString(R.string.cinema), getCinemaStreams()));

		categories.add(new Category("celebrities", context.getString(R.string.celebrities), getCelebritiesStreams()));
		categories.add(new Category("food", context.getString(R.string.food), getFoodStreams()));
		categories.add(new Category("fashion", context.getString(R.string.fashion), getFashionStreams()));
		categories.add(new Category("wedding", context.getString(R.string.wedding), getWeddingStreams()));
		categories.add(new Category("home_interior_design", context.getString(R.string.home_interior_design), getHomeInteriorDesignStreams()));

		categories.add(new Category("architecture", context.getString(R.string.architecture), getArchitectureStreams()));
		categories.add(new Category("cars", context.getString(R.string.cars), getCarsStreams()));

		categories.add(new Category("mens_fashion", context.getString(R.string.mens_fashion), getMensFashionStreams()));
		categories.add(new Category("sports", context.getString(R.string.sports), getSportsStreams()));

		categories.add(new Category("deep_space", context.getString(R.string.deep_space), getDeepSpaceStreams()));
		categories.add(new Category("science_and_technology", context.getString(R.string.science_and_technology), getScienceandTechnologyStreams()));
		categories.add(new Category("nature_in_action", context.getString(R.string.nature_in_action), getNatureInActionStreams()));

		categories.add(new Category("travel_and_adventure", context.getString(R.string.travel_and_adventure), getTravelAndAdventureStreams()));
		categories.add(new Category("current_world_affairs", context.getString(R.string.current_world_affairs), getCurrentWorldAffairsStreams()));

		categories.add(new Category("popular_magazines", context.getString(R.string.popular_magazines), getPopularMagazinesStreams()));

		// A fresh list each call; every Category in it starts with isSelected false.
		return categories;
	}

	/**
	 * The first Tumblr entry is the priority one; 500px editors' choice and one Flickr user round
	 * out the list.
	 */
	public List<StreamJSONWrapper> getCelebritiesStreams(){
		
		List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "awesomepeoplehangingouttogether"), true));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "theimpossiblecool")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "hodgman")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "zooeydeschanel")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "invictusmachina")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "thekeysofalicia")));
		streams.add(new StreamJSONWrapper(getFiveHundredPx(EDITORS_CHOICE, "Celebrities")));
		streams.add(new StreamJSONWrapper(getFlickr(USER, "54873020@N00", "Dave Gorman", "5452", "6")));
		
		return streams;
	}
	
	/**
	 * The priority flag sits on the second entry, so priority does not depend on position in the
	 * list.
	 */
	public List<StreamJSONWrapper> getCinemaStreams(){
		
		List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "fuckyeahdirectors")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "9filmframes"), true));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "ashthorp")));
		streams.add(new StreamJSONWrapper(getFlickr(USER, "58035492@N07", "MasterFisto", "3752", "4")));
		streams.add(new StreamJSONWrapper(getFlickr(USER, "14699216@N02", "Edgar Wright", "2849", "3")));
		
		return streams;
	}
	
	/**
	 * The priority is on the 500px popular "Fine Art" feature rather than on the editors' choice
	 * form used elsewhere.
	 */
	public List<StreamJSONWrapper> getContemporaryArtStreams(){
		
		List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "pbsarts")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "artruby")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "curate1k")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "planetaryfolklore")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "iconoclassic")));
		streams.add(new StreamJSONWrapper(getFiveHundredPx(POPULAR, "Fine Art"), true));
		streams.add(new StreamJSONWrapper(getFlickr(USER, "25905241@N06", "origamist redpaper", "3156", "4")));
		
		return streams;
	}
	
	/**
	 * Mixes Tumblr blogs, a 500px editors' choice feature (priority) and both Flickr forms: a
	 * Commons search and a user stream.
	 */
	public List<StreamJSONWrapper> getCurrentWorldAffairsStreams(){
		
		List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "soupsoup")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "reportagebygettyimages")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "guernicamag")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "united-nations")));
		streams.add(new StreamJSONWrapper(getFiveHundredPx(EDITORS_CHOICE, "Journalism"), true));
		// The two-argument getFlickr passes null title and icon values, which is fine for
		// COMMONS_SEARCH because that branch never reads them.
		streams.add(new StreamJSONWrapper(getFlickr(COMMONS_SEARCH, "Politics")));
		streams.add(new StreamJSONWrapper(getFlickr(USER, "35483578@N03", "United Nations Photo", "3202", "4")));
		
		return streams;
	}
	
	/**
	 * Two Tumblr blogs, neither marked priority.
	 */
	public List<StreamJSONWrapper> getDeepSpaceStreams(){
		
		List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "deepspaceobjects")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "spaceexp")));

		return streams;
	}
	
	/**
	 * Tumblr blogs followed by two Flickr user streams; no priority entry.
	 */
	public List<StreamJSONWrapper> getDesignStreams(){
		
		List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "thingsmagazine")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "weandthecolor")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "typeworship")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "typehunting")));
    	streams.add(new StreamJSONWrapper(getFlickr(USER, "75652279@N06", "dspn", "7032", "8")));
    	streams.add(new StreamJSONWrapper(getFlickr(USER, "61135168@N00", "Brent Couchman", "2225", "3")));
    	
    	return streams;
	}
	
	/**
	 * Both blogs are also in getAminatedGifsStreams; each call here builds new JSON objects for
	 * them.
	 */
	public List<StreamJSONWrapper> getDigitalArtStreams(){
		
		List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "waneella")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "mrdiv")));

		return streams;
	}
	
	/**
	 * Three Tumblr blogs with no priority entry.
	 */
	public List<StreamJSONWrapper> getEDMCultureStreams(){
		
		List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "skrillex")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "bassnectarofficial")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "ravetube")));
    	
    	return streams;
	}
	
	/**
	 * A single-element array from FacebookTaggedPhotos, so a Facebook sign-in gives exactly one
	 * photostream.
	 */
	protected JSONObject[] getFacebookAuthStreams(PhotoApp photoApp) {
        return new JSONObject[]{
        		FacebookTaggedPhotos.getJson()
		};
    }
	
	/**
	 * The 500px editors' choice "Fashion" feature is the priority entry; the list ends with a
	 * Flickr Commons search for the same theme.
	 */
	public List<StreamJSONWrapper> getFashionStreams(){
		List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();

		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "cfda")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "tokyo-fashion")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "apliiq")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "seutereo")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "shoelust")));
		streams.add(new StreamJSONWrapper(getFiveHundredPx(EDITORS_CHOICE, "Fashion"), true));
		streams.add(new StreamJSONWrapper(getFlickr(COMMONS_SEARCH, "fashion")));
		
		return streams;
	}
	
	/**
	 * Picks the 500px class by method key and passes the feature through. An unknown key returns
	 * null, and so does a null method, because method.equals throws a NullPointerException that
	 * the catch below handles.
	 */
	public JSONObject getFiveHundredPx(String method, final String feature) {
        try {
            // method is the receiver here, unlike in getAuthStreams, so a null key reaches the
            // catch instead of falling through.
            if(method.equals(EDITORS_CHOICE)) {
                return FiveHundredPxEditors.getJson(feature);
            }
            else if(method.equals(POPULAR)) {
                return FiveHundredPxPopular.getJson(feature);
            }
            else if(method.equals(UPCOMING)) {
                return FiveHundredPxUpcoming.getJson(feature);
            }
            else if(method.equals(SEARCH)) {
                return FiveHundredPxSearch.getJson(feature);
            }
        } catch (Exception e) {
                // The exception is swallowed, so the caller sees the same null as it does for an
                // unknown key.
                ExceptionLogger.log(e);
                e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the single stream FiveHundredPxAuthUser describes; its JSONException is passed up to
     * getAuthStreams, which logs it and returns null.
     */
    protected JSONObject[] getFivehundredPxAuthStreams() throws JSONException {
        return new JSONObject[]{
        		FiveHundredPxAuthUser.getJson()
		};
    }

    /**
     * Shortcut for the search forms. With USER it always returns null, because the title is null
     * and the USER branch requires a non-null title.
     */
    public JSONObject getFlickr(String method, final String query) {
        return getFlickr(method, query, null, null, null);
    }

    /**
     * SEARCH and COMMONS_SEARCH use only query. USER also needs a non-null title, and it builds an
     * icon URL only when query is non-null, otherwise passing a null URL on. Any other key, or
     * USER without a title, returns null.
     */
    public JSONObject getFlickr(String method, final String query, final String title, final String iconFarm, final String iconServer) {
        try {
            if(method.equals(SEARCH)) {
                return FlickrSearch.getJson(query);
            }else if(method.equals(COMMONS_SEARCH)) {
                return FlickrCommonsSearch.getJson(query);
            }else if(method.equals(USER) && title != null) {
                String iconUrl = null;
                // With a null query the icon lookup is skipped and FlickrUserPhotos gets a null
                // iconUrl instead of calling getUserIconUrl with nothing to look up.
                if (query != null){
                    iconUrl = FlickrUser.getUserIconUrl(query, iconFarm, iconServer);
                }
                return FlickrUserPhotos.getJson(query, title, iconUrl);
            }
        } catch (Exception e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
        }
        // Reached for unmatched keys, for USER without a title, and after a logged exception.
        return null;
    }

    /**
     * A single contacts-photos stream; a JSONException goes up to getAuthStreams.
     */
    protected JSONObject[] getFlickrAuthStreams() throws JSONException {
        return new JSONObject[]{
        		FlickrContactsPhotos.getJson()
		};
    }
    
    /**
     * Two Tumblr blogs and one Flickr user, with no priority entry.
     */
    public List<StreamJSONWrapper> getFoodStreams(){
    	
    	List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "vintagefoods")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "unionsquaregreenmarket")));
    	streams.add(new StreamJSONWrapper(getFlickr(USER, "62382074@N06", "Julicious", "5265", "6")));
    	
    	return streams;
    }
    
    /**
     * The priority flag is on the fourth entry, not the first.
     */
    public List<StreamJSONWrapper> getGamingStreams(){
    	
    	List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "powerglove")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "videogamenostalgia")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "kotakucom")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "gamefreaksnz"), true));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "tigsource")));

    	return streams;
    }
    
    /**
     * Eleven Tumblr blogs, none marked priority. One of them also appears in
     * getHomeInteriorDesignStreams.
     */
    public List<StreamJSONWrapper> getGeekStreams(){
    	
    	List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "superpunch2")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "tragedyseries")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "twicr")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "matchingmonsters")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "thestuntkid")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "minimaldesks")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "actorswithactionfigures")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "artmymind")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "magicfran")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "havingaface")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "amymebberson")));

    	return streams;
    }
    
    /**
     * Always a zero-length array, so a Google Plus sign-in gives an empty stream list, not null.
     */
    protected JSONObject[] getGooglePlusStreams() throws JSONException {
        return new JSONObject[0];
    }
    
    /**
     * Three Tumblr blogs with no priority entry; the first is shared with the geek list.
     */
    public List<StreamJSONWrapper> getHomeInteriorDesignStreams(){
    	
    	List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "minimaldesks")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "lamaisongray")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "wallpapermag")));
    	
    	return streams;
    }
    
    /**
     * The longest category. Its priority entry is a Tumblr blog in the middle of the list, and its
     * last entry uses Tumblr tag search instead of a blog.
     */
    public List<StreamJSONWrapper> getIllustrationStreams(){
    	
    	List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();

    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "comicbookcovers")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "anime-backgrounds")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "all-studioghibli")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "eatsleepdraw")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "rogervonbiersborn")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "theartofanimation"), true));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "drawstin")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "katie-scott")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "jeremiahketner")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "fuckyeahillustrativeart")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "eliohouse")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "thecatillustrator")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "bloodghost")));
    	// SEARCH takes getTumblr's TumblrPhotosSearch branch, which skips the profile picture
    	// lookup that BLOG entries make.
    	streams.add(new StreamJSONWrapper(getTumblr(SEARCH, "pixiv")));

    	return streams;
    }
    
    /**
     * Delegates with null title and profile picture URL. Only USER is handled, so the result
     * relies on InstagramUserPhotos accepting those nulls.
     */
    public JSONObject getInstagram(String method, final String query) {
        return getInstagram(method, query, null, null);
    }

    /**
     * Handles only USER; any other key returns null, and a null key is caught like in the other
     * builders.
     */
    public JSONObject getInstagram(String method, final String query, final String title, final String profilePicUrl) {
        try {
            if(method.equals(USER)) {
                return InstagramUserPhotos.getJson(query, title, profilePicUrl);
            }
        } catch (Exception e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
        }
        // Covers both an unmatched key and a caught exception.
        return null;
    }

    /**
     * Signed-in Instagram gives one self-feed stream. This method declares no checked exception,
     * unlike its Flickr and 500px counterparts.
     */
    protected JSONObject[] getInstagramAuthStreams() {
        return new JSONObject[]{
        		InstagramSelfFeed.getJson()
		};
    }

    /**
     * Builds a profile image address by plain concatenation: the query goes between a fixed host
     * path and a ".jpg" suffix, with no encoding or null check, so a null query becomes the text
     * "null".
     */
    public String getInstagramProfileUrl(String query) {
        return "http://images.ak.instagram.com/profiles/"+query+".jpg";
    }
    
    /**
     * Tumblr blogs plus two Flickr users, with no priority entry; one blog is shared with the
     * animated GIFs list.
     */
    public List<StreamJSONWrapper> getLowbrowStreams(){
    	
    	List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "hifructosemag")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "darksilenceinsuburbia")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "banksystreetart")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "artsyrup")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "penabranca")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "probertson")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "mironart")));
    	streams.add(new StreamJSONWrapper(getFlickr(USER, "9858985@N08", "EL DOCTOR ROBER", "8747", "9")));
    	streams.add(new StreamJSONWrapper(getFlickr(USER, "67175153@N00", "Brooke Golightly", "5521", "6")));

    	return streams;
    }
    
    /**
     * Five Tumblr blogs, none marked priority.
     */
    public List<StreamJSONWrapper> getMensFashionStreams(){
    	
    	List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "ethandesu")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "thetieguy")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "plaintshirt")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "theblackworkshop")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "styleguy")));
    	
    	return streams;
    }
    
    /**
     * The 500px "Nature" feature is priority even though it comes last; the Flickr user here is
     * also in the science list.
     */
    public List<StreamJSONWrapper> getNatureInActionStreams(){
    	
    	List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "insectlove")));
    	streams.add(new StreamJSONWrapper(getFlickr(USER, "27077560@N05", "NOAA Ocean Explorer", "5481", "6")));
    	streams.add(new StreamJSONWrapper(getFiveHundredPx(EDITORS_CHOICE, "Nature"), true));

    	return streams;
    }
    
    /**
     * The only category with four priority entries: one Tumblr blog and all three 500px lists for
     * the "All" feature.
     */
    public List<StreamJSONWrapper> getPhotographyStreams(){
    	
    	List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "photographersdirectory")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "thephotographicimage"), true));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "thingsorganizedneatly")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "hamerman")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "quantumoflight")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "lomographicsociety")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "invictusmachina")));
    	// The same feature runs through three different 500px classes, editors, upcoming and
    	// popular, chosen by the method key.
    	streams.add(new StreamJSONWrapper(getFiveHundredPx(EDITORS_CHOICE, "All"), true));
    	streams.add(new StreamJSONWrapper(getFiveHundredPx(UPCOMING, "All"), true));
    	streams.add(new StreamJSONWrapper(getFiveHundredPx(POPULAR, "All"), true));
		streams.add(new StreamJSONWrapper(getFlickr(USER, "23891093@N04", "cameronrad", "3898", "4")));

    	return streams;
    }
    
    /**
     * Tumblr blogs and one Flickr user with no priority entry.
     */
    public List<StreamJSONWrapper> getPopMusicStreams(){
    	
    	List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "mumfordandsonsblog")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "yelyahwilliams")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "actuallygrimes")));
    	streams.add(new StreamJSONWrapper(getFlickr(USER, "81684740@N00", "sigur ros", "101", "1")));
    	
    	return streams;
    }
    
    /**
     * Two Tumblr blogs; the first is the priority one.
     */
    public List<StreamJSONWrapper> getPopularMagazinesStreams(){
    	
    	List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "newyorker"), true));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "timelightbox")));
    	
    	return streams;
    }
    
    /**
     * Shares its first Flickr user with the nature list and marks the second Tumblr blog as
     * priority.
     */
    public List<StreamJSONWrapper> getScienceandTechnologyStreams(){
    	
    	List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "biocanvas")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "ohscience"), true));
    	streams.add(new StreamJSONWrapper(getFlickr(USER, "27077560@N05", "NOAA Ocean Explorer", "5481", "6")));
    	streams.add(new StreamJSONWrapper(getFlickr(USER, "89251484@N06", "Kenai Fjords National Park", "8464", "9")));
    	
    	return streams;
    }
    
    /**
     * The priority is on the 500px upcoming "Sport" feature.
     */
    public List<StreamJSONWrapper> getSportsStreams(){
    	
    	List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "xgames")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "nba")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "stadium-love-")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "vintagesportspictures")));
    	streams.add(new StreamJSONWrapper(getFiveHundredPx(UPCOMING, "Sport"), true));
    	streams.add(new StreamJSONWrapper(getFlickr(USER, "59393183@N03", "Subversive Photography", "7325", "8")));
    	
    	return streams;
    }
	
	/**
	 * Turns each JSON description into a Photostream in array order. A null array gives an empty
	 * list. Whatever the factory returns for an entry, null included, is added as is, and a
	 * factory exception stops the loop and goes up to getAuthStreams.
	 */
	protected List<Photostream> getStreams(PhotoApp photoApp, JSONObject[] photoStreamsJSON){
        List<Photostream> photoStreams = new ArrayList<Photostream>();
        // Guards the null left by an unmatched source in getAuthStreams, so that case returns an
        // empty list.
        if(photoStreamsJSON != null){
            for (JSONObject streamJson : photoStreamsJSON) {
                Photostream photoStream = PhotostreamFactory.createPhotostream(photoApp, streamJson);
                photoStreams.add(photoStream);
            }
        }
        return photoStreams;
    }
	
	/**
	 * The priority entry is the third Tumblr blog; the list also uses the 500px upcoming feature
	 * and two Flickr user streams.
	 */
	public List<StreamJSONWrapper> getStreetArtStreams(){
		
		List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();

		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "criminal-art")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "hiddenstreetsphotography")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "roaweb"), true));
		streams.add(new StreamJSONWrapper(getFiveHundredPx(UPCOMING, "Urban Exploration")));
		streams.add(new StreamJSONWrapper(getFlickr(USER, "8741489@N02", "ontherun134", "1271", "2")));
		streams.add(new StreamJSONWrapper(getFlickr(USER, "53128580@N00", "loisstavsky", "1", "1")));
		
		return streams;
	}
	
	/**
	 * The priority is on the 500px upcoming "Travel" feature, between the Tumblr and Flickr
	 * entries.
	 */
	public List<StreamJSONWrapper> getTravelAndAdventureStreams(){
		
		List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "natgeofound")));
		streams.add(new StreamJSONWrapper(getTumblr(BLOG, "travelingcolors")));
		streams.add(new StreamJSONWrapper(getFiveHundredPx(UPCOMING, "Travel"), true));
		streams.add(new StreamJSONWrapper(getFlickr(USER, "47547185@N02", "Dan Mihai", "3802", "4")));
		streams.add(new StreamJSONWrapper(getFlickr(USER, "64866038@N08", "rubberducky_me", "5276", "6")));
		
		return streams;
	}
	
	/**
	 * BLOG looks up the blog's profile picture URL and passes it with the name to
	 * TumblrBlogPhotos; SEARCH passes only the query to TumblrPhotosSearch. Any other key, a null
	 * key, or an exception from either step returns null.
	 */
	public JSONObject getTumblr(String method, final String query) {
        try {
            if(method.equals(BLOG)) {
                String bloghUrl = null;
                // A null query skips the profile picture lookup and passes a null bloghUrl, so the
                // lookup never gets a null name.
                if (query != null){
                    bloghUrl = TumblrUser.getUserProfilePicUrl(query);
                }
                return TumblrBlogPhotos.getJson(query, bloghUrl);
            }else if(method.equals(SEARCH)) {
                return TumblrPhotosSearch.getJson(query);
            }
        } catch (Exception e) {
                ExceptionLogger.log(e);
                e.printStackTrace();
        }
        // Unmatched keys and logged exceptions both end here, so a failed blog becomes a wrapper
        // with null JSON instead of breaking the category list.
        return null;
    }

    /**
     * Two entries, dashboard first and liked photos second; getStreams keeps this order, so a
     * Tumblr sign-in gives two streams.
     */
    protected JSONObject[] getTumblrAuthStreams() {
        return new JSONObject[]{
        		TumblrDashboard.getJson(),
        		TumblrLikedPhotos.getJson()
		};
    }
    
    /**
     * Three Tumblr blogs and a 500px upcoming feature, with no priority entry.
     */
    public List<StreamJSONWrapper> getWeddingStreams(){
    	
    	List<StreamJSONWrapper> streams = new ArrayList<StreamJSONWrapper>();
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "loveforweddings")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "ido-dreams")));
    	streams.add(new StreamJSONWrapper(getTumblr(BLOG, "weddings")));
    	// Unlike most 500px entries in this class, this one uses the one-argument wrapper
    	// constructor, so it is not marked priority.
    	streams.add(new StreamJSONWrapper(getFiveHundredPx(UPCOMING, "Wedding")));

    	return streams;
    }
}
