/*
 * Turns entity field definitions into FieldMapping descriptions for the index mapping builder, one
 * per field in the collection's iteration order. Names are lowercased, trimmed and made unique,
 * and then each field's entity type and fuzzy-search setting choose its mapping type.
 */
package com.calnelor.ultraman.adapter.elasticsearch.service.utils;

import com.calnelor.ultraman.adapter.elasticsearch.service.constant.FieldMappingType;
import com.calnelor.ultraman.adapter.elasticsearch.service.entity.FieldMapping;
import com.calnelor.ultraman.metadata.entity.FieldConfig;
import com.calnelor.ultraman.metadata.entity.FieldType;
import com.calnelor.ultraman.metadata.entity.IEntityField;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.calcite.sql.validate.SqlValidatorUtil;
import org.apache.commons.lang.StringUtils;

public class ElasticSearchMappingBuildUtils {

    public static List<FieldMapping> getFieldInfos(Collection<IEntityField> allFields) {
        // Calcite's uniquify keeps the order and size of the list and changes only later repeats
        // of a name, so the i-th unique name belongs to the i-th field. Fields "Name" and " name"
        // both become "name" before uniquify, which then alters the second. Passing true makes the
        // comparison case-sensitive, which matters little once every name is lowercased.
        final List<String> uniqueNames = SqlValidatorUtil.uniquify(
                new AbstractList<String>() {
                    // The list view copies the collection on each call and indexes the copy, so it
                    // reads the fields in the collection's iteration order.
                    public String get(int index) {
                        return new ArrayList<>(allFields).get(index).name().toLowerCase().trim();
                    }

                    public int size() {
                        return new ArrayList<>(allFields).size();
                    }
                },
                true);

        // The counter pairs each streamed field with its unique name; this depends on the stream
        // being sequential and iterating in the same order as the list view.
        AtomicInteger index = new AtomicInteger(0);
        return allFields.stream().map(fieldInfo -> {
            final String fieldName = uniqueNames.get(index.get());

            FieldMapping fieldMapping = null;
            //filed type
            if (fieldInfo.type().getJavaType().getSuperclass() == Number.class || fieldInfo.type().getJavaType() == Boolean.class) {
                fieldMapping = FieldMapping.builder().field(fieldName)   //field name
                        .type(getType(null, fieldInfo.type()))     //field type
                        .build();
            } else {
                fieldMapping = FieldMapping.builder().field(fieldName)   //field name
                        .type(getType(fieldInfo.config().getFuzzyType(), fieldInfo.type()))     //field type
                        .analyzer(FieldMappingType.SETANALYZER_IK_SMART.getType())     //field analyzer
                        .build();


            }

            fieldMapping.setOriginField(fieldInfo);
            index.getAndIncrement();
            return fieldMapping;
        }).collect(Collectors.toList());
    }


    /**
     * ENUM falls through to the string rule. DATETIME is stored as long and DECIMAL as double, and
     * any other type, STRINGS included, becomes keyword.
     */
    private static String getType(FieldConfig.FuzzyType fuzzyType, FieldType fieldType) {
        switch (fieldType) {
            case ENUM:

            case STRING:
                return getStringType(fuzzyType, fieldType);
            case BOOLEAN:
                return FieldMappingType.BOOLEAN.getType();
            case LONG:
                return FieldMappingType.LONG.getType();
            case DATETIME:
                return FieldMappingType.LONG.getType();
            case DECIMAL:
                return FieldMappingType.DOUBLE.getType();
            default:
                return FieldMappingType.KEYWORD.getType();


        }

    }

    /**
     * 按模糊查询类型决定字符串字段的映射类型，分词类型的字符串映射为text，其余为keyword
     *
     * @param fuzzyType
     * @param fieldType
     * @return
     */
    private static String getStringType(FieldConfig.FuzzyType fuzzyType, FieldType fieldType) {

        // A field with no fuzzy type is always keyword.
        if (Objects.isNull(fuzzyType)) {
            return FieldMappingType.KEYWORD.getType();
        }
        // The cases fall through: for a STRING field, NOT, UNKNOWN and WILDCARD return keyword and
        // SEGMENTATION returns text. A field whose type string differs from STRING's passes every
        // check and ends at keyword.
        switch (fuzzyType) {
            case NOT:
            case UNKNOWN:
            case WILDCARD:
                if (StringUtils.equalsIgnoreCase(fieldType.getType(), FieldType.STRING.getType())) {
                    return FieldMappingType.KEYWORD.getType();
                }
            case SEGMENTATION:
                if (StringUtils.equalsIgnoreCase(fieldType.getType(), FieldType.STRING.getType())) {
                    return FieldMappingType.TEXT.getType();
                }
            default:
                return FieldMappingType.KEYWORD.getType();

        }
    }
}
