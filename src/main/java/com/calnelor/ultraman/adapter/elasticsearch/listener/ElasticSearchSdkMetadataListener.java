/*
 * Reacts to SDK metadata events by loading the Elasticsearch sync configuration into shared state.
 * For each setting of type "sdk20", it parses the setting JSON, resets the CDC include and exclude
 * lists and adds every sync-enabled entity class code to the include list. It also passes the
 * class's segment rule and tenant profiles to the metadata service, then builds per-tenant
 * required-field and regex rules from the cached configuration. When no such setting arrives, the
 * injected configuration bean, if present, is parsed instead, without the extra rules. The
 * metadata service is marked as loaded at the end of every handled event.
 */
package com.calnelor.ultraman.adapter.elasticsearch.listener;

import com.calnelor.ultraman.adapter.elasticsearch.config.BocpElasticsearchConfiguration;
import com.calnelor.ultraman.adapter.elasticsearch.query.dto.ElasticTenantProfile;
import com.calnelor.ultraman.adapter.elasticsearch.query.po.BocpElasticConfigPo;
import com.calnelor.ultraman.adapter.elasticsearch.service.ManageBocpMetadataService;
import com.calnelor.ultraman.adapter.elasticsearch.service.constant.SegmentFieldType;
import com.calnelor.ultraman.adapter.elasticsearch.service.impl.ManageBocpMetadataServiceImpl;
import com.calnelor.ultraman.adapter.elasticsearch.service.utils.BocpMetabaseCacheUtils;
import com.calnelor.ultraman.adapter.elasticsearch.utils.ParseBocpJsonUtils;
import com.calnelor.ultraman.metadata.engine.EntityClassEngine;
import com.calnelor.ultraman.metadata.entity.IEntityClass;
import com.calnelor.ultraman.metadata.jsonschema.pojo.SchemaSdkSetting;
import com.calnelor.ultraman.sdk.core.config.CdcConfig;
import com.calnelor.ultraman.sdk.core.pipeline.operation.validator.dynamic.DynamicRegexChecked;
import com.calnelor.ultraman.sdk.core.pipeline.operation.validator.dynamic.DynamicRegexCheckedConfig;
import com.calnelor.ultraman.sdk.core.pipeline.operation.validator.dynamic.DynamicRequired;
import com.calnelor.ultraman.sdk.core.pipeline.operation.validator.dynamic.DynamicRequiredConfig;
import com.calnelor.ultraman.transfer.common.event.SDKMetadataEvent;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;

/**
 * Created as a bean by the auto-configuration, which is where its fields get injected.
 */
public class ElasticSearchSdkMetadataListener {

    private static final Logger log = LoggerFactory.getLogger(ElasticSearchSdkMetadataListener.class);

    @Autowired
    private ManageBocpMetadataService manageBocpMetadataService;

    /**
     * Optional; when absent and no sdk20 setting arrives, no sync configuration is loaded at all.
     */
    @Autowired(required = false)
    private BocpElasticsearchConfiguration bocpElasticsearchConfiguration;

    @Autowired
    public EntityClassEngine entityClassEngine;

    /**
     * This optional bean and the regex config below may be missing; prepareExtraConfig then skips
     * the rules that need them.
     */
    @Autowired(required = false)
    DynamicRequiredConfig dynamicRequiredConfig;

    @Autowired(required = false)
    DynamicRegexCheckedConfig dynamicRegexCheckedConfig;

    /**
     * Shared CdcConfig bean; this listener replaces its include and exclude lists, which the CDC
     * filter reads.
     */
    @Autowired
    private CdcConfig cdcConfig;

    public ElasticSearchSdkMetadataListener() {
    }

    /**
     * Lets callers replace the injected metadata service, for example when the listener is built
     * outside Spring.
     */
    public void setManageBocpMetadataService(ManageBocpMetadataService manageBocpMetadataService) {
        this.manageBocpMetadataService = manageBocpMetadataService;
    }

    @EventListener(SDKMetadataEvent.class)
    public void onApplicationEvent(SDKMetadataEvent payload) {
        if (payload instanceof SDKMetadataEvent) {
            // The settings list must be non-null; forEach on null would throw before the
            // load-finished flag is set.
            List<SchemaSdkSetting> sdkSettings = payload.getSdkSettings();
            // An AtomicBoolean is used because the lambda below cannot assign to a local variable.
            AtomicBoolean isParsedFromBocp = new AtomicBoolean(false);

            sdkSettings.forEach(sdkSetting -> {

                if (StringUtils.equalsIgnoreCase(sdkSetting.getType(), "sdk20")) {

                    // The include list is copied into a new mutable ArrayList so parseBocpConfig
                    // can add to it, keeping earlier entries; exclude is emptied. Example: include
                    // [a] plus an sdk20 config that syncs class code b ends as [a, b] with no
                    // excludes, and a second sdk20 setting keeps adding to that list.
                    cdcConfig.setInclude(new ArrayList<>(cdcConfig.getInclude()));
                    cdcConfig.setExclude(Collections.emptyList());
                    BocpElasticsearchConfiguration bocpElasticConfig = ParseBocpJsonUtils.parseBocpJson(sdkSetting.getSetting());
                    parseBocpConfig(bocpElasticConfig, cdcConfig);
                    prepareExtraConfig();
                    isParsedFromBocp.set(true);
                }
            });

            // The fallback path neither copies the include list nor builds the extra rules, so
            // CdcConfig's include list must already accept add.
            if (!isParsedFromBocp.get() && bocpElasticsearchConfiguration != null) {
                parseBocpConfig(bocpElasticsearchConfiguration, cdcConfig);
            }

            // Set even when nothing was parsed, but not reached if parsing throws.
            manageBocpMetadataService.setLoadFinish(true);
        }
    }


