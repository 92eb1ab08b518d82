/*
 * Collects metric search filters into one bool query, and add puts each filter in as a filter
 * clause or a must_not clause. The multi-value filters wrap their alternatives in a should-only
 * bool, which matches when any one alternative does. build() returns that same bool query, so
 * filters added afterwards still change it.
 */
package com.wc.reporter.metric.client.queries;

import java.time.ZonedDateTime;
import java.util.Collection;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * Builds the bool query of a metric search from filters. Each filter either includes (the
 * documents must match it) or excludes (they must not).
 */
public class MetricQueryBuilder {

    private static final String DATE_FIELD = "datetime";

    private final BoolQueryBuilder query = QueryBuilders.boolQuery();

    /**
     * The field is one of the values; no values, no filter.
     */
    public MetricQueryBuilder addTermsFilter(String field, boolean include, String... values) {
        // Empty values add nothing, so an empty exclude excludes nothing and an empty include
        // doesn't turn into a filter that matches nothing.
        return values.length == 0 ? this : add(QueryBuilders.termsQuery(field, values), include);
    }

    public MetricQueryBuilder addAppsiteFilter(Collection<String> appsites, boolean include) {
        return addTermsFilter("appsite", include, appsites.toArray(new String[0]));
    }

    /**
     * The user is one of the users; a user with '*' or '?' is a wildcard pattern.
     */
    public MetricQueryBuilder addUserFilter(boolean include, String... users) {
        if (users.length == 0) {
            return this;
        }
        BoolQueryBuilder any = QueryBuilders.boolQuery();
        for (String user : users) {
            // For example, the users "admin" and "svc-*" give a term on admin or a wildcard on
            // svc-*; the exclude form drops both.
            any.should(user.contains("*") || user.contains("?") ? QueryBuilders.wildcardQuery("user", user) : QueryBuilders.termQuery("user", user));
        }
        return add(any, include);
    }

    /**
     * The domain is one of the domains or a sub-domain of one.
     */
    public MetricQueryBuilder addDomainsFilter(Collection<String> domains, boolean include) {
        // Unlike addTermsFilter, an empty collection is not skipped here: the clause is still
        // added.
        BoolQueryBuilder any = QueryBuilders.boolQuery().should(QueryBuilders.termsQuery("domain.keyword", domains));
        domains.forEach(domain -> any.should(QueryBuilders.wildcardQuery("domain.keyword", "*." + domain)));
        return add(any, include);
    }

    /**
     * As addDomainsFilter, or the referer URL is on one of the domains or a sub-domain of one.
     */
    public MetricQueryBuilder addDomainAndRefererFilter(Collection<String> domains, boolean include) {
        // A fresh builder builds the domain part in include form and it is nested as one
        // alternative, so this call's include flag applies once to the whole.
        BoolQueryBuilder any = QueryBuilders.boolQuery().should(new MetricQueryBuilder().addDomainsFilter(domains, true).build());
        // Both patterns need a scheme before the host and a slash after it, so a referer with a
        // path on the domain itself or on a sub-domain of it matches.
        domains.forEach(domain -> any.should(QueryBuilders.wildcardQuery("referer.keyword", "*://" + domain + "/*"))
                .should(QueryBuilders.wildcardQuery("referer.keyword", "*://*." + domain + "/*")));
        return add(any, include);
    }

    public MetricQueryBuilder addDateRangeFilter(ZonedDateTime from, ZonedDateTime to) {
        return addDateRangeFilter(DATE_FIELD, from, to);
    }

    /**
     * The date field lies in [from, to].
     */
    public MetricQueryBuilder addDateRangeFilter(String field, ZonedDateTime from, ZonedDateTime to) {
        // Both ends are inclusive and sent as epoch milliseconds, so only the instants of from and
        // to count, not their zones.
        return add(QueryBuilders.rangeQuery(field).gte(from.toInstant().toEpochMilli()).lte(to.toInstant().toEpochMilli())
                .format("epoch_millis"), true);
    }

    /**
     * The date is at or after the cutoff (after) or before it (not after).
     */
    public MetricQueryBuilder addDateCheck(boolean after, ZonedDateTime cutoff) {
        // The not-after form is a must_not on the range, so documents without the date field pass
        // it too.
        return add(QueryBuilders.rangeQuery(DATE_FIELD).gte(cutoff.toInstant().toEpochMilli()).format("epoch_millis"), after);
    }

    public MetricQueryBuilder fieldExists(String field, boolean exists) {
        return add(QueryBuilders.existsQuery(field), exists);
    }

    public QueryBuilder build() {
        return query;
    }

    private MetricQueryBuilder add(QueryBuilder filter, boolean include) {
        if (include) {
            query.filter(filter);
        } else {
            query.mustNot(filter);
        }
        return this;
    }
}
