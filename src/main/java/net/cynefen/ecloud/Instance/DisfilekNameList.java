/*
 * Keeps one process-wide List of String names, created on first use by getInstance and handed out
 * as a raw List; clean replaces it, and references taken earlier keep the old entries.
 */
package net.cynefen.ecloud.Instance;

import java.util.ArrayList;
import java.util.List;

/**
 * 单例模式手动管理 disfile文件名集合
 */

public class DisfilekNameList {

    private static List<String> instance = null;

    /**
     * 获取List实例，若无，创建
     * @return 实例list
     */
    public static List getInstance() {
        if (instance == null)
            instance = new ArrayList<>();
        return instance;
    }

    /**
     * 清空List，重新创建
     */
    public static void clean() {
        instance = new ArrayList<>();
    }
}
