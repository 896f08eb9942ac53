// Stand-in for the host SDK: the hook run on each CDC batch before it is synced to the index.
package com.calnelor.ultraman.cdc.adapter;

import com.calnelor.ultraman.metadata.cdc.OqsEngineEntity;

import java.util.List;

/**
 * Called by the host on each batch before it is synced.
 */
public interface IndexUpsertBeforeCallBack {

    void before(List<OqsEngineEntity> entities);
}
