/*
 * Shared settings for the object storage client: endpoint, credentials, bucket and domain as
 * constants, plus mutable static tuning values for part size, concurrency, retry count and record
 * serialization time.
 */
package net.cynefen.ares.framework.oss;

public class OSSConstant {
    public static final String OSS_END_POINT = "oss-cn-beijing.aliyuncs.com";
    public static final String OSS_ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID";
    public static final String OSS_ACCESS_KEY_SECRET = "YOUR_ACCESS_KEY_SECRET";
    public static final String OSS_BUCKET = "eyoutest";
    public static final String OSS_DOMAIN = "";

    public static Integer DOWNLOAD_PART_SIZE;
    /**
     * The chained assignment gives both part sizes the same value, 5; DOWNLOAD_PART_SIZE gets its
     * value through this initializer.
     */
    public static Integer UPLOAD_PART_SIZE = DOWNLOAD_PART_SIZE = 5; // 分片大小

    public static int CONCURRENT_FILE_NUMBER = 3;// 并发任务（文件）最大个数
    public static int SINGLE_FILE_CONCURRENT_THREADS = 3;// 单个文件并发下载需要开启的线程数
    public static int RETRY = 2;// 重试次数

    public static int SERIALIZATION_TIME = 5;// 上传记录序列化时间

}
