/*
 * Keeps one process-wide raw List that getInstance creates on first use; clean swaps in a new
 * list, so references fetched earlier still hold the old contents.
 */
package net.cynefen.ecloud.Instance;

import java.util.ArrayList;
import java.util.List;

/**
 * 单例模式手动管理 disfile文件类集合
 */

public class DisfilekList {

    private static List instance = null;

    /**
     * 获取实例，若不存在，新建
     *
     * @return 实例list
     */
    public static List getInstance() {
        if (instance == null)
            instance = new ArrayList();
        return instance;
    }

    /**
     * 清空实例中的变量，完成清空操作
     */
    public static void clean() {
        instance = new ArrayList();
    }
}
