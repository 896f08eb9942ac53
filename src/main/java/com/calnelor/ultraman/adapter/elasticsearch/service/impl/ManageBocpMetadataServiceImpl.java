/*
 * Keeps per-tenant caches, held in BocpMetabaseCacheUtils, of which Elasticsearch indexes and
 * which sync settings belong to each entity class. It also creates or updates those indexes'
 * mappings through IndexOperation. updateMetadataCache fills both caches from tenant profiles.
 * getWriteSegmentIndex and getSearchSegmentIndex later read them to pick the index for writing or
 * searching a record, creating a missing index on the way. When segmentation is on, the index is
 * chosen by year or by quarter, computed from a field value of the record. The volatile loadFinish
 * flag gates the work: the public lookups spin until setLoadFinish(true) is called, and a
 * 30-second Akka tick started in afterPropertiesSet recreates missing unsegmented indexes only
 * after that.
 */
package com.calnelor.ultraman.adapter.elasticsearch.service.impl;

import akka.stream.ActorMaterializer;
import akka.stream.javadsl.Source;

import com.google.common.collect.Sets;
import com.calnelor.ultraman.adapter.elasticsearch.CustomElasticSearchTransport;
import com.calnelor.ultraman.adapter.elasticsearch.query.dto.ElasticTenantProfile;
import com.calnelor.ultraman.adapter.elasticsearch.query.po.BocpElasticConfigPo;
import com.calnelor.ultraman.adapter.elasticsearch.service.IndexOperation;
import com.calnelor.ultraman.adapter.elasticsearch.service.ManageBocpMetadataService;
import com.calnelor.ultraman.adapter.elasticsearch.service.constant.SegmentFieldType;
import com.calnelor.ultraman.adapter.elasticsearch.service.constant.SegmentIndexRule;
import com.calnelor.ultraman.adapter.elasticsearch.service.utils.BocpMetabaseCacheUtils;
import com.calnelor.ultraman.adapter.elasticsearch.utils.DynamicConfigUtils;
import com.calnelor.ultraman.cdc.utils.TimeWaitUtils;
import com.calnelor.ultraman.metadata.engine.EntityClassEngine;
import com.calnelor.ultraman.metadata.entity.IEntityClass;
import com.calnelor.ultraman.metadata.entity.IEntityField;
import com.calnelor.ultraman.sdk.core.datasource.route.dynamic.config.DynamicConfig;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;

/**
 * The two caches are the per-profile maps returned by BocpMetabaseCacheUtils. One maps entity id
 * to a map from suffix key to index name; the other maps entity id to its BocpElasticConfigPo.
 * Code here puts entries straight into those returned maps, so they are shared state.
 */
