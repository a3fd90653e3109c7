// Stand-in for the platform's privacy service: tables listed under privacy.tables in an entity file keep encrypted fields in <table>_privacy.
package kd.bos.privacy.service;

import java.util.Properties;

import kd.bos.db.privacy.IPrivacyDataQueryService;
import kd.bos.orm.impl.ORMConfiguration;

public class PrivacyDataQueryService implements IPrivacyDataQueryService {
    @Override
    public boolean isTableHaveEncryptField(String tableName) {
        for (Properties p : ORMConfiguration.entityFiles().values()) {
            for (String t : p.getProperty("privacy.tables", "").split(",")) {
                if (t.trim().equalsIgnoreCase(tableName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getEncryptTableName(String tableName) {
        return tableName.toLowerCase() + "_privacy";
    }
}
