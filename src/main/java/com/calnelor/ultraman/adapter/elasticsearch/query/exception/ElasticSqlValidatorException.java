package com.calnelor.ultraman.adapter.elasticsearch.query.exception;

/**
 * Thrown when a plan cannot be run on Elasticsearch, e.g. one with more than two joins.
 */
public class ElasticSqlValidatorException extends RuntimeException {

    public ElasticSqlValidatorException(String message) {
        super(message);
    }
}
