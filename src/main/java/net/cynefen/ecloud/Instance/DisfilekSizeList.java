/*
 * Keeps one process-wide List of Long sizes, created on first use and handed out as a raw List;
 * clean replaces it, and references taken earlier keep the old entries.
 */
package net.cynefen.ecloud.Instance;

import java.util.ArrayList;
import java.util.List;

/**
 * 单例模式手动管理 disfile文件大小数据集合
 */

public class DisfilekSizeList {

    private static List<Long> instance = null;

    /**
     * 获取实例，若无，创建。
     * @return 实例list
     */
    public static List getInstance() {
        if (instance == null)
            instance = new ArrayList<>();
        return instance;
    }

    /**
     * 清空list，重新创建
     */
    public static void clean() {
        instance = new ArrayList<>();
    }
}
