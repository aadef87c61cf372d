/*
 * Base for the sync task plug-ins: they share the permission checks (preCheck) of the dmo web API
 * plug-ins and add no abstract members.
 */
package kd.bos.dmo.plugin.task;

import kd.bos.dmo.plugin.AbstractDmoWebApiPlugin;

/**
 * 同步作业插件基类
 */
public abstract class AbstractDmoTaskPlugin extends AbstractDmoWebApiPlugin {
}
