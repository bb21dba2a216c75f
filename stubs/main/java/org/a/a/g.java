// Stands in for greenDAO's Property under the renamed name the DAOs' Properties use; greenDAO's
// DaoConfig finds these fields, and the conditions are built by the served Property.
package org.a.a;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.query.WhereCondition;

public class g extends Property {
    public g(int ordinal, Class<?> type, String name, boolean primaryKey, String columnName) {
        super(ordinal, type, name, primaryKey, columnName);
    }

    /** Equal to the value. */
    public WhereCondition a(Object value) {
        return eq(value);
    }

    /** Between the two values, both included. */
    public WhereCondition a(Object value1, Object value2) {
        return between(value1, value2);
    }
}
