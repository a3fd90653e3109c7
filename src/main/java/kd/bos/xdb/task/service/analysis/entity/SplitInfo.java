/*
 * Plain mutable holder for one key slice: its bounds, a remark, a row count and a number, each
 * stored as given through a getter and setter.
 */
package kd.bos.xdb.task.service.analysis.entity;

/**
 * One slice of the main table's keys: head inclusive, tail exclusive (null = no upper bound).
 */
public class SplitInfo {

    private String remark;
    /**
     * Object-typed so a slice can carry Long or String keys; nothing here checks that headPk and
     * tailPk share a type or are in order.
     */
    private Object headPk;
    private Object tailPk;
    private long totalCount;
    private int num;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Object getHeadPk() {
        return headPk;
    }

    public void setHeadPk(Object headPk) {
        this.headPk = headPk;
    }

    public Object getTailPk() {
        return tailPk;
    }

    public void setTailPk(Object tailPk) {
        this.tailPk = tailPk;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}
