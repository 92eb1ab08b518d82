/*
 * Gives fixed values for the default user group: id 0 and the name "All Users".
 */
package unnamed;

/**
 * The users and groups the web UI offers: the default group holds every user.
 */
public final class UserInfo {

    public static final long DEFAULT_GROUP_ID = 0;

    private UserInfo() {
    }

    public static long getDefaultGroupId() {
        return DEFAULT_GROUP_ID;
    }

    public static String getDefaultGroupName() {
        return "All Users";
    }
}
