package hdi.util;

import hdi.codeent.CodeEntity;
import hdi.model.ServiceLine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {

    private CollectionUtils() {
    }

    public static <T> void addIfNotNull(Collection<T> target, Collection<? extends T> items) {
        if (items != null) {
            target.addAll(items);
        }
    }

    public static <T> void addIfNotNull(Collection<T> target, T item) {
        if (item != null) {
            target.add(item);
        }
    }

    /**
     * Creates the list when it is null, then appends the item.
     */
    public static <T> List<T> initList(List<T> list, T item) {
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(item);
        return list;
    }

    /**
     * Adds a non-null line code and links it back to its line.
     */
    public static void addLineCodeEnt(ServiceLine line, List<CodeEntity> target, CodeEntity codeEnt) {
        if (codeEnt != null) {
            codeEnt.line(line);
            target.add(codeEnt);
        }
    }
}
