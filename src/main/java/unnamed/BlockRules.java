/*
 * Looks up the block policy named for the user and asks it about one request at a time: checkUrl
 * turns a category into an action, and isExtensionBlocked and isContentTypeBlocked test a file
 * extension and a content type. Every check goes through policy(), so the user's policy name is
 * read from the settings again on each call and no state is kept between calls.
 */
package unnamed;

import wc.utils.policy.policyDataBlock;

/**
 * Applies the user's block policy (ServiceRegistry.policies "Block") to a request's category,
 * file extension and content type.
 */
public class BlockRules {

    /**
     * The action a URL check decided on, and whether that action came from a category rule.
     */
    public static class BlockResult {

        private policyDataBlock.Action action;
        private final boolean categoryBlock;

        public BlockResult(policyDataBlock.Action action, boolean categoryBlock) {
            this.action = action;
            this.categoryBlock = categoryBlock;
        }

        public policyDataBlock.Action getAction() {
            return action;
        }

        public void setAction(policyDataBlock.Action action) {
            this.action = action;
        }

        /**
         * @return true when the action comes from the category
         */
        public boolean isCategoryBlock() {
            return categoryBlock;
        }
    }

    public BlockResult checkUrl(RequestContext context, String user, String url, int category) {
        final policyDataBlock.Action action = policy(context, user).getAction(category);
        // A category block is any action other than ALLOW, so categoryBlock is false only when the
        // category is allowed.
        return new BlockResult(action, action != policyDataBlock.Action.ALLOW);
    }

    /**
     * @param pathOrFile a URL path or a file name; the extension of its last part counts
     */
    public boolean isExtensionBlocked(String pathOrFile, String user, int category, RequestContext context) {
        // Example: "/files/report.tar.gz" gives the name "report.tar.gz" and the extension "gz";
        // "/docs/readme" has no dot and is never blocked, and a path ending in "/" leaves an empty
        // name.
        final String name = pathOrFile.substring(pathOrFile.lastIndexOf('/') + 1);
        final int dot = name.lastIndexOf('.');
        return dot >= 0 && policy(context, user).isExtensionBlocked(name.substring(dot + 1));
    }

    public boolean isContentTypeBlocked(String contentType, String path, String url, String user, int category,
            RequestContext context) {
        return contentType != null && policy(context, user).isContentTypeBlocked(contentType);
    }

    /**
     * @return the name of the user's block policy (setting "USERPOLICY.&lt;user&gt;"), else "Default"
     */
    public static Object getUserPolicy(RequestContext context, String user) {
        final String name = ServiceRegistry.getString(context, ServiceRegistry.ConfigScope.CUSTOMER_DATA, "USERPOLICY." + user);
        // An empty setting falls back to the policy named "Default".
        return name.isEmpty() ? "Default" : name;
    }

    private static policyDataBlock policy(RequestContext context, String user) {
        return ServiceRegistry.policies(context, "Block").get((String) getUserPolicy(context, user));
    }
}
