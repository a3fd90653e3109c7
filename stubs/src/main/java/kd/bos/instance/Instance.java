// Stand-in for the platform's node identity: a plain (not standalone web) node named by system property xdb.instance.id.
package kd.bos.instance;

public class Instance {
    public static boolean isStandaloneWebNode() {
        return false;
    }

    public static String getInstanceId() {
        return System.getProperty("xdb.instance.id", "xdb-node");
    }
}
