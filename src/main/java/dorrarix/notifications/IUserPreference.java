package dorrarix.notifications;

/**
 * Marks a notifier that shows itself only while the user's notification preference (its mPrefs)
 * allows it.
 */
public interface IUserPreference {
}
