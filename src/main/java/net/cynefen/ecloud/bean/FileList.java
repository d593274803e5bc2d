/*
 * Holds one page of a disk directory listing: paging counters, quota figures kept as strings, sort
 * and mode strings, the entries as DataBean objects and an untyped parents list. DataBean is the
 * per-entry record and can be filled in three ways: field by field, all at once through the long
 * constructor, or from a download-library FileInfo, which sets only name, id and size. Only
 * DataBean is Serializable, so single entries can go through Java serialization but whole FileList
 * objects cannot. DataBean also carries display state beside the listing fields: a selection flag,
 * a status string with a default, and a local path.
 */
package net.cynefen.ecloud.bean;

import com.wenld.downloadutils.bean.FileInfo;

import java.io.Serializable;
import java.util.List;

public class FileList {

    /**
     * total is a String while total_page, page and num_per_page are ints, so any arithmetic on the
     * total needs a parse first.
     */
    private String total;
    private int total_page;
    private int page;
    private int num_per_page;
    /**
     * quota and used_quota are kept as strings, just as they are set, with no numeric check.
     */
    private String quota;
    private String used_quota;
    private String sort;
    private String mode;
    /**
     * Null until setData is called; getData returns this same list object, so changes made through
     * it show up here.
     */
    private List<DataBean> data;
    /**
     * Wildcard element type: callers can only read the elements as Object, and nothing here adds
     * to it.
     */
    private List<?> parents;

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public int getTotal_page() {
        return total_page;
    }

