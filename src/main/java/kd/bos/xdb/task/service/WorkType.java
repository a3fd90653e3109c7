/*
 * Kinds of move work that WorkFactory builds.
 */
package kd.bos.xdb.task.service;

/**
 * work 工作类型
 */
public enum WorkType {
    SplitMove,
    ArchiveMove,
    DisableMove,
    DisableAdaptiveMove,
    EnableMove,
    IncrMove,
    IndexMove;
}
