package net.cynefen.ares.framework.arouter;

/**
 * Route path constants; each value must match the path registered on the target page, or
 * navigation to it fails to resolve.
 */
public class ARouterUtil {
    //网盘   下载
    public static final String DISK_DOWNLOAD = "/disk/download";
    //网盘   文件
    public static final String DISK_FILE = "/disk/file";
    //网盘   下载队列
    public static final String DISK_DOWNLOADLIST = "/disk/downloadlist";
    //网盘   文件预览
    public static final String DISK_PREVIEW = "/disk/preview";
    // 网盘 首页
    public static final String DISK_HOME = "/disk/home";
    // 网盘 文件分享下载
    public static final String DISK_DOWNLOAD_DOWN = "/disk/downloadfrt";
    // 邮件撤回成功页面
    public static final String MAIL_RECALL = "/mail/recall";
}
