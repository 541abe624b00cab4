/*
 * Reads Prop annotations by reflection to find which fields of a model class do not apply to a
 * given transaction type.
 */
package hdi.edi.meta;

import hdi.edi.legacyparser.TransactionType;
import hdi.edi.meta.annotations.Prop;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.reflect.FieldUtils;

public class MetaMgr {
    /**
     * A field is excluded only when its Prop names a transaction other than UNKNOWN, the default,
     * and different from the one requested. For example, tran=PAYMENT with PROF requested adds
     * prefix+name, while untagged fields are always kept. FieldUtils also returns annotated fields
     * inherited from superclasses.
     */
    public static List<String> getExcludedFieldsForTransaction(Class<?> clazz,
                                                               TransactionType transactionType,
                                                               String prefix) {
        List<Field> fields = FieldUtils.getFieldsListWithAnnotation(clazz, Prop.class);
        List<String> excludedFields = new ArrayList<>();
        for (Field field : fields) {
            Prop prop = field.getAnnotation(Prop.class);
            if (prop.tran() != TransactionType.UNKNOWN && prop.tran() != transactionType) {
                String name = field.getName();
                if (prefix != null) {
                    name = prefix + name;
                }
                excludedFields.add(name);
            }
        }
        return excludedFields;
    }

    public static List<String> createDictFields(Class<?> clazz, TransactionType transactionType) {
        return null;
    }
}
