/*
 * Three string keys, each equal to its own field name, that tell apart the outcomes of loading a
 * disk file list.
 */
package net.cynefen.ecloud.action;

public class BroadcastDiskAction {
    /**
     * 获取网盘默认文件列表结果
     */
    public static final String ACTION_CHECK_TRUE = "ACTION_CHECK_TRUE";
    /**
     * 刷新文件夹目录结果
     */
    public static final String ACTION_CHECK_FALSE = "ACTION_CHECK_FALSE";
    /**
     * 文件列表结果为空
     */
    public static final String ACTION_CHECK_TRUE_ZERO = "ACTION_CHECK_TRUE_ZERO";
}
