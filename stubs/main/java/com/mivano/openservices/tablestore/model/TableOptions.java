// Stand-in for the tablestore SDK's TableOptions under the renamed package the code imports; the
// work is done by the served SDK's class (com.alicloud.openservices.tablestore).
package com.mivano.openservices.tablestore.model;

public class TableOptions extends com.alicloud.openservices.tablestore.model.TableOptions {
}
