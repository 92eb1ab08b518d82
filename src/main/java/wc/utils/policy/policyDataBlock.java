/*
 * Reads a block policy JSON object once, at construction, into four lookup sets and answers each
 * request from them. A category number yields an Action: blocked wins over coached, and anything
 * else is ALLOW. Extensions and content types are matched without regard to case, because both the
 * stored values and the queried ones are lowercased with Locale.ROOT. The host check is a static
 * helper that needs no policy.
 */
package wc.utils.policy;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A block policy: {"blocked":[category..], "coached":[category..], "extensions":["exe"..],
 * "contenttypes":["application/x-msdownload"..]}. Categories it names neither blocked nor coached
 * are allowed.
 */
public class policyDataBlock {

    /**
     * Only ALLOW and ALLOW_REFERER count as allowed. getAction in this class yields only ALLOW,
     * BLOCK or COACH.
     */
    public enum Action {
        ALLOW, ALLOW_REFERER, BLOCK, COACH, SEARCH_TERM, BLOCK_EXTENSION, BLOCK_CONTENT, THROTTLE;

        /**
         * @return true when the request may pass
         */
        public boolean isAllowed() {
            return this == ALLOW || this == ALLOW_REFERER;
        }
    }

    private final Set<Integer> blocked = new HashSet<>();
    private final Set<Integer> coached = new HashSet<>();
    private final Set<String> extensions = new HashSet<>();
    private final Set<String> contentTypes = new HashSet<>();

    /**
     * A missing key reads as an empty array, so that set stays empty. A non-number in a category
     * array throws ClassCastException, and intValue truncates a fraction, so 3.9 is stored as 3.
     */
    public policyDataBlock(JSONObject policy) {
        for (final Object category : policy.optJSONArray("blocked", new JSONArray())) {
            blocked.add(((Number) category).intValue());
        }
        for (final Object category : policy.optJSONArray("coached", new JSONArray())) {
            coached.add(((Number) category).intValue());
        }
        for (final Object extension : policy.optJSONArray("extensions", new JSONArray())) {
            extensions.add(extension.toString().toLowerCase(Locale.ROOT));
        }
        for (final Object type : policy.optJSONArray("contenttypes", new JSONArray())) {
            contentTypes.add(type.toString().toLowerCase(Locale.ROOT));
        }
    }

    public Action getAction(int category) {
        // A category listed both as blocked and as coached gives BLOCK, because the blocked set is
        // checked first.
        return blocked.contains(category) ? Action.BLOCK : coached.contains(category) ? Action.COACH : Action.ALLOW;
    }

    /**
     * @return what the policy does with the category when it does not let it pass, else null
     */
    public Action getCategoryBlockedInfo(int category) {
        // Returns BLOCK or COACH, or null for ALLOW. getAction is evaluated twice, which is
        // harmless because the sets do not change.
        return getAction(category).isAllowed() ? null : getAction(category);
    }

    /**
     * @return what the policy does with the URL of that category
     */
    public Action isCategoryBlocked(int category, String url) {
        return getAction(category);
    }

    /**
     * @param extension a file extension without the dot
     */
    public boolean isExtensionBlocked(String extension) {
        // A null extension throws NullPointerException.
        return extensions.contains(extension.toLowerCase(Locale.ROOT));
    }

    /**
     * @param contentType a Content-Type value; its parameters (";charset=..") do not count
     */
    public boolean isContentTypeBlocked(String contentType) {
        // Only the part before the first ";" is compared, trimmed and lowercased. For example,
        // "Application/X-MSDownload; charset=binary" is looked up as "application/x-msdownload".
        return contentTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT));
    }

    /**
     * @return true for the hosts of the video site and of its playback and image servers
     */
    public static boolean isYouTubeDomain(String host) {
        // The first domain and the third match bare. The first also matches through its
        // subdomains. The last two match only through subdomains, since they are tested with a
        // leading dot. Because of that dot, a host that only ends in the same letters, without the
        // dot boundary, does not match.
        final String name = host.toLowerCase(Locale.ROOT);
        return name.equals("youtube.com") || name.endsWith(".youtube.com") || name.equals("youtu.be")
                || name.endsWith(".googlevideo.com") || name.endsWith(".ytimg.com");
    }
}
