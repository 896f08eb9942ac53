/*
 * Checks how the metadata service names indices and picks the one used for a write or a search of
 * a class. Sync settings are published once per run for the segmented and unsegmented classes, and
 * none for I3Free. A write resolves a concrete index from the segment field's value, creates it on
 * first use and caches it per profile. A search resolves to a wildcard over the segments plus one
 * existing segment. Values that cannot be parsed raise exceptions and create no index.
 */
package com.calnelor.ultraman.adapter.elasticsearch;

import com.calnelor.ultraman.adapter.elasticsearch.service.ManageBocpMetadataService;
import com.calnelor.ultraman.adapter.elasticsearch.service.impl.ElasticSearchIndexImpl;
import com.calnelor.ultraman.adapter.elasticsearch.service.utils.BocpMetabaseCacheUtils;
import com.calnelor.ultraman.metadata.entity.IEntityClass;

import io.vavr.Tuple;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.calnelor.ultraman.metadata.entity.FieldType.LONG;
import static com.calnelor.ultraman.metadata.entity.FieldType.STRING;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.entry;

/**
 * Index names, and the index that a write or a search of an entity class resolves to: sales is
 * segmented by year on the epoch-ms ts for every tenant and by quarter on the date string day for
 * tenants q1t..q4t (one date format each) and q5t (a format and no field type), find by year on ts,
 * note is not segmented, I3Free has no sync configuration.
 */
class IndexResolutionTest extends HostTest {

    /**
     * FORMATS[q - 1] is tenant q's date format and also labels that tenant's assertion.
     */
    private static final String[] FORMATS = {"yyyy-mm-dd", "yyyy-mm-dd hh:mm:ss", "yyyy-mm-dd hh:mm:ss.sss", "yyyymmdd"};

    private ManageBocpMetadataService service;

    private ElasticSearchIndexImpl indices;

    private IEntityClass sales;

    private IEntityClass find;

    private IEntityClass note;

    private IEntityClass free;

    @BeforeEach
    void configureClasses() {
        service = context.getBean(ManageBocpMetadataService.class);
        indices = context.getBean("indexService", ElasticSearchIndexImpl.class);
        sales = HostMetadata.register(context, 3201, "i3sales", "id", LONG, "ts", LONG, "day", STRING);
        find = HostMetadata.register(context, 3202, "i3find", "id", LONG, "ts", LONG);
        note = HostMetadata.register(context, 3203, "i3note", "id", LONG);
        free = HostMetadata.register(context, 3204, "I3Free", "id", LONG);
        // Classes are registered before every test, but settings are published only while q1t has
        // no config, so only once per run.
        if (BocpMetabaseCacheUtils.getExactlyBocpConfig("q1t") == null) {
            // Year segmentation on ts as bigint, shared by sales and find.
            String yearly = "'self_segment_rule':{'enable_segment':true,'segment_field':'ts','segment_field_type':'bigint','segment_rule':'year'}";
            StringBuilder quarterly = new StringBuilder();
            // q5t is given a date format but no segment_field_type.
            quarterly.append("{'tenant_code':'q5t','enable_segment':true,'segment_field':'day','segment_rule':'quarter',")
                    .append("'segment_date_format':'yyyy/mm/dd'}");
            for (int q = 1; q <= 4; q++) {
                quarterly.append(",").append("{'tenant_code':'q").append(q).append("t','enable_segment':true,")
                        .append("'segment_field':'day','segment_field_type':'string','segment_rule':'quarter','segment_date_format':'")
                        .append(FORMATS[q - 1]).append("'}");
            }
            // One setting per class: sales with the year rule and the tenant profiles, find with
            // the year rule only, and note synced without segmentation.
            HostMetadata.publish(context, "sdk20", "{'enable_sync':true,'entity_class_id':3201," + yearly
                            + ",'elastic_tenant_profiles':[" + quarterly + "]}",
                    "{'enable_sync':true,'entity_class_id':3202," + yearly + "}", "{'enable_sync':true,'entity_class_id':3203}");
        }
    }