    /**
     * Errors from every config entry are collected into one list and printed once at the end; the
     * cast requires the injected service to be ManageBocpMetadataServiceImpl, or a
     * ClassCastException is thrown.
     */
    private void parseBocpConfig(BocpElasticsearchConfiguration bocpElasticsearchConfiguration, CdcConfig cdcConfig) {
        List<Tuple2<String, String>> errors = new ArrayList<>();
        bocpElasticsearchConfiguration.getBocpElasticConfigs()
                .forEach(bocpElasticConfig -> {
                    // Entries with sync disabled are skipped entirely, including their tenant
                    // profiles.
                    if (bocpElasticConfig.isEnableSync()) {


                        long entityClassId = bocpElasticConfig.getEntityClassId();
                        // The class is loaded by its id as a string, with "default" as the second
                        // argument; a class that does not load is skipped.
                        IEntityClass iEntityClass =
                                entityClassEngine.load(String.valueOf(entityClassId), "default").orElse(null);

                        // The class code is appended without a duplicate check, so a class listed
                        // twice appears twice in the include list.
                        if (iEntityClass != null) {
                            cdcConfig.getInclude().add(iEntityClass.code());

                            Collection<ElasticTenantProfile> selfSegmentRule;
                            // A missing self segment rule still triggers a cache update, with an
                            // empty list. A present one has its tenant code overwritten with
                            // "default" on the config object itself.
                            if (bocpElasticConfig.getSelfSegmentRule() == null) {
                                selfSegmentRule = Collections.EMPTY_LIST;
                            } else {
                                bocpElasticConfig.getSelfSegmentRule().setTenantCode("default");
                                selfSegmentRule = Collections.singletonList(bocpElasticConfig.getSelfSegmentRule());
                            }
                            manageBocpMetadataService.updateMetadataCache(selfSegmentRule, iEntityClass, errors);

                            if (bocpElasticConfig.getElasticTenantProfiles() != null) {

                                // Profiles are split in two passes. Those without segmentation
                                // reach the metadata service first, then the segment-enabled ones,
                                // each group in a single call.
                                List<ElasticTenantProfile> tenantProfiles =
                                        bocpElasticConfig.getElasticTenantProfiles().stream().filter(tenantProfile -> {
                                            if (!tenantProfile.isEnableSegment()) return true;
                                            return false;
                                        }).collect(Collectors.toList());

                                // 1. update normal config.
                                updateMetadataCache(errors, iEntityClass, tenantProfiles);


                                // 2. update config which enabled segment
                                tenantProfiles =
                                        bocpElasticConfig.getElasticTenantProfiles().stream().filter(tenantProfile -> {
                                            if (tenantProfile.isEnableSegment()) return true;
                                            return false;
                                        }).collect(Collectors.toList());
                                updateMetadataCache(errors, iEntityClass, tenantProfiles);



                            }
                        }
                    }
                });


        ((ManageBocpMetadataServiceImpl) manageBocpMetadataService).printErrors(errors);
    }


    /**
     * Walks every cached config map and, for segment-enabled entries only, registers the segment
     * field under its tenant, or "default" when the tenant code is empty. Example: an entry for
     * class order with segment field day, tenant t1 and a date format marks day as required for
     * order under t1; because it has a format, it also adds a regex check for day when the field
     * type is STRING.
     */
    private void prepareExtraConfig() {
        BocpMetabaseCacheUtils.getBocpConfigAllKey().forEach(k -> {
            Map<Long, BocpElasticConfigPo> bocpConfig = BocpMetabaseCacheUtils.getBocpConfig(k);
            if (bocpConfig != null) {
                bocpConfig.forEach((key, value) -> {
                    String tenantCode = value.getTenantCode();
                    if (StringUtils.isEmpty(tenantCode)) {
                        tenantCode = "default";
                    }

                    if (value.isEnableSegment()) {
                        String entityClassCode = value.getEntityClassCode();
                        String segmentFieldName = value.getSegmentFieldName();

                        // The object buildTenant returns for the tenant, given
                        // DynamicRequired::new, is cast to DynamicRequired before adding the
                        // field.
                        if (dynamicRequiredConfig != null) {
                            ((DynamicRequired)dynamicRequiredConfig.buildTenant(tenantCode, DynamicRequired::new)).addRequired(entityClassCode, segmentFieldName);
                        }

                        // Regex checks need all three: the optional config bean, a non-empty
                        // segment date format and a STRING segment field type.
                        if (dynamicRegexCheckedConfig != null && !StringUtils.isEmpty(value.getSegmentDateFormat())
                                && value.getSegmentFieldType() == SegmentFieldType.STRING) {
                            ((DynamicRegexChecked)dynamicRegexCheckedConfig.buildTenant(tenantCode, DynamicRegexChecked::new))
                                    .addRegexChecked(entityClassCode, segmentFieldName, value.getSegmentDateFormat());
                        }
                    }
                });
            }
        });
    }

    /**
     * Empty profile lists are skipped here, unlike the self-rule call, which passes an empty list
     * through.
     */
    private void updateMetadataCache(List<Tuple2<String, String>> errors, IEntityClass iEntityClass, List<ElasticTenantProfile> tenantProfiles) {
        if (tenantProfiles.size() >= 1) {
            manageBocpMetadataService.updateMetadataCache(tenantProfiles, iEntityClass, errors);
        }
    }
}
