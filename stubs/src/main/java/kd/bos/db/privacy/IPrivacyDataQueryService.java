// Stand-in for the platform's privacy (encrypted field) service interface; loaded by name, no implementation here.
package kd.bos.db.privacy;

public interface IPrivacyDataQueryService {
    boolean isTableHaveEncryptField(String tableName);

    String getEncryptTableName(String tableName);
}
