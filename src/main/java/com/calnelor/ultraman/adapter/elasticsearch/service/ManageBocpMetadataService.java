package com.calnelor.ultraman.adapter.elasticsearch.service;

import com.calnelor.ultraman.adapter.elasticsearch.query.dto.ElasticTenantProfile;
import com.calnelor.ultraman.metadata.entity.IEntityClass;

import io.vavr.Tuple2;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Resolves index names per tenant and entity code from cached metadata. Writes pick one index
 * using the record's attributes; searches get a pair of names.
 */
public interface ManageBocpMetadataService {

  /**
   * 更新缓存映射.
   * @param allPrefix 所有索引信息
   * @param currentIndexName 获取当前索引
   */
  void updateMetadataCache(Collection<ElasticTenantProfile> allPrefix, IEntityClass iEntityClass,
                           List<Tuple2<String, String>> currentIndexName);

  String getWriteSegmentIndex(String tenant, IEntityClass iEntityClass, Map<String, Object> attributes);

  Tuple2<String, String> getSearchSegmentIndex(String tenant, String entityCode);

  String getIndexPrefix(String tenant, String entityCode);

  List<String> getEntityClassMappingIndexs(String entityCode, IEntityClass iEntityClass);

  boolean checkPassage(String tenantCode, IEntityClass entity);
  /**
   * 创建/修改索引类型Mapping.
   * @param indexNames 索引名称
   * @param iEntityClass 类别
   */
  void createOrUpdateIndexMapping(List<Tuple2<String, String>> indexNames, IEntityClass iEntityClass, String instanceCode, String tenantCode);

  void buildRedundantFields(String tenantCode, IEntityClass iEntityClass, String strategy,
                            List<Tuple2<String, String>> currentIndexName);

  /**
   * Paired with getLoadFinish as a shared flag, so callers can check whether the metadata load has
   * finished before they resolve index names.
   */
  void setLoadFinish(boolean finish);

  boolean getLoadFinish();

  /**
   * 加载资源映射类.
   */
  void initSync();

}
