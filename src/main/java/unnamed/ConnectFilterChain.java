/*
 * Runs a fixed list of ProxyRequestFilter steps over one ProxyRequest made from the record.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The filters of CONNECT records, as one step of the record filter: a record passes when every
 * filter accepts it.
 */
public class ConnectFilterChain implements RecordPopulator {

    private final List<ProxyRequestFilter> filters = new ArrayList<>();

    @Override
    public boolean accept(HttpRequest2 record) {
        ProxyRequest req = new ProxyRequest(record);
        // Stops at the first rejecting filter, so later filters never see that record; an empty
        // chain accepts everything.
        for (ProxyRequestFilter filter : filters)
            if (!filter.accept(req)) return false;
        return true;
    }

    @Override
    public void flush() {
        filters.forEach(ProxyRequestFilter::flush);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private final ConnectFilterChain chain = new ConnectFilterChain();

        public Builder add(ProxyRequestFilter filter) {
            // build() returns this same chain, so an add after build still changes it.
            chain.filters.add(filter);
            return this;
        }

        public ConnectFilterChain build() {
            return chain;
        }
    }
}
