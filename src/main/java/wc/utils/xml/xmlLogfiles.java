package wc.utils.xml;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * A configured log source: its id, its alias, and whether it is an O365 or MDefender source.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class xmlLogfiles {

    private String uid;
    private String alias;
    private boolean o365;
    private boolean mDefender;

    public String uidGet() {
        return uid;
    }

    public String aliasGet() {
        return alias;
    }

    public boolean isO365() {
        return o365;
    }

    public boolean isMDefender() {
        return mDefender;
    }
}
