/*
 * Gathers fixed URIs for the vendor's store listing, website, blog, privacy policy and terms of
 * service, plus store detail links for three apps, so screens can open them without building
 * strings.
 */
package dorrarix.global;

import android.net.Uri;

public class DorrarixConstants
{
    public static final Uri MARKET_DORRARIX_URI = Uri.parse("https://play.google.com/store/apps/developer?id=cloud.tv");
    public static final Uri DORRARIX_URI = Uri.parse("http://vendor.example");
    public static final Uri BLOG_DORRARIX_URI = Uri.parse("http://vendor.example/blog/");
    public static final Uri DORRARIX_PRIVACY_URI = Uri.parse("http://vendor.example/privacy-policy/");
    public static final Uri DORRARIX_TOS_URI = Uri.parse("http://vendor.example/terms-of-service/");

    /**
     * The market: scheme opens the store's detail page for the package id given in the query.
     */
    public static final Uri MARKET_CLOUDSKIPPER_URI = Uri.parse("market://details?id=dorrarix.cloudskipper");
    public static final  Uri MARKET_HDWIDGETS_URI = Uri.parse("market://details?id=dorrarix.hdwidgets");
    public static final Uri MARKET_DAYFRAME_URI = Uri.parse("market://details?id=dorrarix.dayframe");
	

}
