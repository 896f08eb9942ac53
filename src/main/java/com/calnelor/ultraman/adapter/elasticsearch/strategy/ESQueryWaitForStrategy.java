package com.calnelor.ultraman.adapter.elasticsearch.strategy;

import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.sdk.core.calcite.oqs.strategy.QueryStrategy;

/**
 * The "wait-for" query strategy bean. It keeps the context service it is given.
 */
public class ESQueryWaitForStrategy implements QueryStrategy {

    private final ContextService contextService;

    public ESQueryWaitForStrategy(ContextService contextService) {
        this.contextService = contextService;
    }
}
