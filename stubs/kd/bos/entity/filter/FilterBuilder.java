/*
 * Stand-in for the host platform's filter builder: turns a saved FilterCondition into a QFilter
 * (null when the condition has no rows).
 */
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreInvalid) {
        this.condition = condition;
    }

    public void buildFilter(boolean ignoreInvalid) {
        qFilter = null;
        for (FilterCondition.FilterRow row : condition.filterRow) {
            QFilter filter = new QFilter(row.fieldName, row.compareType, row.value);
            qFilter = qFilter == null ? filter : qFilter.and(filter);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
