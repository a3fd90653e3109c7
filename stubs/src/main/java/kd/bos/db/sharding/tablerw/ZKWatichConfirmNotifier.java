// Stand-in for the platform's cluster confirmation of an rw mark: there is one node, and it confirms at once.
package kd.bos.db.sharding.tablerw;

public class ZKWatichConfirmNotifier {
    private final String key;
    private final String rwMark;

    public ZKWatichConfirmNotifier(String key, String rwMark) {
        this.key = key;
        this.rwMark = rwMark;
    }

    public boolean isConfirmAll() {
        return true;
    }
}
