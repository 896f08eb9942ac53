// Stand-in for the host SDK: the filter choosing which CDC entities an adapter receives.
package com.calnelor.ultraman.cdc.adapter;

import com.calnelor.ultraman.metadata.cdc.OqsEngineEntity;

import java.util.List;

/**
 * Keeps the entities of a CDC batch that an adapter should receive.
 */
public interface CDCFilter {

    List<OqsEngineEntity> filter(List<OqsEngineEntity> entities);
}
