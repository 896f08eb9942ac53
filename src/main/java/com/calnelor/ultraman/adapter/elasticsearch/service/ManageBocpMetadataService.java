/*
 * Declares per-tenant (profile) operations for Elasticsearch metadata: refreshing a cached class
 * mapping, resolving write, search and prefix index names, and creating index mappings and
 * redundant fields. Several methods report failures by adding pairs to a caller-supplied errors
 * list instead of throwing, so one list can gather problems across calls.
 */
package com.calnelor.ultraman.adapter.elasticsearch.service;

import com.calnelor.ultraman.adapter.elasticsearch.query.dto.ElasticTenantProfile;
import com.calnelor.ultraman.metadata.entity.IEntityClass;

import io.vavr.Tuple2;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ManageBocpMetadataService {

  /**
   * 更新缓存映射.
   * @param elasticTenantProfiles the tenant profiles to cache the class for
   * @param errors collects the failures
   */
  void updateMetadataCache(Collection<ElasticTenantProfile> elasticTenantProfiles, IEntityClass iEntityClass,
                           List<Tuple2<String, String>> errors);

  String getWriteSegmentIndex(String profile, IEntityClass iEntityClass, Map<String, Object> attributes);

  Tuple2<String, String> getSearchSegmentIndex(String profile, String entityCode);

  String getIndexPrefix(String profile, String appCode);

  List<String> getEntityClassMappingIndexs(String profile, IEntityClass iEntityClass);

  boolean checkPassage(String profile, IEntityClass entity);
  /**
   * 创建/修改索引类型Mapping.
   * @param indexName 索引名称
   * @param iEntityClass 类别
   */
  void createOrUpdateIndexMapping(List<Tuple2<String, String>> errors, IEntityClass iEntityClass, String profile, String indexName);

  /**
   * Takes the same kind of errors list as createOrUpdateIndexMapping, so a caller can pass one
   * list to both and inspect it afterwards.
   */
  void buildRedundantFields(String profile, IEntityClass iEntityClass, String indexName,
                            List<Tuple2<String, String>> errors);

  /**
   * The load-finish flag is set and read through this pair; initSync is the declared entry point
   * for loading the resource mappings.
   */
  void setLoadFinish(boolean finish);

  boolean getLoadFinish();

  /**
   * 加载资源映射类.
   */
  void initSync();

}
