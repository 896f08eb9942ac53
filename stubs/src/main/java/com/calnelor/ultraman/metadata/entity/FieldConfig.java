// Stand-in for the host SDK: the search configuration of an entity field.
package com.calnelor.ultraman.metadata.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Field configuration; the fuzzy type is null when none is set.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FieldConfig {

    /**
     * How a string field is searched fuzzily; SEGMENTATION means word segmentation (text field).
     */
    public enum FuzzyType {
        NOT, UNKNOWN, WILDCARD, SEGMENTATION
    }

    private FuzzyType fuzzyType;
}
