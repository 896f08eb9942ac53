// Stand-in for the host SDK: the facade to load entity classes and query records.
package com.calnelor.ultraman.sdk.core.facade;

import com.calnelor.ultraman.metadata.domain.record.Record;
import com.calnelor.ultraman.metadata.domain.vo.DataCollection;
import com.calnelor.ultraman.metadata.engine.EntityClassEngine;
import com.calnelor.ultraman.metadata.entity.IEntityClass;
import com.calnelor.ultraman.sdk.core.facade.result.QueryResult;
import com.calnelor.ultraman.sdk.core.rel.legacy.ExpQuery;

import io.vavr.control.Either;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Loads entity classes and runs legacy queries.
 */
public interface EntityFacade {

    Optional<IEntityClass> load(String id, String profile);

    EntityClassEngine getEntityClassEngine();

    /**
     * Left with a message on failure, else the matching records.
     */
    CompletableFuture<Either<QueryResult, DataCollection<Record>>> query(IEntityClass entityClass, ExpQuery query,
                                                                        Map<String, Object> hints);
}
