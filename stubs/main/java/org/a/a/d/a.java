// Stands in for greenDAO's DaoConfig under the renamed name DaoSession and the DAOs use; it wraps
// the served greenDAO DaoConfig (a final class) and hands each call on to it.
package org.a.a.d;

import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public final class a {
    public final DaoConfig config;

    public a(DaoConfig config) {
        this.config = config;
    }

    /** A copy of this config, for one session. */
    public a a() {
        return new a(config.clone());
    }

    public void a(org.a.a.c.d type) {
        config.initIdentityScope(IdentityScopeType.valueOf(type.name()));
    }

    public void c() {
        config.clearIdentityScope();
    }
}
