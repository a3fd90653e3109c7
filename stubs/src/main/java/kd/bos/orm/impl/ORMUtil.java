// Stand-in for the platform's ORM helpers: whether a property is stored in the database.
package kd.bos.orm.impl;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ORMUtil {
    /** A property without a column is not stored. */
    public static boolean isDbIgnore(IDataEntityProperty dp) {
        return dp.getAlias() == null || dp.getAlias().trim().isEmpty();
    }

    /** Entity files define no base-data references, so none is a DB-ignored one. */
    public static boolean isDbIgnoreRefBaseData(IDataEntityProperty dp) {
        return false;
    }
}
