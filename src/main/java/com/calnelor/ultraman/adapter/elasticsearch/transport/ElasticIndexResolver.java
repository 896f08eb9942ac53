package com.calnelor.ultraman.adapter.elasticsearch.transport;

import com.calnelor.ultraman.sdk.core.datasource.resolver.IndexResolver;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

/**
 * Makes an Elasticsearch client for each index data source that the host's factory reads.
 */
public class ElasticIndexResolver implements IndexResolver<RestHighLevelClient> {

    @Override
    public RestHighLevelClient resolve(String name, String address) {
        return new RestHighLevelClient(RestClient.builder(HttpHost.create(address)));
    }
}
