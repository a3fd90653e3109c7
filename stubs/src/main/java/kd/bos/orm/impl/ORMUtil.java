// Stand-in for the platform's ORM helpers: whether a property is stored in the database.
package kd.bos.orm.impl;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.util.StringUtils;

public class ORMUtil {
    /** A property without a column is not stored. */
    public static boolean isDbIgnore(IDataEntityProperty dp) {
        return StringUtils.isBlank(dp.getAlias());
    }

    /** Entity files define no base-data references, so none is a DB-ignored one. */
    public static boolean isDbIgnoreRefBaseData(IDataEntityProperty dp) {
        return false;
    }
}
