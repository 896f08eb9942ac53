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
  boolean indexExists(String indexName, String typeName);

  /**
   * 判断索引1中的类型是否包含类型2.
   */
  boolean indexExists(String indexName, String... typeNames);

  /**
   * 获取前缀所有索引.
   *
   * @param indexPrefix 索引前缀
   */
  Set<String> getAllIndex(String indexPrefix);


  /**
   * 创建或更新索引mapping.
   *
   * @param indexName 索引名
   * @param aggregateFields 所有实例字段
   */
  boolean putMapping(String indexName, Collection<IEntityField> aggregateFields, String tenantCode, String entityCode);

  /**
   * 新建聚合索引
   * @param indexName 聚合索引名称
   * @param aggregatedIndexs 聚合的索引
   * @param tenantCode 租户
   * @param entityCode 实例Code
   */
  boolean joinMapping(String indexName,Set<String> aggregatedIndexs, String tenantCode, String entityCode);

  /**
   * 为特定索引生成Mapping，如果Mapping存在则返回False,否则true
   * @param indexName 索引名称
   * @param aggregateFields 收集到的关联信息
   * @param entityCode 实例名称
   * @return true 如果Mapping不存在或者实例不存在，那么刚执行完是true，否则false
   */
  boolean createIndexAndCreateMapping(String indexName,Collection<IEntityField> aggregateFields, String entityCode);
}
