/*
 * Defines six entity classes of app "app" with ids 100 to 105, the sdk20 JSON that refers back to
 * those ids, and a builder for changed-entity records. ExampleHost registers CLASSES in its engine
 * and builds its CDC batch with entity, so the class codes and field names given here are the ones
 * its SQL later queries. Relations name their target class by id, so the ids passed to relation
 * must match the ids declared on the classes.
 */
package example;

import com.calnelor.ultraman.metadata.cdc.OqsEngineEntity;
import com.calnelor.ultraman.metadata.entity.EntityClass;
import com.calnelor.ultraman.metadata.entity.EntityField;
import com.calnelor.ultraman.metadata.entity.FieldConfig;
import com.calnelor.ultraman.metadata.entity.FieldType;
import com.calnelor.ultraman.metadata.entity.IEntityClass;
import com.calnelor.ultraman.metadata.entity.IEntityField;
import com.calnelor.ultraman.metadata.entity.IRelation;
import com.calnelor.ultraman.metadata.entity.Relation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's entity classes of app "app", and the sdk20 setting that configures their sync:
 * base (father of orders), orders (to-one customer), customer (one-to-many orders), bill
 * (segmented by year on its epoch-ms bill_time), invoice (tenant t1 segmented by quarter on the
 * date string issue_date) and payment (to-one bill).
 */
public final class Fixture {

    public static final String APP = "app";

    public static final IEntityClass BASE = EntityClass.builder().id(100).code("base").appCode(APP)
            .fields(fields(field("id", FieldType.LONG), field("code", FieldType.STRING), field("create_time", FieldType.DATETIME)))
            .build();

    /**
     * Orders repeats base's id, code and create_time fields as well as naming BASE as father;
     * entity records father id 100 for every orders entity.
     */
    public static final IEntityClass ORDERS = EntityClass.builder().id(101).code("orders").appCode(APP).father(BASE)
            .fields(fields(field("id", FieldType.LONG), field("code", FieldType.STRING), field("amount", FieldType.DECIMAL),
                    field("qty", FieldType.LONG), field("paid", FieldType.BOOLEAN), field("tags", FieldType.STRINGS),
                    EntityField.builder().name("remark").type(FieldType.STRING)
                            .config(new FieldConfig(FieldConfig.FuzzyType.SEGMENTATION)).build(),
                    field("customer_id", FieldType.LONG), field("create_time", FieldType.DATETIME)))
            .relations(relations(relation("customer", 102, "TO_ONE")))
            .build();

    public static final IEntityClass CUSTOMER = EntityClass.builder().id(102).code("customer").appCode(APP)
            .fields(fields(field("id", FieldType.LONG), field("name", FieldType.STRING), field("level", FieldType.LONG),
                    field("create_time", FieldType.DATETIME)))
            .relations(relations(relation("orders", 101, "ONE_TO_MANY")))
            .build();

    public static final IEntityClass BILL = EntityClass.builder().id(103).code("bill").appCode(APP)
            .fields(fields(field("id", FieldType.LONG), field("bill_no", FieldType.STRING), field("bill_time", FieldType.LONG),
                    field("create_time", FieldType.DATETIME)))
            .relations(relations(relation("payment", 105, "ONE_TO_MANY")))
            .build();

    public static final IEntityClass INVOICE = EntityClass.builder().id(104).code("invoice").appCode(APP)
            .fields(fields(field("id", FieldType.LONG), field("invoice_no", FieldType.STRING), field("issue_date", FieldType.STRING),
                    field("create_time", FieldType.DATETIME)))
            .build();

    public static final IEntityClass PAYMENT = EntityClass.builder().id(105).code("payment").appCode(APP)
            .fields(fields(field("id", FieldType.LONG), field("pay_no", FieldType.STRING), field("bill_id", FieldType.LONG),
                    field("create_time", FieldType.DATETIME)))
            .relations(relations(relation("bill", 103, "TO_ONE")))
            .build();

    public static final List<IEntityClass> CLASSES = Arrays.asList(BASE, ORDERS, CUSTOMER, BILL, INVOICE, PAYMENT);

    /**
     * The sdk20 setting: every class synced; bill segmented by year for every tenant, invoice by
     * quarter for tenant t1.
     */
    public static final String SDK20 = "{\"bocp_elastic_configs\":["
            + "{\"enable_sync\":true,\"entity_class_id\":100},"
            + "{\"enable_sync\":true,\"entity_class_id\":101},"
            + "{\"enable_sync\":true,\"entity_class_id\":102},"
            + "{\"enable_sync\":true,\"entity_class_id\":103,\"self_segment_rule\":{\"enable_segment\":true,"
            + "\"segment_field\":\"bill_time\",\"segment_field_type\":\"bigint\",\"segment_rule\":\"year\"}},"
            + "{\"enable_sync\":true,\"entity_class_id\":104,\"elastic_tenant_profiles\":[{\"tenant_code\":\"t1\","
            + "\"enable_segment\":true,\"segment_field\":\"issue_date\",\"segment_field_type\":\"string\","
            + "\"segment_date_format\":\"yyyy-mm-dd\",\"segment_rule\":\"quarter\"}]},"
            + "{\"enable_sync\":true,\"entity_class_id\":105}]}";

    private Fixture() {
    }

    /**
     * A changed entity of the class, for the given profile, with attributes given as name/value
     * pairs.
     */
    public static OqsEngineEntity entity(IEntityClass entityClass, String profile, long id, Object... nameValues) {
        OqsEngineEntity entity = new OqsEngineEntity();
        entity.setId(id);
        entity.setEntityClassRef(entityClass.ref());
        entity.getEntityClassRef().setProfile(profile);
        entity.setIntact(true);
        // The father is the parent class's id, or 0 when there is none: 100 for ORDERS, 0 for
        // every other Fixture class.
        entity.setFather(entityClass.father().map(IEntityClass::id).orElse(0L));
        Map<String, Object> attributes = new HashMap<>();
        // id is put first, so an "id" pair in nameValues would overwrite it.
        attributes.put("id", id);
        // Pairs are read two at a time, e.g. ("name", "Ada", "level", 3L) gives name=Ada, level=3
        // plus id; an odd count throws ArrayIndexOutOfBoundsException on the last name, and a
        // non-String name throws ClassCastException.
        for (int i = 0; i < nameValues.length; i += 2) {
            attributes.put((String) nameValues[i], nameValues[i + 1]);
        }
        entity.setAttributes(attributes);
        return entity;
    }

    private static IEntityField field(String name, FieldType type) {
        return EntityField.builder().name(name).type(type).build();
    }

    private static List<IEntityField> fields(IEntityField... fields) {
        return Arrays.asList(fields);
    }

    private static IRelation relation(String name, long entityClassId, String type) {
        // The relation type travels as a string such as "TO_ONE" or "ONE_TO_MANY".
        return new Relation(name, entityClassId, type);
    }

    private static List<IRelation> relations(IRelation... relations) {
        return Arrays.asList(relations);
    }
}
