// Stand-in for the platform's privacy (encrypted field) service interface; its implementation is loaded by name.
package kd.bos.db.privacy;

public interface IPrivacyDataQueryService {
    boolean isTableHaveEncryptField(String tableName);

    String getEncryptTableName(String tableName);
}
