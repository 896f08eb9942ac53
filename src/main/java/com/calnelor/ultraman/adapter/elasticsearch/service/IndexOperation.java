package com.calnelor.ultraman.adapter.elasticsearch.service;

import com.calnelor.ultraman.metadata.entity.IEntityField;

import java.util.Collection;
import java.util.Set;

/**
 * Index and mapping operations keyed by index name. Every mutating call reports its outcome as a
 * boolean; for createIndexAndCreateMapping, true means the mapping was just created rather than
 * already present.
 */
public interface IndexOperation {

  /**
   * 判断索引是否存在.
   */
  boolean indexExists(String indexName, String profile);

  /**
   * 判断所列索引是否都存在.
   */
  boolean indexExists(String profile, String... indexNames);

  /**
   * 获取所有索引.
   *
   * @param profile 租户
   */
  Set<String> getAllIndex(String profile);


  /**
   * 创建或更新索引mapping.
   *
   * @param indexName 索引名
   * @param aggregateFields 所有实例字段
   */
  boolean putMapping(String indexName, Collection<IEntityField> aggregateFields, String prefixName, String profile);

  /**
   * 新建聚合索引
   * @param indexName 聚合索引名称
   * @param aggregatedIndexs 聚合的索引
   * @param entityCode 实例Code
   * @param profile 租户
   */
  boolean joinMapping(String indexName,Set<String> aggregatedIndexs, String entityCode, String profile);

  /**
   * 为特定索引生成Mapping，如果Mapping存在则返回False,否则true
   * @param indexName 索引名称
   * @param aggregateFields 收集到的关联信息
   * @param profile 租户
   * @return true 如果Mapping不存在或者实例不存在，那么刚执行完是true，否则false
   */
  boolean createIndexAndCreateMapping(String indexName,Collection<IEntityField> aggregateFields, String profile);
}
