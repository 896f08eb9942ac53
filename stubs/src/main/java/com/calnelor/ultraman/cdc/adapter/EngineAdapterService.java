// Stand-in for the host SDK: the CDC sink adapter of a target engine.
package com.calnelor.ultraman.cdc.adapter;

import com.calnelor.ultraman.metadata.cdc.OqsEngineEntity;

import java.io.IOException;
import java.util.List;

/**
 * CDC sink for one target engine, with the filters and callbacks the host applies first.
 */
public interface EngineAdapterService {

    List<CDCFilter> getFilters();

    List<IndexUpsertBeforeCallBack> getCallBacks();

    boolean initMetadataInitStatus();

    boolean sync(List<OqsEngineEntity> entities);

    boolean saveOrUpdate(List<OqsEngineEntity> entities) throws IOException;
}