public class ManageBocpMetadataServiceImpl implements ManageBocpMetadataService, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(ManageBocpMetadataServiceImpl.class);

    /**
     * Used for every index existence check and every mapping call except the periodic listing of
     * all indexes, which goes through indexOperation.
     */
    @Autowired
    private IndexOperation engineAdapterService;

    @Autowired
    private DynamicConfig dynamicConfig;

    @Resource
    private ApplicationContext applicationContext;

    @Autowired
    private CustomElasticSearchTransport customElasticSearchTransport;

    /**
     * Has the same type as engineAdapterService but is used only by sync() to list the indexes
     * that exist for a profile.
     */
    @Autowired
    private IndexOperation indexOperation;

    @Autowired
    private EntityClassEngine entityClassEngine;

    @Autowired
    private ActorMaterializer mat;

    /**
     * The element each tick emits; the consumer in initSync ignores its value.
     */
    private static int TICK = 0;

    /**
     * Besides storing the service, wires this instance back into an ElasticSearchServiceImpl so
     * the two reference each other. Spring's field injection above sets the field directly, so the
     * back-reference exists only when this setter is called.
     */
    public void setEngineAdapterService(IndexOperation engineAdapterService) {
        this.engineAdapterService = engineAdapterService;
        if (engineAdapterService instanceof ElasticSearchServiceImpl) {
            ((ElasticSearchServiceImpl) engineAdapterService).setManageBocpMetadataService(this);
        }
    }

    public void setDynamicConfig(DynamicConfig dynamicConfig) {
        this.dynamicConfig = dynamicConfig;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void setCustomElasticSearchTransport(CustomElasticSearchTransport customElasticSearchTransport) {
        this.customElasticSearchTransport = customElasticSearchTransport;
    }

    public void setEntityClassEngine(EntityClassEngine entityClassEngine) {
        this.entityClassEngine = entityClassEngine;
    }

    /**
     * Volatile so that a setLoadFinish call from one thread is seen by threads spinning in
     * loadFinish() and by the tick thread running sync().
     */
    private volatile boolean loadFinish = false;


    /**
     * Errors go into the caller's list instead of being thrown, keyed by entity id. Because the
     * try wraps the whole tenant loop, a throw for one tenant skips every tenant after it.
     */
    @Override
    public void updateMetadataCache(Collection<ElasticTenantProfile> elasticTenantProfiles, IEntityClass iEntityClass, List<Tuple2<String, String>> errors) {
        try {
            // With no tenant profiles the entity gets one unsegmented index under the "default"
            // profile.
            if (elasticTenantProfiles.isEmpty()) {
                String profile = "default";
                String indexName = getIndexName(profile, iEntityClass);
                createOrUpdateIndexMapping(errors, iEntityClass, profile, indexName);
                BocpElasticConfigPo bocpElasticConfigPo = BocpElasticConfigPo.builder()
                        .enableSegment(false)
                        .enableSync(true)
                        .entityClassCode(iEntityClass.code())
                        .entityClassId(iEntityClass.id())
                        .tenantCode(profile)
                        .build();
                Map<String, String> currentSegmentIndexs = new HashMap<>();
                currentSegmentIndexs.put(indexName, indexName);
                updateMetadataCache(iEntityClass, profile, currentSegmentIndexs, bocpElasticConfigPo);
            } else {
                elasticTenantProfiles.stream().forEach(tenantProfile -> {
                    // Tenants with an empty code are skipped and get no cache entries.
                    if (!StringUtils.isEmpty(tenantProfile.getTenantCode())) {
                        String profile = tenantProfile.getTenantCode();
                        // The base name is used only to build and match segment names; the
                        // unsegmented branch replaces it with getIndexName, which can differ by
                        // going through dynamic config.
                        String indexName = genBaseIndexName(profile, iEntityClass);
                        SegmentIndexRule segmentIndexRule = null;
                        Map<String, String> currentSegmentIndexs = new HashMap<>();
                        if (tenantProfile.isEnableSegment()) {
                            // Segmentation needs a non-null rule here; any value other than
                            // "quarter" ends up as YEAR.
                            segmentIndexRule = getSegmentIndexRule(tenantProfile.getSegmentRule().toLowerCase(Locale.ROOT));
                            // For example, tenant "T1", app "crm" and code "Order" give the base
                            // "t1_crm_order". The year pattern then accepts "t1_crm_order_2023_"
                            // plus the year rule name, and captures "2023_" plus that name.
                            String expression = getSegmentMatch(indexName, segmentIndexRule);
                            // The transport supplies candidate indexes, and only those matching
                            // the regex below are kept; the mapping of each kept index is
                            // refreshed.
                            Set<String> matchIndexs = customElasticSearchTransport.getMatchIndexs(indexName, tenantProfile.getTenantCode(), errors);
                            for (String matchIndex : matchIndexs) {
                                // Group 1 is the suffix after the base name, in the same shape
                                // indexSuffixMatch builds, so it becomes the map key that write
                                // lookups search.
                                Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
                                Matcher matcher = pattern.matcher(matchIndex);
                                if (matcher.matches()) {
                                    createOrUpdateIndexMapping(errors, iEntityClass, profile, matchIndex);
                                    currentSegmentIndexs.put(matcher.group(1), matchIndex);
                                }
                            }
                        } else {
                            indexName = getIndexName(profile, iEntityClass);
                            createOrUpdateIndexMapping(errors, iEntityClass, profile, indexName);
                            // Unsegmented entries are keyed by their own full index name, which is
                            // the key getSearchSegmentIndex uses for its lookup.
                            currentSegmentIndexs.put(indexName, indexName);
                        }
                        // segmentRule stays null for unsegmented tenants, and getSegmentFieldType
                        // may also yield null when no type or format is configured.
                        BocpElasticConfigPo bocpElasticConfigPo
                                = BocpElasticConfigPo.builder()
                                .enableSegment(tenantProfile.isEnableSegment())
                                .enableSync(true)
                                .segmentFieldName(tenantProfile.getSegmentField())
                                .entityClassCode(iEntityClass.code())
                                .entityClassId(iEntityClass.id())
                                .segmentDateFormat(tenantProfile.getSegmentDateFormat())
                                .segmentRule(segmentIndexRule)
                                .segmentFieldType(getSegmentFieldType(tenantProfile.getSegmentFieldType(), tenantProfile.getSegmentDateFormat()))
                                .tenantCode(profile)
                                .build();
                        updateMetadataCache(iEntityClass, profile, currentSegmentIndexs, bocpElasticConfigPo);
                    }
                });
            }
        } catch (Throwable e) {
            // getMessage() can be null, so the error text may be null.
            errors.add(new Tuple2<>(String.valueOf(iEntityClass.id()), e.getMessage()));
        }
    }

    /**
     * Builds "tenant_app_code" in lower case, or "app_code" when the tenant is empty or "default"
     * (in any case). Dynamic config is not consulted here.
     */
    private String genBaseIndexName(String tenantProfile, IEntityClass iEntityClass) {
        if (!StringUtils.isEmpty(tenantProfile) && !"default".equalsIgnoreCase(tenantProfile)) {
            return tenantProfile.concat("_").concat(iEntityClass.ref().getAppCode()).concat("_").concat(iEntityClass.code()).toLowerCase();
        } else {
            return iEntityClass.ref().getAppCode().concat("_").concat(iEntityClass.code()).toLowerCase();
        }
    }

    /**
     * Replaces this entity's entries in the profile's existing cache maps, or creates and
     * registers new per-profile maps when the profile has none. A second call for the same entity
     * overwrites the first.
     */
    private void updateMetadataCache(IEntityClass iEntityClass, String profile, Map<String, String> currentSegmentIndexs, BocpElasticConfigPo bocpElasticConfigPo) {
        if (BocpMetabaseCacheUtils.getExactlyIndexMapping(profile) != null) {
            BocpMetabaseCacheUtils.getExactlyIndexMapping(profile).put(iEntityClass.id(), currentSegmentIndexs);
        } else {
            Map<Long, Map<String, String>> segmentIndex = new HashMap<>();
            segmentIndex.put(iEntityClass.id(), currentSegmentIndexs);
            BocpMetabaseCacheUtils.putIndexMapping(profile, segmentIndex);
        }
        if (BocpMetabaseCacheUtils.getExactlyBocpConfig(profile) != null) {
            BocpMetabaseCacheUtils.getExactlyBocpConfig(profile).put(iEntityClass.id(), bocpElasticConfigPo);
        } else {
            Map<Long, BocpElasticConfigPo> segmentBocpConfig = new HashMap<>();
            segmentBocpConfig.put(iEntityClass.id(), bocpElasticConfigPo);
            BocpMetabaseCacheUtils.putBocpConfig(profile, segmentBocpConfig);
        }
    }

    /**
     * Prefers the dynamic-config name, but only when it contains the tenant string, ignoring case.
     * Otherwise, if the entity already has a cached config for this profile, it builds the same
     * name genBaseIndexName would. Failing both, it returns the dynamic name anyway, which may
     * lack the tenant or be null. The profile must be non-null for the toLowerCase call.
     */
    @NotNull
    private String getIndexName(String tenantProfile, IEntityClass iEntityClass) {

        String dynamicAwareIndexName = DynamicConfigUtils.insulateTenant(dynamicConfig, tenantProfile, iEntityClass.code(), iEntityClass.ref().getAppCode());
        if (dynamicAwareIndexName != null && dynamicAwareIndexName.toLowerCase().contains(tenantProfile.toLowerCase())) {
            return dynamicAwareIndexName;
        }
        Map<Long, BocpElasticConfigPo> exactlyBocpConfig = BocpMetabaseCacheUtils.getExactlyBocpConfig(tenantProfile);
        if (exactlyBocpConfig != null) {
            BocpElasticConfigPo bocpElasticConfigPo = exactlyBocpConfig.get(iEntityClass.id());
            if (bocpElasticConfigPo != null) {
                if (!StringUtils.isEmpty(tenantProfile) && !"default".equalsIgnoreCase(tenantProfile)) {
                    return tenantProfile.concat("_").concat(iEntityClass.ref().getAppCode()).concat("_").concat(iEntityClass.code()).toLowerCase();
                } else {
                    return iEntityClass.ref().getAppCode().concat("_").concat(iEntityClass.code()).toLowerCase();
                }
            }
        }
        return dynamicAwareIndexName;
    }

    /**
     * Builds an anchored regex from the base name plus one capture group for the suffix. QUARTER
     * captures a four-digit year and a one-digit quarter; every other rule captures a four-digit
     * year. The base name is inserted as is, so any regex characters in it act as regex syntax.
     */
    @Nullable
    private String getSegmentMatch(String indexName, SegmentIndexRule segmentIndexRule) {
        String expression;
        switch (segmentIndexRule) {
            case QUARTER:
                expression = "^".concat(indexName).concat(String.format("_(\\d{4}_\\d{1}_%s)$", SegmentIndexRule.QUARTER.getSegmentRuleName()));
                break;
            default:
                expression = "^".concat(indexName).concat(String.format("_(\\d{4}_%s)$", SegmentIndexRule.YEAR.getSegmentRuleName()));
        }
        return expression;
    }


    /**
     * When the profile holds a config for the entity, returns every cached index name for it, or
     * an empty list when no index mapping is cached. Otherwise it returns only the computed single
     * name. Unlike checkPassage, this lookup has no fallback to the "default" profile.
     */
    @Override
    public List<String> getEntityClassMappingIndexs(String profile, IEntityClass iEntityClass) {
        List<String> indexs = new ArrayList<>();
        profile = getProfile(profile);
        if (BocpMetabaseCacheUtils.getBocpConfig(profile) != null && BocpMetabaseCacheUtils.getBocpConfig(profile).get(iEntityClass.id()) != null) {
            if (BocpMetabaseCacheUtils.getIndexMapping(profile) != null && BocpMetabaseCacheUtils.getIndexMapping(profile).get(iEntityClass.id()) != null) {
                Map<String, String> segmentIndexs = BocpMetabaseCacheUtils.getIndexMapping(profile).get(iEntityClass.id());
                indexs = new ArrayList<>(segmentIndexs.values());
            }
        } else {
            indexs.add(getIndexName(profile, iEntityClass));
        }
        return indexs;
    }


    /**
     * Returns true when the entity has a config under the profile or, failing that, under
     * "default". The default fallback is tried only when the profile has a config map of its own;
     * with no map at all the answer is false.
     */
    @Override
    public boolean checkPassage(String profile, IEntityClass iEntityClass) {
        //元数据未加载完毕,以数据层面，以缓存加载完成为标识
        loadFinish();
        String targetProfile = getProfile(profile);
        Map<Long, BocpElasticConfigPo> bocpConfig = BocpMetabaseCacheUtils.getBocpConfig(targetProfile);
        if (bocpConfig != null) {
            BocpElasticConfigPo targetConfig = bocpConfig.get(iEntityClass.id());
            if (targetConfig == null && !"default".equalsIgnoreCase(targetProfile)) {
                Map<Long, BocpElasticConfigPo> defaultConfig = BocpMetabaseCacheUtils.getBocpConfig("default");
                if (defaultConfig != null) {
                    targetConfig = defaultConfig.get(iEntityClass.id());
                }
            }
            return targetConfig != null;
        } else {
            return false;
        }
    }

    /**
     * Spins in 100 ms sleeps with no timeout until setLoadFinish(true), so callers block
     * indefinitely before loading ends. It can only ever return true.
     */
    private boolean loadFinish() {
        while (!loadFinish) {
            TimeWaitUtils.wakeupAfter(100, TimeUnit.MILLISECONDS);
        }
        return loadFinish;
    }

    /**
     * An empty type gives STRING when a date format is given and null otherwise, "string" gives
     * STRING, and any other value gives BIGINT. The match is case-sensitive.
     */
    private SegmentFieldType getSegmentFieldType(String segmentFiledType, String dateFormat) {
        if (StringUtils.isEmpty(segmentFiledType) && StringUtils.isEmpty(dateFormat)) {
            return null;
        }
        SegmentFieldType fieldType;
        if (StringUtils.isEmpty(segmentFiledType) && StringUtils.isNotEmpty(dateFormat)) {
            fieldType = SegmentFieldType.STRING;
        } else {
            switch (segmentFiledType) {
                case "string":
                    fieldType = SegmentFieldType.STRING;
                    break;
                case "bigint":
                default:
                    fieldType = SegmentFieldType.BIGINT;
            }
        }
        return fieldType;
    }

    /**
     * Callers lower-case the rule first, and unknown values default to YEAR. A null rule throws,
     * because switching on a null String throws NullPointerException.
     */
    private SegmentIndexRule getSegmentIndexRule(String segmentRule) {
        SegmentIndexRule indexRule;
        switch (segmentRule) {
            case "quarter":
                indexRule = SegmentIndexRule.QUARTER;
                break;
            case "year":
            default:
                indexRule = SegmentIndexRule.YEAR;
        }
        return indexRule;
    }

    /**
     * 构建冗余字段
     *
     * @param profile
     * @param iEntityClass
     * @param indexName
     * @param errors
     */
    @Override
    public void buildRedundantFields(String profile, IEntityClass iEntityClass, String indexName, List<Tuple2<String, String>> errors) {
        // For each relation it loads the related entity class (Optional.get throws if the class is
        // absent) and skips relations to an entity with the same code. Otherwise it adds all of
        // the related class's fields to this index under a prefix equal to the related code. When
        // the index does not exist, nothing is mapped and no error is recorded. Only codes whose
        // mapping call ran are passed to joinMapping.
        Set<String> relations = new HashSet<>();
        //关联关系映射
        iEntityClass.relations().forEach(iRelation -> {
            IEntityClass relationEntityClass = entityClassEngine.load(String.valueOf(iRelation.getEntityClassId()), profile).get();
            if (!StringUtils.equalsIgnoreCase(iEntityClass.code(), relationEntityClass.code())) {
                String prefixName = relationEntityClass.code();
                Collection<IEntityField> appendFields = entityClassEngine.describe(relationEntityClass, profile).getAllFields();
                if (engineAdapterService.indexExists(indexName, profile)) {
                    logInfo(engineAdapterService.putMapping(indexName, appendFields, prefixName, profile), iEntityClass, errors, "related code error");
                    relations.add(relationEntityClass.code());
                }
            }
        });
        //数据映射补充
        if (relations.size() > 0) {
            logInfo(engineAdapterService.joinMapping(indexName, relations, iEntityClass.code(), profile), iEntityClass, errors, "relations is not well build");
        }

    }

    /**
     * Updates the mapping of an existing index or creates the index with its mapping. A false
     * result is recorded as an error, yet relation fields are still added afterwards. Any throw
     * becomes an error entry carrying the message, or "NullPoint Exception" when the message is
     * null.
     */
    @Override
    public void createOrUpdateIndexMapping(List<Tuple2<String, String>> errors, IEntityClass iEntityClass, String profile, String indexName) {
        try {
            Collection<IEntityField> allFields = entityClassEngine.describe(iEntityClass, profile).getAllFields();
            boolean indexAndCreateMapping;
            if (engineAdapterService.indexExists(indexName, profile)) {
                indexAndCreateMapping = engineAdapterService.putMapping(indexName, allFields, null, profile);
            } else {
                indexAndCreateMapping = engineAdapterService.createIndexAndCreateMapping(indexName, allFields, profile);
            }
            if (!indexAndCreateMapping) {
                errors.add(new Tuple2<>(iEntityClass.code(), String.format("elasticsearch execute createOrUpdateIndexMapping method exception,index:%s", indexName)));
            }
            //补充关联属性为冗余字段
            buildRedundantFields(profile, iEntityClass, indexName, errors);
        } catch (Throwable e) {
            logInfo(false, iEntityClass, errors, e.getMessage());
        }
    }

    /**
     * 无分段时,单个
     * 查找该分段区间下是否存在索引名，否则走自动新增流程
     *
     * @param profile
     * @param attribute
     * @return 返回分段索引名称:规则为${indexName}_${year}_year,如果启用季度则为${indexName}_${year}_${quarter}_quarter
     */
    @Override
    public String getWriteSegmentIndex(String profile, IEntityClass iEntityClass, Map<String, Object> attribute) {
        // Blocks until loading ends, so writes never see a half-filled cache.
        loadFinish();
        try {
            profile = getProfile(profile);
            // When the profile has no config map at all, the method falls through to the plain
            // computed name at the end.
            if (BocpMetabaseCacheUtils.getBocpConfig(profile) != null) {
                BocpElasticConfigPo bocpElasticConfigPo = BocpMetabaseCacheUtils.getBocpConfig(profile).get(iEntityClass.id());
                if (bocpElasticConfigPo == null && !"default".equalsIgnoreCase(profile)) {
                    Map<Long, BocpElasticConfigPo> targetConfig = BocpMetabaseCacheUtils.getBocpConfig("default");
                    if (targetConfig != null) {
                        bocpElasticConfigPo = targetConfig.get(iEntityClass.id());
                    }
                }
                // When a mapping is cached, this is the live cache map, so createSegmentIndex's
                // put into it updates the cache directly.
                Map<String, String> existeSegmentIndexs = Optional.ofNullable(getSegmentIndexMapping(profile, iEntityClass)).orElseGet(HashMap::new);
                //判断是否需要构建分段索引
                if (bocpElasticConfigPo.isEnableSegment()) {
                    //分段方式
                    SegmentIndexRule segmentRule = bocpElasticConfigPo.getSegmentRule();
                    //拿到分段字段属性值
                    Object segmentFiledValue = attribute
                            .get(bocpElasticConfigPo.getSegmentFieldName());
                    // The record's segment field value is turned into a Date, either from epoch
                    // milliseconds or by parsing a formatted string.
                    SegmentFieldType segmentFieldType = bocpElasticConfigPo.getSegmentFieldType();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(dateFormat(bocpElasticConfigPo, segmentFiledValue, segmentFieldType));

                    // For a QUARTER rule and a date in May 2023 the key is "2023_2_" plus the
                    // quarter rule name. That matches the keys updateMetadataCache captured from
                    // existing index names.
                    String suffixDataFormat = indexSuffixMatch(segmentRule, calendar);
                    if (existeSegmentIndexs.keySet().contains(suffixDataFormat)) {
                        return existeSegmentIndexs.get(suffixDataFormat);
                    } else {
                        // A period with no cached index gets one created and cached, so the next
                        // write to the same period hits the cache.
                        return createSegmentIndex(profile, iEntityClass, existeSegmentIndexs, suffixDataFormat);
                    }
                } else {
                    if (!bocpElasticConfigPo.isEnableSegment() && existeSegmentIndexs.size() == 1) {
                        //未启用分段索引,且已存在1个索引,返回该索引
                        return existeSegmentIndexs.values().stream().findFirst().get();
                    } else {
                        //兜底,添加默认索引
                        createSegmentIndex(profile, iEntityClass, existeSegmentIndexs, null);
                    }
                }
            }
            return getIndexName(profile, iEntityClass);
        } catch (Exception e) {
            log.info(e.getMessage());
            throw e;
        }
    }

    /**
     * Names the index as the computed name plus "_suffix", or the bare name when the suffix is
     * empty, then creates or updates its mapping. On success the new entry goes into the passed
     * map. That map is installed in the cache when the entity has none; otherwise all its entries
     * are copied into the cached map. Any error, including a failed relation mapping, is thrown as
     * a RuntimeException listing every error.
     */
    @NotNull
    private String createSegmentIndex(String profile, IEntityClass iEntityClass, Map<String, String> existeSegmentIndexs, String suffixDataFormat) {
        List<Tuple2<String, String>> errors = new ArrayList<>();
        String indexName = getIndexName(profile, iEntityClass);
        if (StringUtils.isNotEmpty(suffixDataFormat)) {
            indexName = indexName.concat("_").concat(suffixDataFormat);
        }
        createOrUpdateIndexMapping(errors, iEntityClass, profile, indexName);
        if (errors.size() == 0) {
            if (StringUtils.isEmpty(suffixDataFormat)) {
                // Unsegmented indexes are keyed by their own full name, as in updateMetadataCache.
                suffixDataFormat = indexName;
            }
            existeSegmentIndexs.put(suffixDataFormat, indexName);
            Map<Long, Map<String, String>> indexMapping = BocpMetabaseCacheUtils.getIndexMapping(profile);
            if (indexMapping == null) {
                indexMapping = new HashMap<>();
                BocpMetabaseCacheUtils.putIndexMapping(profile, indexMapping);
            }
            Map<String, String> cacheIndexMapping = indexMapping.get(iEntityClass.id());
            if (cacheIndexMapping != null) {
                existeSegmentIndexs.entrySet().forEach(entry -> cacheIndexMapping.put(entry.getKey(), entry.getValue()));
            } else {
                indexMapping.put(iEntityClass.id(), existeSegmentIndexs);
            }
            return indexName;
        } else {
            String printErrors = errorsBuild(errors).toString();
            log.error("FAILURE:cdc sync elstic execute getSegmentIndex mehtod failed,cause by:{}", printErrors);
            throw new RuntimeException(printErrors);
        }
    }

    /**
     * Calendar.MONTH is zero-based, so adding 1 and then 2 before dividing by 3 maps months to
     * quarters. For December, (11 + 1 + 2) / 3 = 4, and for January, (0 + 1 + 2) / 3 = 1. YEAR and
     * any other rule give "year_" plus the year rule name.
     */
    @NotNull
    private String indexSuffixMatch(SegmentIndexRule segmentRule, Calendar calendar) {
        String suffixDataFormat;
        switch (segmentRule) {
            case QUARTER:
                suffixDataFormat = String.valueOf(calendar.get(Calendar.YEAR))
                        .concat("_")
                        .concat(String.valueOf(((calendar.get(Calendar.MONTH) + 1) + 2) / 3))
                        .concat("_")
                        .concat(SegmentIndexRule.QUARTER.getSegmentRuleName());
                break;
            default:
                suffixDataFormat = String.valueOf(calendar.get(Calendar.YEAR)).concat("_").concat(SegmentIndexRule.YEAR.getSegmentRuleName());
        }
        return suffixDataFormat;
    }

    /**
     * Returns a pair: the name to search, which for segmented entities is a wildcard covering
     * every period, and one concrete index. It loads the class by code, and Optional.get throws
     * when the code is unknown. Missing configuration under both the profile and "default" throws.
     */
    @Override
    public Tuple2<String, String> getSearchSegmentIndex(String profile, String entityClassCode) {
        IEntityClass iEntityClass = entityClassEngine.loadByCode(entityClassCode, profile).get();
        profile = getProfile(profile);
        Map<Long, BocpElasticConfigPo> bocpConfig = BocpMetabaseCacheUtils.getBocpConfig(profile);
        //默认索引名
        String indexName = getIndexName(profile, iEntityClass);
        String segmentIndex = indexName;
        Map<Long, Map<String, String>> indexMapping = BocpMetabaseCacheUtils.getIndexMapping(profile);
        if (bocpConfig != null) {
            BocpElasticConfigPo targetPo = bocpConfig.get(iEntityClass.id());
            if (targetPo == null && !"default".equalsIgnoreCase(profile)) {
                Map<Long, BocpElasticConfigPo> defaultBOCPConfig = BocpMetabaseCacheUtils.getBocpConfig("default");
                if (defaultBOCPConfig != null) {
                    targetPo = defaultBOCPConfig.get(iEntityClass.id());
                }
            }
            if (targetPo == null) {
                throw new RuntimeException("The synchronization information of the index is not configured in the bocp configuration. Therefore, the query is not supported");
            }
            Map<String, String> emptyMap = new HashMap<>();
            //判断是否需要构建分段索引
            if (targetPo.isEnableSegment()) {
                //分段方式
                SegmentIndexRule segmentRule = targetPo.getSegmentRule();
                // The suffix for the current date is used only when no index is cached and one has
                // to be created.
                String suffixDataFormat = indexSuffixMatch(segmentRule, Calendar.getInstance());
                if (indexMapping != null && indexMapping.get(iEntityClass.id()) != null) {
                    // The concrete index is the first value the cached map iterates, not one
                    // chosen by date. An empty map returns the "$TEMP$" marker in its place.
                    Optional<String> segmentIndexOp = indexMapping.get(iEntityClass.id()).values().stream().findFirst();
                    if (!segmentIndexOp.isPresent()) {
                        return new Tuple2<>(indexName, "$TEMP$");
                    }
                    segmentIndex = segmentIndexOp.get();
                } else {
                    segmentIndex = createSegmentIndex(profile, iEntityClass, emptyMap, suffixDataFormat);
                }
                switch (segmentRule) {
                    case QUARTER:
                        // With base "t1_crm_order", the search name becomes "t1_crm_order*_" plus
                        // the rule name, matching every period's index.
                        indexName = indexName.concat("*_").concat(SegmentIndexRule.QUARTER.getSegmentRuleName());
                        break;
                    case YEAR:
                        indexName = indexName.concat("*_").concat(SegmentIndexRule.YEAR.getSegmentRuleName());
                        break;
                    default:
                        break;
                }
            } else {
                Map<String, String> segmentIndexMapping = indexMapping.get(iEntityClass.id());
                if (segmentIndexMapping != null) {
                    // Looks up by the full index name, the key unsegmented entries are stored
                    // under.
                    segmentIndex = segmentIndexMapping.get(indexName);
                } else {
                    segmentIndex = createSegmentIndex(profile, iEntityClass, emptyMap, null);
                }
            }
            return new Tuple2<>(indexName, segmentIndex);
        } else {
            throw new RuntimeException("The synchronization information of the index is not configured in the bocp configuration. Therefore, the query is not supported");
        }
    }

    @Override
    public String getIndexPrefix(String profile, String appCode) {
        // Delegates to dynamic config with the profile and app code only, without an entity code.
        return DynamicConfigUtils.insulateTenant(dynamicConfig, profile, appCode);
    }

    @NotNull
    private String getProfile(String profile) {
        if (StringUtils.isEmpty(profile)) {
            profile = "default";
        }
        return profile;
    }

    /**
     * Returns the live cached map for the entity, or null when the profile or entity has none.
     */
    private Map<String, String> getSegmentIndexMapping(String profile, IEntityClass iEntityClass) {
        if (BocpMetabaseCacheUtils.getIndexMapping(profile) != null) {
            return BocpMetabaseCacheUtils.getIndexMapping(profile).get(iEntityClass.id());
        }
        return null;
    }

    private Date dateFormat(BocpElasticConfigPo bocpElasticConfigPo, Object segmentFiledValue, SegmentFieldType segmentFieldType) {
        // Switching on a null field type throws NullPointerException, so segmented configs need a
        // segment field type. getSegmentFieldType returns null when neither a type nor a date
        // format was configured.
        switch (segmentFieldType) {
            case BIGINT:
                // The value is stringified and then read as epoch milliseconds, for example
                // "1700000000000". A null or non-numeric value throws NumberFormatException.
                Long date = Long.valueOf(String.valueOf(segmentFiledValue));
                return new Date(date);
            case STRING:
                String dateStr = String.valueOf(segmentFiledValue);
                String dateFormat = verifyDateFormate(bocpElasticConfigPo);
                // A new SimpleDateFormat is built on every call because instances of that class
                // are not thread-safe to share.
                SimpleDateFormat formatter = new SimpleDateFormat(StringUtils.trim(dateFormat));
                try {
                    return formatter.parse(dateStr);
                } catch (ParseException e) {
                    log.error("FAILURE:bocp config parse exception,tenantCode:{},tenantCode:{},dataStr:{} formatter:{},cause by:{}",
                            bocpElasticConfigPo.getTenantCode(),
                            bocpElasticConfigPo.getEntityClassCode(),
                            dateStr,
                            formatter,
                            e.getMessage()
                    );
                    // Only the message is kept, so a parse failure surfaces as a plain
                    // RuntimeException.
                    throw new RuntimeException(e.getMessage());
                }
            default:
                String error = String.format("FAILURE:bocp config parse exception,segmentFieldType:{%s} fileds not match bigint or string.", bocpElasticConfigPo.getSegmentFieldType());
                log.error(error);
                throw new RuntimeException(error);
        }

    }

    @NotNull
    private String verifyDateFormate(BocpElasticConfigPo bocpElasticConfigPo) {
        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        switch (bocpElasticConfigPo.getSegmentDateFormat().toLowerCase()) {
            case "yyyy-mm-dd":
                dateFormat = "yyyy-MM-dd";
                break;
            case "yyyy-mm-dd hh:mm:ss":
                dateFormat = "yyyy-MM-dd HH:mm:ss";
                break;
            case "yyyy-mm-dd hh:mm:ss.sss":
                dateFormat = "yyyy-MM-dd HH:mm:ss.SSS";
                break;
            case "yyyymmdd":
                dateFormat = "yyyyMMdd";
                break;
            default:
                break;
        }
        return dateFormat;
    }


    /**
     * Records an error only when status is false, keyed by the entity code.
     */
    public void logInfo(boolean status, IEntityClass iEntityClass, List<Tuple2<String, String>> errors, String message) {
        if (!status) {
            errors.add(Tuple.of(iEntityClass.code(), Optional.ofNullable(message).orElse("NullPoint Exception")));
        }
    }

    /**
     * Does nothing on an empty list; otherwise it logs every error and then ends the process.
     */
    public void printErrors(List<Tuple2<String, String>> errors) {
        if (!errors.isEmpty()) {
            StringBuilder sb = errorsBuild(errors);
            log.error("FATAL --- elasticsearch index mapping modification or creation failure. {}{}", System.lineSeparator(), sb);
            // Shuts down the Spring context and then the JVM with failure status 1.
            int exitCode = SpringApplication.exit(applicationContext, () -> {
                return 1;
            });
            System.exit(exitCode);
        }
    }

    @NotNull
    private StringBuilder errorsBuild(List<Tuple2<String, String>> errors) {
        StringBuilder builder = new StringBuilder();
        errors.stream().forEach(x -> {
            String entityCode = x._1;
            String reason = x._2;
            builder.append(entityCode).append(":").append(reason).append("|").append(System.lineSeparator());
        });
        return builder;
    }

    @Override
    public void setLoadFinish(boolean loadFinish) {
        this.loadFinish = loadFinish;
    }

    @Override
    public boolean getLoadFinish() {
        return loadFinish();
    }

    @Override
    public void initSync() {
        // The first tick fires at once and then every 30 seconds on the materializer's stream.
        // Every throwable from sync is caught and logged, because an exception escaping runForeach
        // would fail the stream and stop later ticks.
        Source.tick(Duration.ZERO, Duration.ofSeconds(30), TICK).runForeach(tick -> {
            try {
                sync();
            } catch (Throwable throwable) {
                log.error("{}", throwable);
            }
        }, mat);
    }

    /**
     * Until loading ends, each tick does nothing.
     */
    private void sync() {

        if (loadFinish) {
            log.debug("Start to Sync elasticsearch indics");
            List<String> bocpConfigAllKey = BocpMetabaseCacheUtils.getBocpConfigAllKey();
            Map<String, Tuple2<String, IEntityClass>> searchMapping = new HashMap<>();
            // For each cached profile, collects the search index names of its unsegmented
            // entities; segmented entities are not checked. getSearchSegmentIndex may itself
            // create an index when none is cached.
            bocpConfigAllKey.forEach(k -> {
                Map<Long, BocpElasticConfigPo> bocpConfig = BocpMetabaseCacheUtils.getBocpConfig(k);
                Set<String> expectedIndics = bocpConfig.entrySet().stream().map(x -> {
                    Long key = x.getKey();
                    // Entity classes are loaded by id with a null profile, and ids that no longer
                    // load are skipped.
                    Optional<IEntityClass> targetOp = entityClassEngine.load(key.toString(), null);
                    if (targetOp.isPresent()) {
                        IEntityClass entityClass = targetOp.get();
                        boolean enableSegment = x.getValue().isEnableSegment();
                        if (!enableSegment) {
                            Tuple2<String, String> searchSegmentIndex = getSearchSegmentIndex(k, entityClass.code());
                            // This map is shared across all profiles and keyed by index name, so a
                            // later profile with the same name overwrites the earlier entry.
                            searchMapping.put(searchSegmentIndex._1, Tuple.of(k, entityClass));
                            return searchSegmentIndex._1;
                        }
                    }
                    return null;
                }).filter(Objects::nonNull).collect(Collectors.toSet());
                Set<String> allIndic = indexOperation.getAllIndex(k);
                // Expected names missing from the cluster are recreated; for example, expected {a,
                // b} against existing {a, c} recreates only b.
                Sets.SetView<String> difference = Sets.difference(expectedIndics, allIndic);
                difference.forEach(x -> {
                    Tuple2<String, IEntityClass> tuple = searchMapping.get(x);
                    if (tuple != null) {
                        // A fresh map is passed and the suffix is null, so the index gets the
                        // plain computed name and is cached under that name.
                        createSegmentIndex(tuple._1, tuple._2, new HashMap<>(), null);
                    }
                });
            });

        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        initSync();
    }
}
