/*
 * Holds one account and writes it as a single XML account element.
 */
package wc.browser.accounts;

/**
 * One browser access account: a user name and the role it grants.
 */
public class browserUserAccountData {

    private final String userName;
    private final String role;

    public browserUserAccountData(String userName, String role) {
        this.userName = userName;
        this.role = role;
    }

    public String toXml() {
        return "<account username=\"" + escape(userName) + "\" role=\"" + escape(role) + "\"/>";
    }

    private static String escape(String text) {
        // & is replaced first so the entities added after it are not escaped again: a&<b becomes
        // a&amp;&lt;b. A null name or role throws NullPointerException.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
