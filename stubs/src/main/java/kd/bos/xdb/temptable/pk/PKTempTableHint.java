// Stand-in for the xdb PK temp table hint: marks the current thread while open (the mark matters on MySQL only, so nothing here reads it).
package kd.bos.xdb.temptable.pk;

public class PKTempTableHint implements AutoCloseable {

    private static final ThreadLocal<PKTempTableHint> CURRENT = new ThreadLocal<>();

    private final PKTempTableHint previous = CURRENT.get();

    private PKTempTableHint() {
        CURRENT.set(this);
    }

    public static PKTempTableHint skip() {
        return new PKTempTableHint();
    }

    @Override
    public void close() {
        CURRENT.set(previous);
    }
}
