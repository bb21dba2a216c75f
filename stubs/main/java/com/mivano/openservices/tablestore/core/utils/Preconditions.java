// Stand-in for the tablestore SDK's Preconditions under the renamed package the code imports; the
// served SDK's class is final, so this one hands its call on to it.
package com.mivano.openservices.tablestore.core.utils;

public final class Preconditions {
    private Preconditions() {
    }

    public static void checkArgument(boolean expression, String errorMessage) {
        com.alicloud.openservices.tablestore.core.utils.Preconditions.checkArgument(expression, (Object) errorMessage);
    }
}
