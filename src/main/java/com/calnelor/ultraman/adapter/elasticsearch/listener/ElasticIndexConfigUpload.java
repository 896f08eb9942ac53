package com.calnelor.ultraman.adapter.elasticsearch.listener;

/**
 * The bean registered as "elasticIndexConfigUpload". It is given nothing and keeps nothing.
 */
public class ElasticIndexConfigUpload {
}
