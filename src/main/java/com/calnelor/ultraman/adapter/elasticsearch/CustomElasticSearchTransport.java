package com.calnelor.ultraman.adapter.elasticsearch;

import com.calnelor.ultraman.adapter.elasticsearch.transport.ElasticsearchTransportExecutor;
import com.calnelor.ultraman.sdk.core.datasource.route.TransportExecutor;
import com.calnelor.ultraman.sdk.core.datasource.route.dynamic.config.DynamicConfig;

import io.vavr.Tuple2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.indices.GetIndexRequest;

/**
 * Finds the indices that already exist for a base index name, so that segments created earlier
 * are picked up at start-up.
 */
public class CustomElasticSearchTransport {

    private final DynamicConfig dynamicConfig;

    private final TransportExecutor transportExecutor;

    public CustomElasticSearchTransport(DynamicConfig dynamicConfig, TransportExecutor transportExecutor) {
        this.dynamicConfig = dynamicConfig;
        this.transportExecutor = transportExecutor;
    }

    /**
     * Names of the tenant's indices that start with the base name. A failed lookup is recorded in
     * errors and gives an empty set.
     */
    public Set<String> getMatchIndexs(String baseIndexName, String tenantCode, List<Tuple2<String, String>> errors) {
        try {
            // Lenient, so that a base name with no index yet gives an empty set, not an error.
            GetIndexRequest request = new GetIndexRequest(baseIndexName.concat("*")).indicesOptions(IndicesOptions.lenientExpandOpen());
            String[] indices = ((ElasticsearchTransportExecutor) transportExecutor).executor(tenantCode).indices()
                    .get(request, RequestOptions.DEFAULT).getIndices();
            return new HashSet<>(Arrays.asList(indices));
        } catch (Exception e) {
            errors.add(new Tuple2<>(baseIndexName, e.getMessage()));
            return new HashSet<>();
        }
    }
}
