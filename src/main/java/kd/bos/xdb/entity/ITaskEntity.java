package kd.bos.xdb.entity;

/**
 * A unit of task work: a shard task, one of its progress rows or one of its analysis slices.
 */
public interface ITaskEntity {

    long getId();

    String getEntitynumber();

    String getProgresssign();
}
