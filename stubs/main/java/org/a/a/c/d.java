// Stands in for greenDAO's IdentityScopeType under the renamed name DaoMaster and DaoSession use;
// org.a.a.d.a maps it by name onto the served greenDAO enum.
package org.a.a.c;

public enum d {
    Session
}
