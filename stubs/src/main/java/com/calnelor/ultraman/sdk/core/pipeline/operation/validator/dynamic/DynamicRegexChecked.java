// Stand-in for the host SDK: a tenant's regex (date format) validator.
package com.calnelor.ultraman.sdk.core.pipeline.operation.validator.dynamic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

/**
 * The date format each checked field of an entity class must follow, for one tenant.
 */
public class DynamicRegexChecked {

    @Getter
    private final String tenant;

    private final Map<String, Map<String, String>> dateFormats = new ConcurrentHashMap<>();

    public DynamicRegexChecked(String tenant) {
        this.tenant = tenant;
    }

    public void addRegexChecked(String entityCode, String fieldName, String dateFormat) {
        dateFormats.computeIfAbsent(entityCode, k -> new ConcurrentHashMap<>()).put(fieldName, dateFormat);
    }

    /**
     * The field's date format, or null when it is not checked.
     */
    public String getDateFormat(String entityCode, String fieldName) {
        Map<String, String> fields = dateFormats.get(entityCode);
        return fields == null ? null : fields.get(fieldName);
    }
}
