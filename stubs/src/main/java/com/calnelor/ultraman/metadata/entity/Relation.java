// Stand-in for the host SDK: a plain relation.
package com.calnelor.ultraman.metadata.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Plain relation: name, id of the related class and relation type.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Relation implements IRelation {

    private String name;

    private long entityClassId;

    private String relationType;
}
