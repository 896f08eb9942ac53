// Stand-in for the host SDK: one row of a query result.
package com.calnelor.ultraman.metadata.domain.record;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * A query result row: the entity id and its field values by name.
 */
public class Record {

    private final Long id;

    private final Map<String, Object> values;

    public Record(Long id, Map<String, Object> values) {
        this.id = id;
        this.values = new HashMap<>(values);
    }

    public Long getId() {
        return id;
    }

    public Optional<Object> get(String field) {
        return Optional.ofNullable(values.get(field));
    }
}
