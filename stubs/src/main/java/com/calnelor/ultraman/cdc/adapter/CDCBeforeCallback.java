// Stand-in for the host SDK: the hook that changes a CDC batch before it reaches the adapters.
package com.calnelor.ultraman.cdc.adapter;

import com.calnelor.ultraman.metadata.cdc.OqsEngineEntity;

import java.util.List;

/**
 * Pre-processing hook applied to a batch of changed entities, lowest order first.
 */
public interface CDCBeforeCallback {

    String name();

    default int getOrder() {
        return 0;
    }

    void mutate(List<OqsEngineEntity> entities);
}
