// Stand-in for the platform's distributed cache policy: holds the tenant-scope and DB-backup settings.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private boolean tenantable = true;
    private boolean dbBackup;

    public void setTenantable(boolean tenantable) {
        this.tenantable = tenantable;
    }

    public void setDbBackup(boolean dbBackup) {
        this.dbBackup = dbBackup;
    }
}
