// Stand-in for the xdb primary key type: long or string key of an entity.
package kd.bos.xdb.tablemanager;

public enum PkTypeEnum {
    pk_long, pk_string
}
