/*
 * Stand-in for the host platform's permission service: permission item grants kept in memory, by
 * holder, entity and permission item.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PermissionServiceHelper {

    /** Entity, then permission item, to the holders granted it. */
    private static final Map<String, Map<String, Set<Object>>> GRANTS = new HashMap<>();

    /**
     * Each row is {fromEntity, fromItem, toEntity, toItem, Long[] entryIds}; rows of length 0 are
     * passed over. Every holder of fromItem on fromEntity is granted toItem on toEntity, and a
     * line telling what was done is appended to info.
     */
    public static synchronized void appendPermItemAuthUpgrade(List<Object[]> rows, StringBuilder info) {
        for (Object[] row : rows) {
            if (row.length == 0) {
                continue;
            }
            String fromEntity = (String) row[0];
            String fromItem = (String) row[1];
            String toEntity = (String) row[2];
            String toItem = (String) row[3];
            List<Object> holders = new ArrayList<>(holders(fromEntity, fromItem));
            Set<Object> toHolders = holders(toEntity, toItem);
            int granted = 0;
            for (Object holder : holders) {
                if (toHolders.add(holder)) {
                    granted++;
                }
            }
            if (info.length() > 0) {
                info.append(System.lineSeparator());
            }
            info.append(String.format("%s/%s -> %s/%s: %d of %d holder(s) newly granted.",
                fromEntity, fromItem, toEntity, toItem, granted, holders.size()));
        }
    }

    public static synchronized void grantPermItem(Object holder, String entity, String permItem) {
        holders(entity, permItem).add(holder);
    }

    public static synchronized boolean hasPermItem(Object holder, String entity, String permItem) {
        return holders(entity, permItem).contains(holder);
    }

    private static Set<Object> holders(String entity, String permItem) {
        return GRANTS.computeIfAbsent(entity, e -> new HashMap<>())
            .computeIfAbsent(permItem, i -> new LinkedHashSet<>());
    }
}
