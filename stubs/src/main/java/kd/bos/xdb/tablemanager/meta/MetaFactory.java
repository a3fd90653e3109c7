// Stand-in for the xdb meta factory: hands out the one PostgreSQL table meta.
package kd.bos.xdb.tablemanager.meta;

public class MetaFactory {

    private static final Meta META = new Meta();

    public static Meta getMeta() {
        return META;
    }
}
