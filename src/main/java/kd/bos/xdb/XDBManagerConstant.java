package kd.bos.xdb;

/**
 * Page sizes of the moves and the analysis.
 */
public class XDBManagerConstant {

    /**
     * Rows read per page; a shorter page ends a scan.
     */
    public static final int PAGE_SIZE = 1000;

    public static final int DELETE_PAGE_SIZE = 500;

    public static final int INSERT_PAGE_SIZE = 500;
}
