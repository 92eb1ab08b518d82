/*
 * Keeps one shared list of browser access accounts, reached through getInstance(); accounts are
 * only ever added, never removed.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import wc.browser.accounts.browserUserAccountData;

/**
 * The browser access accounts held by the server. BrowserAccountXmlWriter saves them to the
 * database file.
 */
public final class BrowserAccountStore {

    private static final BrowserAccountStore INSTANCE = new BrowserAccountStore();

    /**
     * Guarded by this object's monitor; every method that touches it is synchronized.
     */
    private final List<browserUserAccountData> accounts = new ArrayList<>();

    private BrowserAccountStore() {
    }

    public static BrowserAccountStore getInstance() {
        return INSTANCE;
    }

    /**
     * @return the name of the accounts file in the database folder
     */
    public static String getDatabaseFile() {
        return "browserUserAccounts.xml";
    }

    public synchronized void addAccount(browserUserAccountData account) {
        accounts.add(account);
    }

    public synchronized int countAccounts() {
        return accounts.size();
    }

    public synchronized List<browserUserAccountData> getAccounts() {
        // Returns a copy, so a caller can iterate it while other threads add accounts.
        return new ArrayList<>(accounts);
    }
}
