/*
 * Binds IList to a native library. Apart from startList_locked, which unpacks the context into the
 * data directory, serial and encryption flag, every operation is a native method. The library is
 * loaded once, when the class initializes, and only when the system property asks for it.
 */
package wc.utils.list.exp;

import java.util.Collection;

import unnamed.AppLogger;
import unnamed.InitContext;
import wc.utils.list.nativeListPluginV7;

/**
 * The legacy list engine: a binding to the native list library. The library is loaded only when
 * wc.list.legacydll is true; LINK_ERROR tells that the load failed.
 */
public class listNativeInterface implements IList {

    private static final String LIBRARY = "wclist7";

    /**
     * Computed once when the class initializes; false when the property is not set, since no load
     * is tried then.
     */
    public static final boolean LINK_ERROR = !loadLibrary();

    private static boolean loadLibrary() {
        // The property must read "true" in any letter case; when it is missing, the default
        // "false" skips the load.
        if (!Boolean.parseBoolean(System.getProperty("wc.list.legacydll", "false"))) {
            return true;
        }
        try {
            System.loadLibrary(LIBRARY);
            return true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            AppLogger.getInstance().error("listNativeInterface", "loadLibrary", "ERROR: Unable to load the list library " + LIBRARY + ". " + e);
            return false;
        }
    }

    /**
     * @return the name of a list type
     */
    public static String getListName(int listType) {
        return nativeListPluginV7.getListTypeName(listType);
    }

    @Override
    public int startList_locked(InitContext context) {
        // Passes the context's three values to the native start and returns its code unchanged.
        return startList(context.getDirectory(), context.getSerial(), context.isEncrypted());
    }

    private native int startList(String dataDir, String serial, boolean encrypted);

    /**
     * Native methods need the library loaded; if it is not, calling one throws
     * UnsatisfiedLinkError.
     */
    @Override
    public native void startCustomList();

    @Override
    public native int stopCustomList();

    @Override
    public native int reloadList_locked();

    @Override
    public native int stopList_locked();

    @Override
    public native int getStatus();

    @Override
    public native int getStatus_locked();

    @Override
    public native String getListErrorMessage(int code);

    @Override
    public native String getListErrorMessage_locked(int code);

    @Override
    public native int loadListDirect_locked(String mappings, String catDefs, String appDefs, int listType, String key);

    @Override
    public native int getMatch(String url, String key);

    @Override
    public native int getPolicyMatch(String url, int grouping, String key);

    @Override
    public native MatchInfo[] getMatchInfo(int listType, String url, String key);

    @Override
    public native long getLastListDateLong(int listType);

    @Override
    public native Iterable<CategoryInfo> getCategories_locked();

    @Override
    public native Collection<AppSiteInfo> getAppSites_locked();

    @Override
    public native void setSerialNumber(String serialNumber);

    @Override
    public native void setEmbeddedUrlChecking_locked(boolean value);

    @Override
    public native boolean getEmbeddedUrlChecking_locked();

    @Override
    public native void setAsiaListInUse_locked(boolean value);

    @Override
    public native boolean getAsiaListInUse_locked();
}