    public void setTotal_page(int total_page) {
        this.total_page = total_page;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getNum_per_page() {
        return num_per_page;
    }

    public void setNum_per_page(int num_per_page) {
        this.num_per_page = num_per_page;
    }

    public String getQuota() {
        return quota;
    }

    public void setQuota(String quota) {
        this.quota = quota;
    }

    public String getUsed_quota() {
        return used_quota;
    }

    public void setUsed_quota(String used_quota) {
        this.used_quota = used_quota;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public List<?> getParents() {
        return parents;
    }

    public void setParents(List<?> parents) {
        this.parents = parents;
    }

    /**
     * Per-entry record; being Serializable with no declared serialVersionUID, the JVM derives the
     * id from the class shape, so adding or removing fields makes earlier serialized entries
     * unreadable.
     */
    public static class DataBean implements Serializable {

        private String index_id;
        private String user_id;
        private String create_user_id;
        private String storage_id;
        private String storage_name;
        private String parent_id;
        private String create_time;
        private String modify_time;
        private String mod_user_id;
        private String storage_type;
        private String file_size;
        private String hash;
        private String file_mime;
        private String recycle_time;
        private String deleted_time;
        private String is_user_recycle;
        private String is_cdn;
        /**
         * The three lock fields are plain Object, holding whatever value is supplied, including
         * null.
         */
        private Object lock_user_id;
        private Object lock_start_time;
        private Object lock_end_time;
        /**
         * Set only by the full constructor or setSelect; false for entries built the other two
         * ways.
         */
        private boolean isSelect;
        /**
         * No constructor sets this; while it is null or empty, getStstus reports "1" instead.
         */
        private String ststus;
        /**
         * Set only through setPath; every constructor leaves it null.
         */
        private String path;

        /**
         * Sets every field except ststus and path, which stay null until their setters are called.
         */
        public DataBean(String index_id, String user_id, String create_user_id, String storage_id, String storage_name,
                        String parent_id, String create_time, String modify_time, String mod_user_id,
                        String storage_type, String file_size, String hash, String file_mime, String recycle_time, String deleted_time, String is_user_recycle, String is_cdn, Object lock_user_id,
                        Object lock_start_time, Object lock_end_time, boolean isSelect) {
            this.index_id = index_id;
            this.user_id = user_id;
            this.create_user_id = create_user_id;
            this.storage_id = storage_id;
            this.storage_name = storage_name;
            this.parent_id = parent_id;
            this.create_time = create_time;
            this.modify_time = modify_time;
            this.mod_user_id = mod_user_id;
            this.storage_type = storage_type;
            this.file_size = file_size;
            this.hash = hash;
            this.file_mime = file_mime;
            this.recycle_time = recycle_time;
            this.deleted_time = deleted_time;
            this.is_user_recycle = is_user_recycle;
            this.is_cdn = is_cdn;
            this.lock_user_id = lock_user_id;
            this.lock_start_time = lock_start_time;
            this.lock_end_time = lock_end_time;
            this.isSelect = isSelect;
        }

        /**
         * Copies just three values from the FileInfo: name into storage_name, id into index_id,
         * and length turned into text (a length of 2048 becomes "2048"); every other field stays
         * null and isSelect stays false. A null FileInfo throws NullPointerException on the first
         * call.
         */
        public DataBean(FileInfo run) {
            setStorage_name(run.getFileName());
            setIndex_id(run.getId());
            setFile_size(run.getLength() + "");
        }
        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        /**
         * Leaves every field null and isSelect false, for filling through the setters.
         */
        public DataBean() {
        }

        public String getStstus() {
            // Null and "" both map to the default, so an entry with no status set reads as "1" and
            // a status of "0" comes back unchanged.
            if(ststus == null|| "".equals(ststus)){
                return "1";
            }
            return ststus;
        }

        public void setStstus(String ststus) {
            this.ststus = ststus;
        }

        public boolean isSelect() {
            return isSelect;
        }

        public void setSelect(boolean select) {
            isSelect = select;
        }

        public String getIndex_id() {
            return index_id;
        }

        public void setIndex_id(String index_id) {
            this.index_id = index_id;
        }

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public String getCreate_user_id() {
            return create_user_id;
        }

        public void setCreate_user_id(String create_user_id) {
            this.create_user_id = create_user_id;
        }

        public String getStorage_id() {
            return storage_id;
        }

        public void setStorage_id(String storage_id) {
            this.storage_id = storage_id;
        }

        public String getStorage_name() {
            return storage_name;
        }

        public void setStorage_name(String storage_name) {
            this.storage_name = storage_name;
        }

        public String getParent_id() {
            return parent_id;
        }

        public void setParent_id(String parent_id) {
            this.parent_id = parent_id;
        }

        public String getCreate_time() {
            return create_time;
        }

        public void setCreate_time(String create_time) {
            this.create_time = create_time;
        }

        public String getModify_time() {
            return modify_time;
        }

        public void setModify_time(String modify_time) {
            this.modify_time = modify_time;
        }

        public String getMod_user_id() {
            return mod_user_id;
        }

        public void setMod_user_id(String mod_user_id) {
            this.mod_user_id = mod_user_id;
        }

        public String getStorage_type() {
            return storage_type;
        }

        public void setStorage_type(String storage_type) {
            this.storage_type = storage_type;
        }

        public String getFile_size() {
            return file_size;
        }

        public void setFile_size(String file_size) {
            this.file_size = file_size;
        }

        public String getHash() {
            return hash;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

        public String getFile_mime() {
            return file_mime;
        }

        public void setFile_mime(String file_mime) {
            this.file_mime = file_mime;
        }

        public String getRecycle_time() {
            return recycle_time;
        }

        public void setRecycle_time(String recycle_time) {
            this.recycle_time = recycle_time;
        }

        public String getDeleted_time() {
            return deleted_time;
        }

        public void setDeleted_time(String deleted_time) {
            this.deleted_time = deleted_time;
        }

        public String getIs_user_recycle() {
            return is_user_recycle;
        }

        public void setIs_user_recycle(String is_user_recycle) {
            this.is_user_recycle = is_user_recycle;
        }

        public String getIs_cdn() {
            return is_cdn;
        }

        public void setIs_cdn(String is_cdn) {
            this.is_cdn = is_cdn;
        }

        public Object getLock_user_id() {
            return lock_user_id;
        }

        public void setLock_user_id(Object lock_user_id) {
            this.lock_user_id = lock_user_id;
        }

        public Object getLock_start_time() {
            return lock_start_time;
        }

        public void setLock_start_time(Object lock_start_time) {
            this.lock_start_time = lock_start_time;
        }

        public Object getLock_end_time() {
            return lock_end_time;
        }

        public void setLock_end_time(Object lock_end_time) {
            this.lock_end_time = lock_end_time;
        }
    }
}
