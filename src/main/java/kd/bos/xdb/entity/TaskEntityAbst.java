/*
 * Gives ITaskEntity plain fields, so task, progress and split rows share one id, entity number and
 * progress text, each with a setter.
 */
package kd.bos.xdb.entity;

/**
 * The columns every task row has: id, entity number and progress text.
 */
public abstract class TaskEntityAbst implements ITaskEntity {

    private long id;
    private String entitynumber;
    /**
     * Free-form progress text, null until set.
     */
    private String progresssign;

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    @Override
    public String getProgresssign() {
        return progresssign;
    }

    public void setProgresssign(String progresssign) {
        this.progresssign = progresssign;
    }
}