    /**
     * The 15th at local midnight keeps the instant well inside the given month and year.
     */
    private static long epochMs(int year, int month) {
        return LocalDate.of(year, month, 15).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Resolves the write index for a document that holds only the one field.
     */
    private String write(String tenant, IEntityClass entityClass, String field, Object value) {
        return service.getWriteSegmentIndex(tenant, entityClass, Collections.singletonMap(field, value));
    }

    @Test
    void indexNamesAndPrefixesAreLowerCaseWithTheIsolatedTenantInFront() {
        // Only t2 gets its code in front; null and t1 share the plain name.
        assertThat(service.getEntityClassMappingIndexs(null, free)).containsExactly("i3_i3free");
        assertThat(service.getEntityClassMappingIndexs("t1", free)).containsExactly("i3_i3free");
        assertThat(service.getEntityClassMappingIndexs("t2", free)).containsExactly("t2_i3_i3free");
        assertThat(service.getIndexPrefix("t2", "I3")).isEqualTo("t2_i3");
        assertThat(service.getIndexPrefix("t1", "I3")).isEqualTo("i3");
        assertThat(service.getIndexPrefix(null, "I3")).isEqualTo("i3");
    }

    @Test
    void writeIndexIsTheSegmentOfTheDateValueCreatedOnFirstUseAndReused() throws Exception {
        // note is not segmented, so it resolves to its single index whatever the values.
        assertThat(write("", note, "id", 1L)).isEqualTo("i3_i3note");
        assertThat(indices.indexExists("i3_i3sales_2019_year", "")).isFalse();

        // June 2019 creates i3_i3sales_2019_year on first use; December 2019 under a null tenant
        // reuses it.
        assertThat(write("", sales, "ts", epochMs(2019, 6))).isEqualTo("i3_i3sales_2019_year");
        assertThat(indices.indexExists("i3_i3sales_2019_year", "")).isTrue();
        assertThat(write(null, sales, "ts", epochMs(2019, 12))).isEqualTo("i3_i3sales_2019_year");
        // The cache under default maps class 3201 from segment key 2019_year to its index.
        assertThat(BocpMetabaseCacheUtils.getIndexMapping("default").get(3201L)).containsOnly(entry("2019_year", "i3_i3sales_2019_year"));

        // Each date uses its tenant's format: March 31 falls in quarter 1, April 1 in quarter 2,
        // December 31 in quarter 4, and July 1 in quarter 3.
        String[] dates = {"2019-03-31", "2019-04-01 00:00:00", "2019-12-31 23:59:59.999", "20190701"};
        String[] quarters = {"1", "2", "4", "3"};
        for (int q = 1; q <= 4; q++) {
            String index = "q" + q + "t_i3_i3sales_2019_" + quarters[q - 1] + "_quarter";
            assertThat(write("q" + q + "t", sales, "day", dates[q - 1])).as(FORMATS[q - 1]).isEqualTo(index);
            // Segment indices map the date string day as keyword.
            assertThat(indices.getMappings(index, "")).containsEntry("day", "keyword");
        }
        // no field type with a date format is a date string; an unnamed format reads as yyyy-MM-dd HH:mm:ss
        assertThat(write("q5t", sales, "day", "2019-05-10 13:00:00")).isEqualTo("q5t_i3_i3sales_2019_2_quarter");
    }

    @Test
    void searchIndexIsTheWildcardOverTheSegmentsAndOneConcreteIndex() {
        // Before any find segment exists, the concrete part is $TEMP$ and no mapping index is
        // known.
        assertThat(service.getSearchSegmentIndex("", "i3find")).isEqualTo(Tuple.of("i3_i3find", "$TEMP$"));
        assertThat(service.getEntityClassMappingIndexs("", find)).isEmpty();
        write("", find, "ts", epochMs(2018, 3));

        // After one 2018 write, the pattern covers every year segment and the concrete part is the
        // 2018 index; tenants i3other, empty and null give the same pair.
        assertThat(service.getSearchSegmentIndex("", "i3find")).isEqualTo(Tuple.of("i3_i3find*_year", "i3_i3find_2018_year"));
        assertThat(service.getSearchSegmentIndex("i3other", "i3find")).isEqualTo(Tuple.of("i3_i3find*_year", "i3_i3find_2018_year"));
        assertThat(service.getSearchSegmentIndex(null, "i3find")).isEqualTo(Tuple.of("i3_i3find*_year", "i3_i3find_2018_year"));
        assertThat(service.getEntityClassMappingIndexs(null, find)).containsExactly("i3_i3find_2018_year");
        write("q1t", sales, "day", "2017-01-02");
        // For a segmented tenant, the pattern carries the tenant prefix and the quarter suffix.
        assertThat(service.getSearchSegmentIndex("q1t", "i3sales")._1).isEqualTo("q1t_i3_i3sales*_quarter");
        // An unsegmented class gives its plain index for both parts.
        assertThat(service.getSearchSegmentIndex("", "i3note")).isEqualTo(Tuple.of("i3_i3note", "i3_i3note"));
        // checkPassage is true for configured classes under these tenants, and false for I3Free
        // below.
        assertThat(service.checkPassage("i3other", find)).isTrue();
        assertThat(service.checkPassage("q1t", note)).isTrue();
    }

    @Test
    void unparsableSegmentValuesAndUnconfiguredClassesAreErrors() {
        Set<String> before = indices.getAllIndex("");
        // 10/05/2019 does not fit q1t's format. For the default tenant, a non-numeric value fails
        // with NumberFormatException whether it is written to ts or to day.
        assertThatThrownBy(() -> write("q1t", sales, "day", "10/05/2019")).isInstanceOf(RuntimeException.class)
                .hasMessageContaining("Unparseable date");
        assertThatThrownBy(() -> write("", sales, "ts", "yesterday")).isInstanceOf(NumberFormatException.class);
        assertThatThrownBy(() -> write("", sales, "day", "2019-05-10")).isInstanceOf(NumberFormatException.class);
        // None of the failed writes leaves a new index behind.
        assertThat(indices.getAllIndex("")).isEqualTo(before);

        // A class without sync settings is refused a segment search, and checkPassage is false for
        // it.
        assertThatThrownBy(() -> service.getSearchSegmentIndex("", "I3Free")).hasMessageContaining("not configured");
        assertThat(service.checkPassage("", free)).isFalse();
    }
}
