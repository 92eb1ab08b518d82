/*
 * Builds an inline Painless script whose parameters are the fields to set. The builder collects
 * field names and values, build() wraps them in a Script, and MetricUpdateRequestBuilder takes it
 * through getScript().
 */
package com.wc.reporter.metric.client.queries.scripts;

import java.util.LinkedHashMap;
import java.util.Map;

import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;

/**
 * An inline painless script that sets fields of each document's source to the given values (null
 * included).
 */
public class PainlessInlineUpdateScript {

    /**
     * The loop writes every parameter into the document source, so only listed fields change, and
     * a null value sets the field to null rather than removing it.
     */
    private static final String SOURCE = "for (def field : params.entrySet()) { ctx._source[field.getKey()] = field.getValue(); }";

    private final Script script;

    private PainlessInlineUpdateScript(Map<String, Object> fields) {
        script = new Script(ScriptType.INLINE, "painless", SOURCE, fields);
    }

    public Script getScript() {
        return script;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<String, Object> fields = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder updateField(String field, Object value) {
            // Setting a field twice keeps the last value, in the field's first position.
            fields.put(field, value);
            return this;
        }

        public PainlessInlineUpdateScript build() {
            return new PainlessInlineUpdateScript(fields);
        }
    }
}
