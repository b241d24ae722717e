/*
 * Stand-in for the host platform's saved filter, read from JSON such as
 * {"filterRow":[{"fieldName":"billstatus","compareType":"=","value":"C"}]}: rows of field,
 * operator (a QFilter operator) and value, all ANDed.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    public List<FilterRow> filterRow = new ArrayList<>();

    public static class FilterRow {
        public String fieldName;
        public String compareType;
        public String value;
    }
}
