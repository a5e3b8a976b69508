package dorrarix.photos.facebook.model;

/**
 * A Facebook friend, as delivered to FriendListener. A friend is a Facebook user, so this is a
 * FacebookUser under the name the callback uses.
 */
public class FacebookFriend extends FacebookUser {
}
