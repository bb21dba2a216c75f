// Stand-in for the tablestore SDK's OptionalValue under the renamed package the code imports; the
// work is done by the served SDK's class (com.alicloud.openservices.tablestore).
package com.mivano.openservices.tablestore.core.utils;

public class OptionalValue<T> extends com.alicloud.openservices.tablestore.core.utils.OptionalValue<T> {
    public OptionalValue(String name) {
        super(name);
    }
}
