/*
 * Keeps one chat account's conversations, messages, attachments, groups, group members and
 * pending-message rows in an SQLCipher database. getInstance hands out one ChatLocalStore per
 * account UUID, cached in a static map and guarded by per-account lock objects. The constructor
 * opens a LockableDatabase named after the UUID plus the .chat suffix. Most operations then wrap
 * their SQL in a DbCallback passed to database.execute. Writes use insert-or-replace, targeted
 * updates keyed by peer id, message uid, attachment id or group uid, and soft-delete flags that
 * the list queries filter out. Several list methods query in ascending order and reverse the
 * result in memory, and some callbacks call other store methods, which nests execute calls.
 */
package net.cynefen.ares.chat.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.constant.ChatConstant;
import net.cynefen.ares.chat.core.mqtt.bean.PendingMqttMessage;
import net.cynefen.ares.chat.model.ChatAttachmentMsg;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.Conversation;
import net.cynefen.ares.chat.model.Group;
import net.cynefen.ares.chat.model.GroupMember;
import net.cynefen.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import net.cynefen.ares.chat.model.chatenum.ChatDeliveredEnum;
import net.cynefen.ares.chat.model.chatenum.ChatMessageTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ChatSendStatusEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.framework.db.LockableDatabase;
import net.cynefen.ares.framework.db.StorageManager;
import net.cynefen.ares.framework.db.UnavailableStorageException;
import net.cynefen.ares.framework.log.MLog;
import net.cynefen.ares.framework.util.ArrayUtil;
import net.cynefen.ares.framework.util.Md5Utils;
import net.cynefen.ares.framework.util.StringUtils;
import net.cynefen.ares.framework.util.Utility;
import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * <pre>
 * 描   述：Chat本地数据存储
 * </pre>
 */
public class ChatLocalStore implements Serializable {
    /**
     * Suffix of the chat database file name.
     */
    public static final String CHAT_STORE_SUFFIX = ".chat";
    public static final int DB_VERSION = 23;
    private static final String TAG = "ChatLocalStore";
    /**
     * Lock objects for database operations on each account
     */
    private static ConcurrentMap<String, Object> sAccountLocks = new ConcurrentHashMap<>();

    /**
     * Cached store instances. Key is the UUID for the account of the store.
     * <br>
     * _MUST_ be retrieved by ChatLocalStore::getInstance().
     */
    private static ConcurrentMap<String, ChatLocalStore> sLocalStores = new ConcurrentHashMap<>();
    private final Context mContext;
    private final ChatAccount mAccount;
    /**
     * Account UUID, used as the key in both static maps and as the prefix of the database file
     * name and attachment directory name (uuid + CHAT_STORE_SUFFIX).
     */
    protected String uUid = null;
    /**
     * Handle that every query and update in this class goes through via execute. It is created and
     * opened in the constructor, and delete, recreate and switchLocalStorage act on it.
     */
    private LockableDatabase database;
    private ContentResolver mContentResolver;

    /**
     * Get or create the LocalStore instance.
     */
    public static ChatLocalStore getInstance(ChatAccount account, Context mContext)
            throws net.cynefen.ares.framework.MailChatException {
        String accountUuid = account.getUuid();
        // putIfAbsent leaves an existing lock in place, so concurrent callers for the same account
        // all synchronize on one object, while different accounts never block each other.
        sAccountLocks.putIfAbsent(accountUuid, new Object());
        synchronized (sAccountLocks.get(accountUuid)) {
            // Inside the lock the check-then-create cannot race, so at most one store, and one
            // database open, is made per UUID while it stays cached. A constructor that throws
            // does so before put, so nothing is cached and the next call tries again.
            ChatLocalStore cLocalStore = sLocalStores.get(accountUuid);
            if (cLocalStore == null) {
                cLocalStore = new ChatLocalStore(account, mContext);
                sLocalStores.put(accountUuid, cLocalStore);
            }
            return cLocalStore;
        }
    }

    /**
     * Builds the LockableDatabase for uuid.chat with this store's schema definition and opens it
     * at once, so a returned instance already has an open database.
     */
    private ChatLocalStore(ChatAccount account, Context mContext) throws net.cynefen.ares.framework.MailChatException {
        this.mContext = mContext;
        this.mAccount = account;
        this.uUid = account.getUuid();
        this.database = new LockableDatabase(mContext, this.uUid + CHAT_STORE_SUFFIX, new StoreSchemaDefinition(this));
        this.mContentResolver = mContext.getContentResolver();
        // With ChatConstant.DEBUG set, the provider id is the fixed "External Storage" value;
        // otherwise the account's configured provider id is used.
        database.setStorageProviderId(ChatConstant.DEBUG ? "External Storage"
                : mAccount.getLocalStorageProviderId());

        try {
            database.open();
        } catch (net.cynefen.ares.framework.MailChatException e) {
            // The open failure is rewrapped with a hint about the storage permission, and the
            // original exception is kept as the cause.
            throw new net.cynefen.ares.framework.MailChatException(
                    "Chat database open failed"
                            + " && May be not obtained WRITE_EXTERNAL_STORAGE permission", e);
        }
    }

    /**
     * 切换到所选存储介质
     *
     * @throws net.cynefen.ares.framework.MailChatException
     */
    public void switchLocalStorage(String newStorageProviderId) throws net.cynefen.ares.framework.MailChatException {
        try {
            // Hands the move to another storage provider to LockableDatabase; a failure is
            // rewrapped with this method's name so the caller sees where it came from.
            database.switchProvider(newStorageProviderId);
        } catch (net.cynefen.ares.framework.MailChatException e) {
            throw new net.cynefen.ares.framework.MailChatException("switchLocalStorage() failed", e);
        }
    }

    /**
     * Removes the cached store instance of the account.
     */
    public static void removeAccount(ChatAccount account) {
        try {
            // Any exception is logged with the account UUID instead of thrown, so removal of the
            // account can go on.
            removeInstance(account);
        } catch (Exception e) {
            MLog.e("ChatLocalStore",
                    "Failed to reset local store for account " + account.getUuid(), e);
        }
    }


    /**
     * Remove a ChatLocalStore instance from the pool of cached objects. This
     * should only be used internally and when an Account is deleted.
     */
    private static void removeInstance(ChatAccount account) {
        String uuid = account.getUuid();
        // Only drops the cache entry: the database is neither closed nor deleted here, and the
        // per-account lock stays in sAccountLocks. A later getInstance for the same UUID builds
        // and opens a fresh store.
        sLocalStores.remove(uuid);
    }

    public ChatAccount getChatAccount() {
        return mAccount;
    }


    public long getSize() throws net.cynefen.ares.framework.MailChatException {
        final StorageManager storageManager = StorageManager.getInstance(mContext);

        // The attachment directory and the database file are both resolved from the same name and
        // the current provider id, so after switchLocalStorage the size reflects the new location.
        final File attachmentDirectory = storageManager.getAttachmentDirectory(uUid + CHAT_STORE_SUFFIX,
                database.getStorageProviderId());
        try {
            return database.execute(false, new LockableDatabase.DbCallback<Long>() {
                @Override
                public Long doDbWork(final SQLiteDatabase db) {
                    // listFiles returns null when the directory is missing or unreadable, and that
                    // case counts as zero bytes. Only entries directly in the directory are
                    // summed, each by its own length, without descending into subdirectories.
                    final File[] files = attachmentDirectory.listFiles();
                    long attachmentLength = 0;
                    if (files != null) {
                        for (File file : files) {
                            if (file.exists()) {
                                attachmentLength += file.length();
                            }
                        }
                    }
                    // Example: attachments of 100 and 250 bytes plus a 4096-byte database file
                    // give 4446.
                    return attachmentLength + storageManager.getDatabase(uUid + CHAT_STORE_SUFFIX, database.getStorageProviderId()).length();
                }
            });
        } catch (net.cynefen.ares.framework.MailChatException e) {
            throw new net.cynefen.ares.framework.MailChatException("getSize() failed", e);
        }
    }

    /**
     * Delete the Chat database in the configured storage provider.
     */
    public void delete() throws UnavailableStorageException {
        // Removes the whole database through LockableDatabase; the cached instance in sLocalStores
        // is not touched here.
        this.database.delete();
    }

    /**
     * Delete all tables in the Chat database in the configured storage provider
     * and recreate them.
     */
    public void recreate() throws UnavailableStorageException {
        // Rebuilds the tables through LockableDatabase, whereas cleanAllData deletes rows and
        // keeps the schema in place.
        this.database.recreate();
    }

    /**
     * Callback that works on a list of items in batches. It receives an
     * " IN (?,...)" selection and its arguments for each batch.
     * @see ChatLocalStore#doBatchSetSelection
     */
    public interface BatchSetSelection {
        /**
         * Executes the database work for one batch.
         */
        void doDbWork(SQLiteDatabase db, String sSelection, String[] sSelectionArgs)
                throws UnavailableStorageException;

        /**
         * Called once after each batch whose execute returned without an exception, outside the
         * database callback.
         */
        void postDbWork();

        /**
         * Read again on every pass of the doBatchSetSelection loop, so it must stay stable while
         * batches run.
         */
        int getListSize();

        /**
         * Supplies the string bound to one placeholder; position runs in order from 0 to
         * getListSize() - 1.
         */
        String getListItem(int position);
    }

    /**
     * Exposes the handle so callers can run their own callbacks against the same database.
     */
    public LockableDatabase getDatabase() {
        return this.database;
    }

    /**
     * Runs the callback over all list items in batches of at most aclBatch
     * items, each inside its own transaction.
     */
    public void doBatchSetSelection(final BatchSetSelection bSs, int aclBatch) throws net.cynefen.ares.framework.MailChatException {
        // argsList is reused across batches and cleared at the end of each pass, so each batch's
        // arguments line up with its own placeholders.
        List<String> argsList = new ArrayList<String>();
        int skip = 0;
        while (skip < bSs.getListSize()) {
            StringBuilder sql = new StringBuilder().append(" IN (");
            // size is the exclusive end index of this batch. Example with 5 items and aclBatch 2:
            // passes cover items 0-1, 2-3 and 4, giving " IN (?,?)", " IN (?,?)" and " IN (?)".
            // aclBatch must be at least 1, otherwise size equals skip and the loop never advances.
            int size = Math.min(bSs.getListSize() - skip, aclBatch) + skip;
            for (int uidIndex = skip; uidIndex < size; uidIndex++) {
                // The first placeholder gets no leading comma, so the list reads ?,?,? without a
                // stray separator.
                if (uidIndex > skip) {
                    sql.append(",?");
                } else {
                    sql.append("?");
                }
                argsList.add(bSs.getListItem(uidIndex));
            }
            skip = size;
            final StringBuilder selection = sql.append(")");
            try {
                database.execute(true, new LockableDatabase.DbCallback<Void>() {
                    @Override
                    public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                        // The selection is only the " IN (...)" fragment, so the callback must put
                        // the column name in front of it; the argument array has exactly one entry
                        // per placeholder.
                        bSs.doDbWork(db, selection.toString(), argsList.toArray(ArrayUtil.EMPTY_STRING_ARRAY));
                        return null;
                    }
                });
                // postDbWork runs only when this batch succeeded. A failure in any batch stops the
                // remaining ones, and batches already run are not undone here.
                bSs.postDbWork();
            } catch (LockableDatabase.WrappedException e) {
                // The WrappedException is unwrapped so the caller sees the MailChatException that
                // the callback raised.
                throw (net.cynefen.ares.framework.MailChatException) e.getCause();
            } catch (net.cynefen.ares.framework.MailChatException e) {
                throw new net.cynefen.ares.framework.MailChatException("doBatchSetSelection() failed", e);
            }
            argsList.clear();
        }
    }

    public void insertOrReplace(final String tableName, final ContentValues values) throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws net.cynefen.ares.framework.MailChatException {
                // SQLiteDatabase.replace inserts, or on a unique-key conflict deletes the old row
                // and inserts the new one, so columns missing from values fall back to their
                // defaults instead of keeping old data.
                db.replace(tableName, null, values);
                return null;
            }
        });
    }


    /**
     * 删除指定mqtt未发送信息
     *
     * @param msgId 正在发送的Id
     */
    public void deleteMQTTPendingByMsgId(final String msgId) {
        try {
            database.execute(false, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                    // Removes the pending MQTT row whose id equals msgId. A database failure is
                    // printed and swallowed, so callers cannot tell whether the row was removed.
                    db.delete("tb_mqtt_pending", "id=?", new String[]{msgId});
                    return null;
                }
            });
        } catch (net.cynefen.ares.framework.MailChatException e) {
            e.printStackTrace();
        }
    }


    /**
     * 会话列表相关操作
     */

    /**
     * method_name:saveOrUpdateChatConversation
     * params: Conversation
     * return type: void
     * Temp: 保存或更新会话
     * <br>
     *
     * @param chatConversation <br>
     */
    public void saveOrUpdateChatConversation(final Conversation chatConversation) throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws net.cynefen.ares.framework.MailChatException {
                ContentValues values = ParseCursorHelper.parseValuesUpdateChatConversation(chatConversation);
                // insertOrReplace runs its own execute call from inside this callback, so the
                // write happens in a nested execute on the same database.
                insertOrReplace("tb_conversation_list", values);
                return null;
            }
        });
    }

    /**
     * 获取所有本地会话
     *
     * @return
     */
    public List<Conversation> listLocalConversation() throws net.cynefen.ares.framework.MailChatException {
        // The list is filled inside the callback and returned directly; execute's own return value
        // is not used.
        final List<Conversation> localConversationList = new LinkedList<Conversation>();
        database.execute(false, new LockableDatabase.DbCallback<List<? extends Conversation>>() {
            @Override
            public List<? extends Conversation> doDbWork(SQLiteDatabase db) throws net.cynefen.ares.framework.MailChatException {
                Cursor cursor = null;
                try {
                    StringBuffer sb = new StringBuffer();
                    // f_delete_state != 1 hides deleted conversations, and any other state value
                    // stays listed. f_is_sticked has no direction, so it sorts ascending like
                    // f_last_msg_send_time. Example: A with f_is_sticked 1 at time 5, and B at 9
                    // and C at 3 with f_is_sticked 0, query as C, B, A and come back reversed as
                    // A, B, C.
                    sb.append("SELECT").append(" * FROM ").append("tb_conversation_list")
                            .append(" WHERE ").append("f_delete_state")
                            .append(" != 1")
                            //1.置顶 2.最后消息时间
                            .append(" ORDER BY ").append("f_is_sticked").append(" ,")
                            .append("f_last_msg_send_time").append(" ASC");

                    cursor = db.rawQuery(sb.toString(), null);
                    while (cursor.moveToNext()) {
                        Conversation conversation = ParseCursorHelper.parseCursorChatConversation(cursor);
                        localConversationList.add(conversation);
                    }
                    //返回结果排序
                    Collections.reverse(localConversationList);
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return localConversationList;
            }
        });
        return localConversationList;
    }

    /**
     * 根据PeerId获取会话
     *
     * @return
     */
    public Conversation getChatConversationByPeerId(final String Id) throws net.cynefen.ares.framework.MailChatException {
        return database.execute(true, new LockableDatabase.DbCallback<Conversation>() {
            @Override
            public Conversation doDbWork(SQLiteDatabase db) {
                Cursor cursor = null;
                Conversation conversation = null;
                try {
                    StringBuffer sb = new StringBuffer();
                    sb.append("SELECT").append(" * FROM ").append("tb_conversation_list")
                            .append(" WHERE ").append("f_peer_id").append("  = ?");
                    // The lookup ignores f_delete_state, so a conversation marked deleted is still
                    // returned. Any exception during the query is printed and gives null, the same
                    // as no matching row.
                    cursor = db.rawQuery(sb.toString(), new String[]{Id});
                    if (cursor.moveToFirst()) {
                        conversation = ParseCursorHelper.parseCursorChatConversation(cursor);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return conversation;
            }
        });
    }

    /*
     *更新会话
     */
    public void updateChatConversation(final Conversation Conversation) throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = ParseCursorHelper.parseValuesUpdateChatConversation(Conversation);
                // A plain update keyed by peer id: no row is created when the conversation does
                // not exist yet, unlike saveOrUpdateChatConversation.
                db.update("tb_conversation_list",
                        values, "f_peer_id" + "=?", new String[]{Conversation.getPeerId()});
                return null;
            }
        });
    }

    /**
     * method_name:updateChatConversation
     * params: ChatMessage
     * return type: void
     * Temp: 利用Message更新Conversation
     * <br>
     *
     * @param chatMessage <br>
     */
    public void updateChatConversation(final ChatMessage chatMessage) throws net.cynefen.ares.framework.MailChatException {

        // Only peer id, last content, type and send time come from the message. Every other value
        // is whatever parseValuesUpdateChatConversation puts in for an otherwise fresh
        // Conversation, and all of it is written over the stored row.
        final Conversation chatConversation = new Conversation();
        chatConversation.setPeerId(chatMessage.getConversationId());
        chatConversation.setLastMsgContent(chatMessage.getMessageContent());
        chatConversation.setLastMsgType(chatMessage.getMessageType());
        chatConversation.setLastMsgSendTime(chatMessage.getTime());
        // The message's conversation id serves as the peer id, so the update targets the
        // conversation row whose f_peer_id equals it.
        updateChatConversation(chatConversation);
    }


    /*
     * chat_message表相关操作
     */

    /**
     * method_name:saveOrUpdateChatMessage
     * params: ChatMessage
     * return type: void
     * Temp: 插入一条MEssage
     * <br>
     *
     * @param chatMessage <br>
     */
    public void saveOrUpdateChatMessage(final ChatMessage chatMessage) throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws net.cynefen.ares.framework.MailChatException {
                ContentValues values = ParseCursorHelper.parseValuesUpdateChatMessage(chatMessage);
                // Goes through insertOrReplace, so a message already stored under the same unique
                // key is replaced as a whole, in a nested execute.
                insertOrReplace("tb_chat_message", values);
                return null;
            }
        });
    }

    /**
     * method_name:listLocalChatMessage
     * params: String, int
     * return type: List<ChatMessage>
     * Temp: 获取本地Message列表
     * <br>
     *
     * @param conversationId <br>
     * @return
     */
    public List<ChatMessage> listLocalChatMessage(final String conversationId, final int localLimit)
            throws net.cynefen.ares.framework.MailChatException {
        final List<ChatMessage> localChatMessageList = new ArrayList<ChatMessage>();
        database.execute(false, new LockableDatabase.DbCallback<List<? extends ChatMessage>>() {
            @Override
            public List<? extends ChatMessage> doDbWork(SQLiteDatabase db) throws net.cynefen.ares.framework.MailChatException {
                Cursor cursor = null;
                try {
                    StringBuffer sb = new StringBuffer();
                    // Takes the newest localLimit undeleted messages by f_time descending, then
                    // reverses them, so the page comes back oldest first. Example: 50 messages and
                    // limit 20 return messages 31 to 50 in time order.
                    sb.append("SELECT").append(" * FROM ").append("tb_chat_message")
                            .append(" WHERE ").append("f_conversation_id").append("=? and ")
                            .append("f_is_delete").append("=0")
                            .append(" ORDER BY ").append("f_time").append("  desc")
                            .append(" LIMIT " + String.valueOf(localLimit));
                    cursor = db.rawQuery(sb.toString(), new String[]{conversationId});
                    while (cursor.moveToNext()) {
                        ChatMessage chatMessage = ParseCursorHelper.parseCursorChatMessage(cursor);
                        // Only IMAGE, FILE and SOUND messages with a non-null attachment id get
                        // their attachment row loaded. Each load is a nested execute per message,
                        // and a missing row leaves the attachment null.
                        switch (chatMessage.getMessageType()) {
                            case IMAGE:
                            case FILE:
                            case SOUND:
                                if (chatMessage.getAttachmentId() != null) {
                                    chatMessage.setAttachment(getChatAttachmentById(chatMessage.getAttachmentId()));
                                }
                                break;
                            default:
                                break;
                        }
                        localChatMessageList.add(chatMessage);
                    }
                    //返回结果排序
                    Collections.reverse(localChatMessageList);
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return localChatMessageList;
            }
        });
        return localChatMessageList;
    }

    /**
     * description：分页查询，查询消息(加入时间约束)
     */
    public List<ChatMessage> listLocalChatMessage(final String conversationId, final int localLimit, final long time)
            throws net.cynefen.ares.framework.MailChatException {
        final List<ChatMessage> localChatMessageList = new ArrayList<ChatMessage>();
        database.execute(false, new LockableDatabase.DbCallback<List<? extends ChatMessage>>() {
            @Override
            public List<? extends ChatMessage> doDbWork(SQLiteDatabase db) throws net.cynefen.ares.framework.MailChatException {
                Cursor cursor = null;
                try {
                    StringBuffer sb = new StringBuffer();
                    // The f_time < ? bound is strict, so passing the time of the oldest message
                    // already shown fetches the next older page without repeating it; a message
                    // with exactly that time is skipped as well.
                    sb.append("SELECT").append(" * FROM ").append("tb_chat_message")
                            .append(" WHERE ").append("f_conversation_id").append("=? and ")
                            .append("f_time").append("< ?  and ")
                            .append("f_is_delete").append("=0 ").append(" ORDER BY ")
                            .append("f_time").append("  desc")
                            .append(" LIMIT " + String.valueOf(localLimit));
                    cursor = db.rawQuery(sb.toString(), new String[]{conversationId, String.valueOf(time)});
                    while (cursor.moveToNext()) {
                        ChatMessage chatMessage = ParseCursorHelper.parseCursorChatMessage(cursor);
                        switch (chatMessage.getMessageType()) {
                            case IMAGE:
                            case FILE:
                            case SOUND:
                                if (chatMessage.getAttachmentId() != null) {
                                    chatMessage.setAttachment(getChatAttachmentById(chatMessage.getAttachmentId()));
                                }
                                break;
                            default:
                                break;
                        }
                        localChatMessageList.add(chatMessage);
                    }
                    //返回结果排序
                    Collections.reverse(localChatMessageList);
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return localChatMessageList;
            }
        });
        return localChatMessageList;
    }

    private ChatAttachmentMsg getChatAttachmentById(final String attachmentId) throws net.cynefen.ares.framework.MailChatException {
        return database.execute(false, new LockableDatabase.DbCallback<ChatAttachmentMsg>() {
            @Override
            public ChatAttachmentMsg doDbWork(SQLiteDatabase db) {
                Cursor cursor = null;
                ChatAttachmentMsg chatAttachmentBean = null;
                try {
                    StringBuffer sb = new StringBuffer();
                    sb.append("SELECT").append(" * FROM ").append("tb_chat_attachment")
                            .append(" WHERE ").append("f_attachment_id").append("  = ?");
                    // Returns null when no row matches or when any exception occurs; the exception
                    // is only printed.
                    cursor = db.rawQuery(sb.toString(), new String[]{attachmentId});
                    if (cursor.moveToFirst()) {
                        chatAttachmentBean = ParseCursorHelper.parseCursorChatAttachment(cursor);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return chatAttachmentBean;
            }


        });
    }

    public ChatAttachmentMsg getChatAttachmentByMD5(final String MD5) throws net.cynefen.ares.framework.MailChatException {
        return database.execute(false, new LockableDatabase.DbCallback<ChatAttachmentMsg>() {
            @Override
            public ChatAttachmentMsg doDbWork(SQLiteDatabase db) {
                Cursor cursor = null;
                ChatAttachmentMsg chatAttachmentBean = null;
                try {
                    StringBuffer sb = new StringBuffer();
                    sb.append("SELECT").append(" * FROM ").append("tb_chat_attachment")
                            .append(" WHERE ").append("f_attachment_md5").append("  = ?");
                    // Matches f_attachment_md5 exactly. When several rows share the value, only
                    // the first row the cursor returns is used.
                    cursor = db.rawQuery(sb.toString(), new String[]{MD5});
                    if (cursor.moveToFirst()) {
                        chatAttachmentBean = ParseCursorHelper.parseCursorChatAttachment(cursor);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return chatAttachmentBean;
            }
        });

    }

    /**
     * method_name:getChatAttachmentByChecksum
     * params: String
     * return type: ChatAttachmentMsg
     * Temp: 根据校验和返回Attachment
     * <br>
     *
     * @param attachmentChecksum <br>
     * @return
     */
    public ChatAttachmentMsg getChatAttachmentByChecksum(final String attachmentChecksum)
            throws net.cynefen.ares.framework.MailChatException {
        return database.execute(false, new LockableDatabase.DbCallback<ChatAttachmentMsg>() {
            @Override
            public ChatAttachmentMsg doDbWork(SQLiteDatabase db) {
                Cursor cursor = null;
                // A null checksum returns null without running a query.
                if (null == attachmentChecksum) {
                    return null;
                }
                ChatAttachmentMsg chatAttachmentBean = null;
                try {
                    StringBuffer sb = new StringBuffer();
                    sb.append("SELECT").append(" * FROM ").append("tb_chat_attachment")
                            .append(" WHERE ").append("f_attachment_checksum").append("  = ?");
                    cursor = db.rawQuery(sb.toString(), new String[]{attachmentChecksum});
                    if (cursor.moveToFirst()) {
                        chatAttachmentBean = ParseCursorHelper.parseCursorChatAttachment(cursor);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return chatAttachmentBean;
            }
        });

    }


    /**
     * method_name:isChatMessageExists
     * params: String
     * return type: boolean
     * Temp: 判断消息是否存在
     * <br>
     *
     * @param msgId <br>
     * @return
     */
    public boolean isChatMessageExists(final String msgId) throws net.cynefen.ares.framework.MailChatException {
        return database.execute(false, new LockableDatabase.DbCallback<Boolean>() {
            @Override
            public Boolean doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                StringBuffer sb = new StringBuffer();
                // Only rows with f_is_incomplete = 0 count, so a message that is stored but still
                // marked incomplete reports false.
                sb.append("SELECT").append(" ").append("f_message_uid").append(" FROM ").append("tb_chat_message")
                        .append(" WHERE ").append("f_message_uid").append("=?").append(" AND ")
                        .append("f_is_incomplete").append("= 0 ");
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sb.toString(), new String[]{msgId});
                    return cursor.moveToFirst();
                } finally {
                    Utility.closeQuietly(cursor);
                }
            }
        });
    }

    /**
     * description：判断会话在本地的删除状况
     */
    public boolean isConversationDelete(final String peerId) throws net.cynefen.ares.framework.MailChatException {
        return database.execute(false, new LockableDatabase.DbCallback<Boolean>() {
            @Override
            public Boolean doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                Boolean result = false;
                // An empty or null peer id returns false without querying, and a missing
                // conversation row also gives false.
                if (StringUtils.isEmpty(peerId)) {
                    return result;
                }
                Cursor cursor = null;
                try {
                    // Grouping by f_delete_state yields one row per distinct state; only the first
                    // row returned is checked, and any non-zero state counts as deleted.
                    cursor = db.query("tb_conversation_list", null, "f_peer_id=?", new String[]{peerId}, "f_delete_state",
                            null, null, null);
                    if (cursor.moveToFirst()) {
                        if (cursor.getInt(cursor.getColumnIndex("f_delete_state")) != 0) {
                            result = true;
                        }
                    }
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return result;
            }
        });
    }

    /**
     * method_name:updateChatMessageSendState
     * params: msgUid,sendState
     * return type: void
     * Temp: 更新Message的消息状态
     * <br>
     *
     * @param msgUid
     * @param sendState <br>
     */
    public void updateChatMessageSendState(final String msgUid, final ChatSendStatusEnum sendState)
            throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                // The enum ordinal is what gets stored, so reordering ChatSendStatusEnum would
                // change the meaning of rows already saved.
                values.put("f_message_state", sendState.ordinal());
                db.update("tb_chat_message", values,
                        "f_message_uid" + "=?",
                        new String[]{msgUid});
                return null;
            }

        });
    }

    /**
     * method_name:updateConversationSendState
     * params: conversationId,sendState
     * return type: void
     * Temp: 更新会话的消息状态
     * <br>
     *
     * @param conversationId
     * @param sendState <br>
     */
    public void updateConversationSendState(final String conversationId, final ChatSendStatusEnum sendState)
            throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                // Writes the conversation's f_send_state column, which is separate from the
                // per-message f_message_state.
                values.put("f_send_state", sendState.ordinal());
                db.update("tb_conversation_list", values,
                        "f_peer_id" + "=?",
                        new String[]{conversationId});

                return null;
            }

        });
    }

    /**
     * description：更新会话最后一条消息
     */
    public void updateConversationLastMessage(final Conversation Conversation) throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                // A Conversation and its peer id are both needed to target a row. getLastMsgType
                // and getSendState must be non-null here because their ordinals are read directly.
                if (null != Conversation && null != Conversation.getPeerId()) {
                    values.put("f_last_msg_sender_name", Conversation.getLastMsgSenderName());
                    values.put("f_last_msg_send_content", Conversation.getLastMsgContent());
                    values.put("f_last_msg_send_type", Conversation.getLastMsgType().ordinal());
                    values.put("f_last_msg_send_time", Conversation.getLastMsgSendTime());
                    values.put("f_send_state", Conversation.getSendState().ordinal());
                    db.update("tb_conversation_list", values,
                            "f_peer_id" + "=?",
                            new String[]{Conversation.getPeerId()});
                } else {
                    values.put("f_last_msg_sender_name", "");
                    values.put("f_last_msg_send_content", "");
                    values.put("f_last_msg_send_type", ChatMessageTypeEnum.TEXT.ordinal());
                    values.put("f_last_msg_send_time", 0);
                }

                return null;
            }

        });
    }

    /**
     * description：更新会话最后一条消息的发送内容
     */
    public void updateConversationLastMessageContent(final String peerId, final String content)
            throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {

                ContentValues values = new ContentValues();
                // Only the content column changes; sender, type and time of the last message stay
                // as stored.
                values.put("f_last_msg_send_content", content);
                db.update("tb_conversation_list", values,
                        "f_peer_id" + "=?",
                        new String[]{peerId});
                return null;
            }

        });
    }

    /**
     * description： 更新消息送达状态deliveredState （消息是否被对方接受）
     */
    public void updateChatMessageDeliveredState(final String msgUid, final ChatDeliveredEnum chatDelivered)
            throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                // The delivered enum's ordinal goes into the same f_message_state column that
                // updateChatMessageSendState writes, so the later of the two calls decides the
                // stored value.
                values.put("f_message_state", chatDelivered.ordinal());
                db.update("tb_chat_message", values,
                        "f_message_uid" + "=?",
                        new String[]{msgUid});
                return null;
            }

        });
    }

    /**
     * method_name:markAllMessagesAsRead
     * params: peerId
     * return type: void
     * Temp: 将会话内所有消息置为已读
     * <br>
     *
     * @param peerId <br>
     */
    public void markAllMessagesAsRead(final String peerId) throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                // Every message of the conversation, soft-deleted or not, gets f_is_read = 1.
                values.put("f_is_read", 1);
                db.update("tb_chat_message", values,
                        "f_conversation_id" + "=?",
                        new String[]{peerId});
                return null;
            }

        });

        // The unread counter is reset in a second, separate execute call; if that call fails, the
        // messages stay marked read.
        markConversationAsRead(peerId);
    }

    /**
     * method_name:markConversationAsRead
     * params: String
     * return type: void
     * Temp: 会话未读数置为0
     * <br>
     *
     * @param peerId <br>
     */
    public void markConversationAsRead(final String peerId) throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                // Sets the counter to 0 without touching any message rows; markAllMessagesAsRead
                // also flags the messages themselves.
                values.put("f_untreated_count", 0);
                db.update("tb_conversation_list", values,
                        "f_peer_id" + "=?",
                        new String[]{peerId});
                return null;
            }

        });
    }

    /**
     * description：将会话未读数置为1
     */
    public void markConversationAsunRead(final String peerId) throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                // Sets the counter to exactly 1 instead of incrementing it, whatever the previous
                // count was.
                values.put("f_untreated_count", 1);
                db.update("tb_conversation_list", values,
                        "f_peer_id" + "=?",
                        new String[]{peerId});
                return null;
            }

        });
    }

    /**
     * method_name:getAllMessagesCount
     * params: String
     * return type: int
     * Temp: 获取会话内部消息的总数量
     * <br>
     *
     * @param peerId
     * @return <br>
     */
    public int getAllMessagesCount(final String peerId) throws net.cynefen.ares.framework.MailChatException {

        return database.execute(false, new LockableDatabase.DbCallback<Integer>() {
            @Override
            public Integer doDbWork(SQLiteDatabase db) throws net.cynefen.ares.framework.MailChatException {
                StringBuffer sb = new StringBuffer();
                // Counts every row of the conversation, soft-deleted ones included, since there is
                // no f_is_delete filter.
                sb.append("SELECT").append(" COUNT(*)").append(" FROM ").append("tb_chat_message")
                        .append(" WHERE ").append("f_conversation_id").append("=?");
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sb.toString(), new String[]{peerId});
                    cursor.moveToFirst();
                    return cursor.getInt(0);
                } finally {
                    Utility.closeQuietly(cursor);
                }
            }

        });
    }

    /**
     * description：更新会话草稿
     */
    public void updateChatDraft(final String peerId, final String txtMsgContent, final boolean flag)
            throws net.cynefen.ares.framework.MailChatException {
        try {
            database.execute(false, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                    ContentValues values = new ContentValues();
                    values.put("f_draft_content", txtMsgContent);
                    db.update("tb_conversation_list", values,
                            "f_peer_id" + "=?",
                            new String[]{peerId});
                    return null;
                }
            });
        } catch (UnavailableStorageException e) {
            // Only UnavailableStorageException is caught and printed; any other MailChatException
            // still reaches the caller.
            e.printStackTrace();
        }
    }

    /*
     * tb_attachment相关操作
     */

    /**
     * method_name:saveOrUpdateAttachment
     * params: ChatAttachmentMsg
     * return type: void
     * Temp: 保存或更新Attachment
     * <br>
     *
     * @param attachment <br>
     */
    public void saveOrUpdateAttachment(final ChatAttachmentMsg attachment) throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws net.cynefen.ares.framework.MailChatException {
                // Goes through insertOrReplace, so an attachment with an existing unique key is
                // replaced as a whole, and columns missing from the parsed values return to their
                // defaults.
                ContentValues values = ParseCursorHelper.parseValuesUpdateChatAttachment(attachment);
                insertOrReplace("tb_chat_attachment", values);
                return null;
            }
        });
    }


    /**
     * method_name:updateAttachmentStateByAttchmentId
     * params: String,ChatAttachmentStateEnum
     * return type: void
     * Temp: 修改Attachment的状态
     * <br>
     *
     * @param attchmentId
     * @param attachmentState <br>
     */
    public void updateAttachmentStateByAttchmentId(final String attchmentId,
                                                   final ChatAttachmentStateEnum attachmentState) throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws net.cynefen.ares.framework.MailChatException {
                ContentValues values = new ContentValues();
                // Stores the enum ordinal, so the column's meaning follows the declaration order
                // of ChatAttachmentStateEnum.
                values.put("f_attachment_state", attachmentState.ordinal());
                db.update("tb_chat_attachment", values,
                        "f_attachment_id" + "=?", new String[]{attchmentId});
                return null;
            }

        });
    }

    /**
     * method_name:updateAttachmentLocalPathByAttchmentId
     * params: String,String
     * return type: void
     * Temp: 根据attachmentId修改localpath
     * <br>
     *
     * @param attchmentId
     * @param localPath <br>
     */
    public void updateAttachmentLocalPathByAttchmentId(final String attchmentId, final String localPath)
            throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws net.cynefen.ares.framework.MailChatException {
                ContentValues values = new ContentValues();
                // Only the local path changes; state and the other attachment columns stay as
                // stored.
                values.put("f_attachment_localpath", localPath);
                db.update("tb_chat_attachment", values,
                        "f_attachment_id" + "=?", new String[]{attchmentId});
                return null;
            }

        });
    }


    /**
     * method_name:updateChatMessageAttachmentId
     * params: String,String
     * return type: void
     * Temp: 修改ChatMessage的AttachmentID
     * <br>
     *
     * @param msgUid
     * @param attachmentId <br>
     */
    public void updateChatMessageAttachmentId(final String msgUid, final String attachmentId)
            throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                // Links a message to its attachment row; listLocalChatMessage and
                // searchLocalChatMessage later use this id to load the attachment.
                values.put("f_attachment_id", attachmentId);
                db.update("tb_chat_message", values,
                        "f_message_uid" + "=?", new String[]{msgUid});
                return null;
            }

        });
    }

    /**
     * method_name:updateChatMessageContent
     * params: String, String
     * return type: void
     * Temp: 更改Content
     * <br>
     *
     * @param msgUid
     * @param msgContent <br>
     */
    public void updateChatMessageContent(final String msgUid, final String msgContent)
            throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_message_content", msgContent);
                db.update("tb_chat_message", values,
                        "f_message_uid" + "=?", new String[]{msgUid});
                return null;
            }

        });
    }

    public void updateChatMessageWithRecall(final ChatMessage msg) throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                // Content, recall flag (1 or 0) and message type are replaced together, so a
                // recalled message can carry a different type and text than before.
                values.put("f_message_content", msg.getMessageContent());
                values.put("f_is_recall", msg.getRecall() ? 1 : 0);
                values.put("f_messagetype", msg.getMessageType().ordinal());
                db.update("tb_chat_message", values,
                        "f_message_uid" + "=?", new String[]{msg.getMsgId()});

                return null;
            }

        });
    }

    /**
     * method_name:markVoiceMessagesAsReadById
     * params: String
     * return type: void
     * Temp: 标记语音消息为已读
     * <br>
     *
     * @param attachmentId <br>
     */
    public void markVoiceMessagesAsReadById(final String attachmentId) throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                // The flag lives on the attachment row, so the update is keyed by attachment id
                // rather than by message uid.
                values.put("f_attachment_is_voice_readed", 1);
                db.update("tb_chat_attachment", values,
                        "f_attachment_id" + "=?",
                        new String[]{attachmentId});
                return null;
            }
        });
    }

    /**
     * description：删除一条消息
     */
    public void deleteChatMessageByMsgId(final String msgUid) throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                // Soft delete: the row stays with f_is_delete = 1, which the list and search
                // queries filter out. getChatMessageByMsgId and getLastChatMessageByMsgPeerId
                // still return it.
                values.put("f_is_delete", 1);
                db.update("tb_chat_message", values,
                        "f_message_uid" + "=?", new String[]{msgUid});
                return null;
            }
        });
    }

    /**
     * description：查询消息
     */
    public ChatMessage getChatMessageByMsgId(final String msgUid) throws net.cynefen.ares.framework.MailChatException {
        return database.execute(false, new LockableDatabase.DbCallback<ChatMessage>() {
            @Override
            public ChatMessage doDbWork(SQLiteDatabase db) {
                Cursor cursor = null;
                if (null == msgUid) {
                    return null;
                }
                ChatMessage chatMessage = null;
                try {
                    StringBuffer sb = new StringBuffer();
                    sb.append("SELECT").append(" * FROM ").append("tb_chat_message")
                            .append(" WHERE ").append("f_message_uid").append("  = ?");
                    // A null uid returns null without querying; an exception is printed and also
                    // gives null.
                    cursor = db.rawQuery(sb.toString(), new String[]{msgUid});
                    if (cursor.moveToFirst()) {
                        chatMessage = ParseCursorHelper.parseCursorChatMessage(cursor);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return chatMessage;
            }
        });

    }

    /**
     * description：查询最后一条消息
     */
    public ChatMessage getLastChatMessageByMsgPeerId(final String peerId) throws net.cynefen.ares.framework.MailChatException {
        return database.execute(false, new LockableDatabase.DbCallback<ChatMessage>() {
            @Override
            public ChatMessage doDbWork(SQLiteDatabase db) {
                Cursor cursor = null;
                if (null == peerId) {
                    return null;
                }
                ChatMessage chatMessage = null;
                try {
                    StringBuffer sb = new StringBuffer();
                    // There is no f_is_delete filter, so a soft-deleted message can be returned as
                    // the last one.
                    sb.append("SELECT").append(" * FROM ").append("tb_chat_message")
                            .append(" WHERE ").append("f_conversation_id").append("  = ?")
                            .append(" ORDER BY ").append("f_time").append(" ASC");
                    cursor = db.rawQuery(sb.toString(), new String[]{peerId});
                    // The row returned is the last one in the cursor. Rows are ordered by
                    // ascending message time, so the newest message comes last.
                    if (cursor.moveToLast()) {
                        chatMessage = ParseCursorHelper.parseCursorChatMessage(cursor);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return chatMessage;
            }
        });

    }


    /**
     * description：删除一条会话
     */
    public void deleteConversationByPeerId(final String peerId)
            throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                // Hard delete of the conversation row; updateConversationDeleteState instead keeps
                // the row and flags it. The conversation's messages are left in tb_chat_message.
                db.delete("tb_conversation_list",
                        "f_peer_id" + "=?", new String[]{peerId});
                return null;
            }
        });
    }

    /**
     * description：修改会话删除状态
     */
    public void updateConversationDeleteState(final String peerId, final int deleteState)
            throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                // Any value other than 1 still shows in listLocalConversation, whose filter is
                // f_delete_state != 1, while isConversationDelete treats every non-zero value as
                // deleted.
                values.put("f_delete_state", deleteState);
                db.update("tb_conversation_list", values,
                        "f_peer_id" + "=?", new String[]{peerId});
                return null;
            }
        });
    }

    /**
     * description：修改会话置顶状态
     */
    public void updateConversationStickedState(final String peerId, final int isSticked)
            throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_is_sticked", isSticked);
                // Unsticking also zeroes f_sticked_time. Sticking leaves f_sticked_time as stored,
                // so it must be set elsewhere for listForwardConversation and searchConversation
                // to order by it.
                if (isSticked == 0)
                    values.put("f_sticked_time", 0);
                db.update("tb_conversation_list", values,
                        "f_peer_id" + "=?", new String[]{peerId});
                return null;
            }
        });
    }

    /**
     * description：修改会话未读数量
     */
    public void updateConversationUnreadMsgCount(final String peerId, final int unread)
            throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                // Overwrites the counter with the given value; no arithmetic is done on the stored
                // count.
                values.put("f_untreated_count", unread);
                db.update("tb_conversation_list", values,
                        "f_peer_id" + "=?", new String[]{peerId});
                return null;
            }
        });
    }

    /**
     * description：插入群成员信息
     */
    public synchronized void saveOrUpdateGroupMembers(final String groupUid, final List<GroupMember> members) throws net.cynefen.ares.framework.MailChatException {
        // A null list is a no-op, and an empty list runs execute with nothing to write.
        if (members == null) {
            return;
        }

        database.execute(true, new LockableDatabase.DbCallback<Void>() {

            @Override
            public Void doDbWork(SQLiteDatabase db) throws net.cynefen.ares.framework.MailChatException {
                // Each member is written to tb_group_members and linked by a relation row keyed by
                // the group uid and the MD5 of the member's email. Both inserts replace on
                // conflict, so rerunning the same list updates rows instead of failing. The method
                // is synchronized on this store, as saveOrUpdateGroupMember is, so the two never
                // interleave.
                for (int i = 0; i < members.size(); i++) {
                    GroupMember member = members.get(i);
                    //保存群成员
                    db.insertWithOnConflict("tb_group_members", null, ParseCursorHelper.parseValuesMember(member),
                            SQLiteDatabase.CONFLICT_REPLACE);
                    //建立群成员和群关联
                    db.insertWithOnConflict(
                            "tb_member_group_relation",
                            null,
                            ParseCursorHelper.parseValuesGroupMemberRelation(groupUid, Md5Utils.getMd5(member.getEmail()),
                                    member.isAdmin() ? 1 : 0, member.isInvite()), SQLiteDatabase.CONFLICT_REPLACE);
                }
                return null;
            }
        });
    }


    /**
     * description：查询群列表
     */
    public List<Group> listLocalGroupList(final boolean withDeletedGroup) throws net.cynefen.ares.framework.MailChatException {
        final List<Group> localGroupList = new LinkedList<Group>();
        database.execute(false, new LockableDatabase.DbCallback<List<? extends Group>>() {
            @Override
            public List<? extends Group> doDbWork(SQLiteDatabase db) throws net.cynefen.ares.framework.MailChatException {
                Cursor cursor = null;
                try {
                    StringBuffer sb = new StringBuffer();
                    sb.append("SELECT").append(" * FROM ").append("tb_group");
                    // Without withDeletedGroup, only groups with f_group_state 0 are returned. No
                    // ORDER BY is given, so the reversal only flips the order in which SQLite
                    // returned the rows.
                    if (!withDeletedGroup) {
                        sb.append(" WHERE ").append("f_group_state" + " = 0");
                    }
                    cursor = db.rawQuery(sb.toString(), null);
                    while (cursor.moveToNext()) {
                        Group group = ParseCursorHelper.parseCursorGroup(cursor);
                        localGroupList.add(group);
                    }
                    //返回结果排序
                    Collections.reverse(localGroupList);
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return localGroupList;
            }
        });
        return localGroupList;
    }

    /**
     * description：保存群信息
     */
    public void saveOrUpdateGroup(final Group g) {
        try {
            // Failures are printed, not thrown, so callers cannot detect a failed save.
            insertOrReplace("tb_group", ParseCursorHelper.parseValuesGroup(g));
        } catch (net.cynefen.ares.framework.MailChatException e) {
            e.printStackTrace();
        }
    }

    /**
     * description：删除群信息
     */
    public void deleteGroupById(final String groupUid) throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, net.cynefen.ares.framework.MailChatException {
                // The relation rows are removed first through a nested execute, then the group row
                // is deleted; member rows in tb_group_members are left in place.
                deleteGroupMemberRelationByGroupId(groupUid);
                ContentValues values = new ContentValues();
                db.delete("tb_group", "f_group_uid" + "=?", new String[]{groupUid});
                return null;
            }
        });

    }

    /**
     * description：删除群成员关系
     */
    public void deleteGroupMemberRelationByGroupId(final String groupUid) throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                // Removes every membership link of the group and leaves the group row and the
                // member rows untouched.
                db.delete("tb_member_group_relation", "f_group_uid" + "=?", new String[]{groupUid});
                return null;
            }

        });

    }

    /**
     * description：插入群和群成员关联
     */
    public synchronized void saveOrUpdateGroupMember(final String groupUid, final GroupMember member)
            throws net.cynefen.ares.framework.MailChatException {
        database.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws net.cynefen.ares.framework.MailChatException {
                //保存群成员
                db.insertWithOnConflict("tb_group_members", null, ParseCursorHelper.parseValuesMember(member),
                        SQLiteDatabase.CONFLICT_REPLACE);
                //建立群成员和群关联
                db.insertWithOnConflict("tb_member_group_relation", null,
                        ParseCursorHelper.parseValuesGroupMemberRelation(groupUid, Md5Utils.getMd5(member.getEmail()),
                                member.isAdmin() ? 1 : 0, member.isInvite()), SQLiteDatabase.CONFLICT_REPLACE);
                return null;
            }
        });
    }

    /**
     * description：建立群和群成员关联
     */
    public void saveGroupMemberRelation(final String group_uid, final String member_uid, final boolean isAdmin, final boolean isInvite) {
        // Unlike saveOrUpdateGroupMember, the member uid is stored as passed with no MD5 applied,
        // and no tb_group_members row is written; a failed insert does not reach the caller.
        ContentValues values = ParseCursorHelper.parseValuesGroupMemberRelation(group_uid, member_uid,
                isAdmin ? 1 : 0, isInvite);
        try {
            insertOrReplace("tb_member_group_relation", values);
        } catch (Exception e) {
            new UnavailableStorageException(getClass().getName() + "saveCGroupCmember " + e.toString(), e);
        }
    }

    /**
     * description：查询群
     */
    public Group getChatGroupByGroupUid(final String groupUid) throws net.cynefen.ares.framework.MailChatException {
        return database.execute(true, new LockableDatabase.DbCallback<Group>() {
            @Override
            public Group doDbWork(SQLiteDatabase db) {
                Cursor cursor = null;
                // A null group uid returns null without querying; an exception during the query is
                // printed and also gives null.
                if (null == groupUid) {
                    return null;
                }
                Group group = null;
                try {
                    StringBuffer sb = new StringBuffer();
                    sb.append("SELECT").append(" * FROM ").append("tb_group")
                            .append(" WHERE ").append("f_group_uid").append("  = ?");
                    cursor = db.rawQuery(sb.toString(), new String[]{groupUid});
                    if (cursor.moveToFirst()) {
                        group = ParseCursorHelper.parseCursorGroup(cursor);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return group;
            }
        });
    }

    /*
     * 更新群名称
     */
    public void updateGroupName(final Group group) throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                // Only the name and rename columns change; the other group columns stay as stored.
                values.put("f_name", group.getName());
                values.put("f_rename", group.getRename());
                db.update("tb_group", values,
                        "f_group_uid" + "= ?", new String[]{group.getGid()});
                return null;
            }
        });
    }

    /*
     * 更新群公告
     */
    public void updateGroupNotice(final Group group) throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                // Only the three notice columns change, taken from the group's notice getters.
                values.put("f_group_notice_content", group.getNoticeContent());
                values.put("f_group_notice_sender_email", group.getNoticeEmail());
                values.put("f_group_notice_create_time", group.getNoticeTime());
                db.update("tb_group", values,
                        "f_group_uid" + "= ?", new String[]{group.getGid()});
                return null;
            }
        });
    }


    /*
     * update Group
     */
    public void updateGroupByGid(final Group group) throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                // Update only: a group missing locally is not inserted, unlike saveOrUpdateGroup.
                ContentValues values = ParseCursorHelper.parseValuesGroup(group);
                db.update("tb_group", values,
                        "f_group_uid" + "= ?", new String[]{group.getGid()});
                return null;
            }
        });
    }

    /**
     * description：删除群成员
     */
    public void deleteGroupMemberByGroupId(final String groupId, final String[] emails)
            throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                // Runs one delete per value in emails, each matched against f_member_uid as given.
                // saveOrUpdateGroupMember and saveOrUpdateGroupMembers pass an MD5 of the email as
                // the member uid, so values must be in the stored form to match. Only relation
                // rows are removed.
                for (String email : emails) {
                    db.delete("tb_member_group_relation",
                            "f_group_uid" +
                                    "=? and " +
                                    "f_member_uid" + "=?", new String[]{groupId, email});
                }
                return null;
            }
        });
    }

    /**
     * description：查询群所有成员
     */
    public List<GroupMember> listGroupMembers(final String groupId)
            throws net.cynefen.ares.framework.MailChatException {
        return database.execute(true, new LockableDatabase.DbCallback<List<GroupMember>>() {
            @Override
            public List<GroupMember> doDbWork(SQLiteDatabase db) {
                StringBuffer sb = new StringBuffer();
                // LEFT JOIN keeps relation rows that have no tb_group_members match, and their
                // member columns come back null. Admins sort first by f_is_admin DESC.
                sb.append("SELECT").append(" * FROM ").append("tb_member_group_relation").append(" AS A")
                        .append(" LEFT JOIN ").append("tb_group_members").append(" AS B")
                        .append(" ON A.").append("f_member_uid")
                        .append(" = B.").append("f_member_uid")
                        .append(" WHERE ").append("f_group_uid").append(" = ?")
                        .append(" ORDER BY ").append("f_is_admin").append(" DESC");

                List<GroupMember> groupMembers = new ArrayList<GroupMember>();
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sb.toString(), new String[]{groupId});
                    while (cursor.moveToNext()) {
                        GroupMember member = ParseCursorHelper.parseCursorGroupMembers(cursor);
                        groupMembers.add(member);
                    }
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return groupMembers;
            }
        });
    }

    /**
     * description：查询群部分成员
     */
    public List<GroupMember> listGroupMembers(final String groupId, final int LIMIT)
            throws net.cynefen.ares.framework.MailChatException {
        return database.execute(true, new LockableDatabase.DbCallback<List<GroupMember>>() {
            @Override
            public List<GroupMember> doDbWork(SQLiteDatabase db) {
                StringBuffer sb = new StringBuffer();
                // The LIMIT applies after sorting, so admins are kept first when the list is cut.
                // Example: LIMIT 5 on a group with 2 admins returns both admins and 3 other
                // members.
                sb.append("SELECT").append(" * FROM ").append("tb_member_group_relation").append(" AS A")
                        .append(" LEFT JOIN ").append("tb_group_members").append(" AS B")
                        .append(" ON A.").append("f_member_uid")
                        .append(" = B.").append("f_member_uid")
                        .append(" WHERE ").append("f_group_uid").append(" = ?")
                        .append(" ORDER BY ").append("f_is_admin").append(" DESC")
                        .append(" LIMIT " + LIMIT);
                List<GroupMember> groupMembers = new ArrayList<GroupMember>();
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sb.toString(), new String[]{groupId});
                    while (cursor.moveToNext()) {
                        GroupMember member = ParseCursorHelper.parseCursorGroupMembers(cursor);
                        groupMembers.add(member);
                    }
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return groupMembers;
            }
        });
    }

    /**
     * description：修改群组删除状态
     */
    public void updateGroupDeleteStateById(final String groupId, final int deleteState)
            throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                // listLocalGroupList without deleted groups keeps only rows whose f_group_state is
                // 0, so any other value written here hides the group from that list.
                values.put("f_group_state", deleteState);
                db.update("tb_group", values,
                        "f_group_uid" + "=?", new String[]{groupId});
                return null;
            }
        });
    }


    /**
     * description：修改会话是否不需要接收通知
     */
    public void updateConversationNotifyState(final String peerId, final int notificationBarAlert)
            throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                // f_is_notification_bar_alert also gates getConversationTotalUnreadCount, which
                // only sums conversations whose value is 1.
                values.put("f_is_notification_bar_alert", notificationBarAlert);
                db.update("tb_conversation_list", values,
                        "f_peer_id" + "=?", new String[]{peerId});
                return null;
            }
        });
    }

    /**
     * description：清空某个会话的消息
     */
    public boolean cleanChatMessageByPeerId(final String peerId)
            throws net.cynefen.ares.framework.MailChatException {
        return database.execute(false, new LockableDatabase.DbCallback<Boolean>() {
            @Override
            public Boolean doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_is_delete", 1);
                // Soft-deletes every message of the conversation and returns true when at least
                // one row was updated. Rows already deleted count too, so a second call still
                // returns true.
                return (db.update("tb_chat_message", values,
                        "f_conversation_id" + "=?", new String[]{peerId}) > 0);
            }
        });
    }

    /**
     * description：获取总未处理会话数量
     */
    public int getConversationTotalUnreadCount() throws net.cynefen.ares.framework.MailChatException {
        return database.execute(false, new LockableDatabase.DbCallback<Integer>() {
            @Override
            public Integer doDbWork(SQLiteDatabase db) {
                Cursor cursor = null;
                try {
                    StringBuffer sb = new StringBuffer();
                    // Sums unread counts over conversations that are not deleted, have the
                    // notification flag set to 1, and are neither invite nor flyby chats. Example:
                    // counts 2 and 3 on alerting chats plus 5 on a muted one give 5.
                    sb.append("SELECT").append(" SUM( ").append("f_untreated_count")
                            .append(" ) FROM ").append("tb_conversation_list").append(" ")
                            .append(" WHERE ").append("f_delete_state").append(" != 1")
                            .append(" ").append(" AND ").append("f_is_notification_bar_alert")
                            .append(" =1")
                            .append(" ").append(" AND ").append("f_chat_type")
                            .append("!= " + ChatTypeEnum.CHAT_INVITE.ordinal())
                            .append(" ").append(" AND ").append("f_chat_type")
                            .append("!= " + ChatTypeEnum.CHAT_FLYBY.ordinal());
                    cursor = db.rawQuery(sb.toString(), null);
                    cursor.moveToFirst();
                    return cursor.getInt(0);
                } finally {
                    Utility.closeQuietly(cursor);
                }
            }
        });
    }

    /**
     * description：得到转发的会话列表
     */
    public List<Conversation> listForwardConversation() throws net.cynefen.ares.framework.MailChatException {
        return database.execute(false, new LockableDatabase.DbCallback<List<Conversation>>() {
            @Override
            public List<Conversation> doDbWork(SQLiteDatabase db) throws net.cynefen.ares.framework.MailChatException {
                List<Conversation> localForwardConversationList = new LinkedList<Conversation>();
                Cursor cursor = null;
                try {
                    StringBuffer sb = new StringBuffer();
                    // f_chat_type IN (0,1) compares raw stored ordinals. Sorting ascending by
                    // stuck flag, stuck time and send time and then reversing puts stuck
                    // conversations first, with the latest stuck time on top, and the rest newest
                    // first.
                    sb.append("SELECT").append(" * FROM ").append("tb_conversation_list")
                            .append(" WHERE ").append("f_chat_type")
                            .append(" IN (0,1)")
                            .append(" AND ").append("f_delete_state").append(" != 1").append(" ORDER BY ")
                            //1.置顶 2.置顶时的顺序 3.排列顺序
                            .append("f_is_sticked").append(" ,")
                            .append("f_sticked_time").append(" , ")
                            .append("f_last_msg_send_time").append(" ASC");
                    cursor = db.rawQuery(sb.toString(), null);
                    while (cursor.moveToNext()) {
                        localForwardConversationList.add(ParseCursorHelper.parseCursorChatConversation(cursor));
                    }
                    //返回结果排序
                    Collections.reverse(localForwardConversationList);
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return localForwardConversationList;
            }
        });
    }

    /**
     * description：查询聊天内容
     */
    public List<ChatMessage> searchLocalChatMessage(final String conversationId, final String msgContent)
            throws net.cynefen.ares.framework.MailChatException {
        return database.execute(false, new LockableDatabase.DbCallback<List<ChatMessage>>() {
            @Override
            public List<ChatMessage> doDbWork(SQLiteDatabase db) throws net.cynefen.ares.framework.MailChatException {
                // msgContent is escaped by StringUtils.sqliteEscape and then concatenated into the
                // LIKE pattern, with '/' declared as the escape character; only conversationId is
                // bound.
                String msg = StringUtils.sqliteEscape(msgContent);
                List<ChatMessage> localChatMessageList = new ArrayList<ChatMessage>();
                Cursor cursor = null;
                try {
                    StringBuffer sb = new StringBuffer();
                    // Only undeleted messages with f_messagetype = 1 match. The query returns
                    // newest first, and the reversal turns the result into oldest first.
                    sb.append("SELECT").append(" * FROM ").append("tb_chat_message")
                            .append(" WHERE ").append("f_conversation_id").append("=? and ")
                            .append("f_is_delete").append("=0 and ")
                            .append("f_messagetype").append("=1 and ")
                            .append("f_message_content").append(" LIKE '%" + msg + "%' ESCAPE '/' ")
                            .append(" ORDER BY ").append("f_time").append("  desc");
                    cursor = db.rawQuery(sb.toString(), new String[]{conversationId});
                    while (cursor.moveToNext()) {
                        ChatMessage chatMessage = ParseCursorHelper.parseCursorChatMessage(cursor);
                        switch (chatMessage.getMessageType()) {
                            case IMAGE:
                            case FILE:
                            case SOUND:
                                if (chatMessage.getAttachmentId() == null) {
                                    return null;
                                }
                                chatMessage.setAttachment(getChatAttachmentById(chatMessage.getAttachmentId()));
                                break;
                            default:
                                break;
                        }
                        localChatMessageList.add(chatMessage);
                    }
                    //返回结果排序
                    Collections.reverse(localChatMessageList);
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return localChatMessageList;
            }
        });
    }

    /**
     * description：搜索会话
     */
    public List<Conversation> searchConversation(final String key) throws net.cynefen.ares.framework.MailChatException {
        final List<Conversation> localConversationList = new LinkedList<Conversation>();
        database.execute(false, new LockableDatabase.DbCallback<List<? extends Conversation>>() {
            @Override
            public List<? extends Conversation> doDbWork(SQLiteDatabase db) throws net.cynefen.ares.framework.MailChatException {
                Cursor cursor = null;
                try {
                    StringBuffer sb = new StringBuffer();
                    sb.append("SELECT").append(" * FROM ").append("tb_conversation_list")
                            .append(" WHERE ").append("f_delete_state").append(" != 1")
                            .append(" AND ").append("(")
                            .append("f_peer_id").append(" LIKE ? ")
                            .append(" OR ").append("f_last_msg_send_content").append(" LIKE ? ")
                            .append(" OR ").append("f_last_msg_sender_name").append(" LIKE ? )")
                            .append(" ORDER BY ")
                            //1.置顶 2.置顶时的顺序 3.排列顺序
                            .append("f_is_sticked").append("  ASC ,")
                            .append("f_sticked_time").append(" ASC , ")
                            .append("f_last_msg_send_time").append(" ASC");

                    // The same pattern is bound three times, once per LIKE. The key is wrapped in
                    // % without escaping, so % or _ inside it act as wildcards. The ordering
                    // matches listForwardConversation: ascending, then reversed.
                    cursor = db.rawQuery(sb.toString(),
                            new String[]{"%" + key + "%", "%" + key + "%", "%" + key + "%"});
                    while (cursor.moveToNext()) {
                        Conversation conversation = ParseCursorHelper.parseCursorChatConversation(cursor);
                        localConversationList.add(conversation);
                    }
                    //返回结果排序
                    Collections.reverse(localConversationList);
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return localConversationList;
            }
        });
        return localConversationList;
    }

    /**
     * description：更新所有消息发送状态
     */
    public void updateAllChatMessageSendState(final ChatSendStatusEnum whereSendState,
                                              final ChatSendStatusEnum updateSendState) throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                // Moves every message in whereSendState to updateSendState by comparing stored
                // ordinals, across all conversations. Example: ordinals 1 and 3 turn every row
                // with f_message_state 1 into 3.
                values.put("f_message_state", updateSendState.ordinal());
                db.update("tb_chat_message", values,
                        "f_message_state" + "=?",
                        new String[]{whereSendState.ordinal() + ""});
                return null;
            }
        });
    }

    /**
     * description：更新所有会话发送状态
     */
    public void updateAllChatConversationLastSendState(final ChatSendStatusEnum whereSendState,
                                                       final ChatSendStatusEnum updateSendState) throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                // Same ordinal-for-ordinal swap as updateAllChatMessageSendState, applied to every
                // conversation's f_send_state.
                values.put("f_send_state", updateSendState.ordinal());
                db.update("tb_conversation_list", values,
                        "f_send_state" + "=?",
                        new String[]{whereSendState.ordinal() + ""});
                return null;
            }

        });
    }

    /**
     * description：更新所有会话未读数量
     */
    public void updateAllConversationUnreadMsgCount(final int unreadMsgCount) throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_untreated_count", unreadMsgCount);
                // Applies to all conversations except invite and flyby chats, deleted ones
                // included; these are the same two types that getConversationTotalUnreadCount
                // leaves out.
                db.update(
                        "tb_conversation_list",
                        values,
                        "f_chat_type" + "!=" + ChatTypeEnum.CHAT_INVITE.ordinal() +
                                " AND " + "f_chat_type" + "!=" + ChatTypeEnum.CHAT_FLYBY.ordinal(),
                        null);
                return null;
            }
        });
    }

    /**
     * description：根据Id查询群
     */
    public List<Group> getGroupsByIds(List<String> groupList) {
        // Converts the list to an array and delegates; a null list throws here before anything is
        // queried.
        String[] groupArray = groupList.toArray(new String[groupList.size()]);
        return getGroupsByIds(groupArray);
    }

    /**
     * description：根据Id查询群
     */
    public List<Group> getGroupsByIds(String[] groupArray) {
        List<Group> groupList = new ArrayList<Group>();
        try {
            // DbUtil.devidedGroups splits the ids into chunks that are queried one by one, and the
            // results are appended in chunk order. Any exception stops the loop and returns the
            // groups gathered so far.
            List<String[]> dividedGrouplists = DbUtil.devidedGroups(groupArray);
            for (String[] tempGroupArray : dividedGrouplists) {
                List<Group> gList = queryGroupsByIds(tempGroupArray);
                if (gList != null) {
                    groupList.addAll(gList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupList;
    }

    /**
     * description：根据Id查询群
     */
    public List<Group> queryGroupsByIds(final String[] tempGroupArray) {
        final List<Group> localGroupList = new LinkedList<Group>();
        try {
            database.execute(false, new LockableDatabase.DbCallback<List<? extends Group>>() {
                @Override
                public List<? extends Group> doDbWork(SQLiteDatabase db) throws net.cynefen.ares.framework.MailChatException {
                    Cursor cursor = null;
                    try {
                        StringBuffer sb = new StringBuffer();
                        sb.append("SELECT").append(" * FROM ").append("tb_group")
                                .append(" WHERE ").append("f_group_uid")
                                .append("  IN ( " + DbUtil.makePlaceholders(tempGroupArray.length) + ")");
                        cursor = db.rawQuery(sb.toString(), tempGroupArray);
                        while (cursor.moveToNext()) {
                            Group group = ParseCursorHelper.parseCursorGroup(cursor);
                            localGroupList.add(group);
                        }
                    } finally {
                        Utility.closeQuietly(cursor);
                    }
                    return localGroupList;
                }
            });
        } catch (net.cynefen.ares.framework.MailChatException e) {
            // Failures are printed, and the returned list holds whatever rows were read before the
            // failure, possibly none.
            e.printStackTrace();
        }
        return localGroupList;
    }

    /**
     * description：修改消息发送时间为校正的时间
     */
    public void updateChatMessageSendTime(final String msgUid, final long time)
            throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                // Replaces the stored f_time, which also moves the message within the time-ordered
                // lists, pages and last-message lookup.
                values.put("f_time", time);
                db.update("tb_chat_message", values,
                        "f_message_uid" + "=?", new String[]{msgUid});
                return null;
            }
        });
    }

    /**
     * description：得到最后发送消息的会话
     */
    public Conversation getConversationLastSentTime() throws net.cynefen.ares.framework.MailChatException {
        return database.execute(true, new LockableDatabase.DbCallback<Conversation>() {
            @Override
            public Conversation doDbWork(SQLiteDatabase db) {
                Conversation conversation = null;
                Cursor cursor = null;
                try {
                    StringBuffer sb = new StringBuffer();
                    // Scans every conversation, deleted ones included, and takes the single row
                    // with the largest f_last_msg_send_time. The result is null when the table is
                    // empty or the query fails.
                    sb.append("SELECT").append(" * FROM ").append("tb_conversation_list")
                            .append(" ORDER BY ").append("f_last_msg_send_time").append(" DESC ")
                            .append(" LIMIT 0,1");
                    cursor = db.rawQuery(sb.toString(), null);
                    if (cursor.moveToFirst()) {
                        conversation = ParseCursorHelper.parseCursorChatConversation(cursor);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Utility.closeQuietly(cursor);
                }
                return conversation;
            }
        });
    }

    /**
     * description：得到会话消息本地最大的syncId
     */
    public long getChatMessageMaxSyncIdByPeerId(final String peerId)
            throws net.cynefen.ares.framework.MailChatException {
        return database.execute(true, new LockableDatabase.DbCallback<Long>() {
            @Override
            public Long doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                StringBuffer sb = new StringBuffer();
                // MAX also takes soft-deleted messages into account, since nothing filters on
                // f_is_delete.
                sb.append("SELECT").append(" MAX( ").append("f_sync_id").append(")")
                        .append(" FROM ").append("tb_chat_message")
                        .append(" WHERE ").append("f_conversation_id").append("  = ?");

                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(sb.toString(), new String[]{peerId});
                    cursor.moveToFirst();
                    return cursor.getLong(0);
                } finally {
                    Utility.closeQuietly(cursor);
                }
            }
        });
    }

    /**
     * description：插入从服务端获取的消息列表
     */
    public void saveChatMessageList(final HashSet<ChatMessage> chatMessageRemoteList) throws net.cynefen.ares.framework.MailChatException {
        database.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                long start = System.currentTimeMillis();
                // Each message is inserted with CONFLICT_REPLACE, so one already stored under the
                // same key is replaced instead of failing. The elapsed time is logged under the
                // dbperf tag.
                for (ChatMessage chatMessage : chatMessageRemoteList) {
                    db.insertWithOnConflict("tb_chat_message", null, ParseCursorHelper.parseValuesUpdateChatMessage(chatMessage),
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
                long end = System.currentTimeMillis();
                long used = end - start;
                MLog.d("dbperf", ">>>插入" + chatMessageRemoteList.size() + "条消息#共耗时=" + used + "毫秒");
                return null;
            }
        });
    }

    /**
     * description：修改本地某会话中指定syncId的消息为新的syncId
     */
    public void updataAllChatMessageSyncIdByConversationId(final String conversationId, final long oldSyncId, final long newSyncId)
            throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                // The new sync id is written as a string, and the old one is matched as a string
                // as well. Example: old 7 and new 12 move every row of that conversation with sync
                // id 7 to 12.
                values.put("f_sync_id", String.valueOf(newSyncId));
                db.update("tb_chat_message", values,
                        "f_conversation_id" + " =? AND " + "f_sync_id" + "=?",
                        new String[]{conversationId, String.valueOf(oldSyncId)});
                return null;
            }
        });
    }

    /**
     * description：修改本地某时间段内消息的syncId
     */
    public void updataAllChatMessageByConversationIdWithDuringTime(final String conversationId,
                                                                   final long syncId, final long maxTime, final long minTime)
            throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                ContentValues values = new ContentValues();
                values.put("f_sync_id", String.valueOf(syncId));

                // Both ends are inclusive, and the bind order is minTime then maxTime to match the
                // >= and <= clauses. Example: minTime 100 and maxTime 200 update messages with
                // f_time from 100 through 200.
                db.update(
                        "tb_chat_message",
                        values,
                        "f_conversation_id" + " = ? AND " +
                                "f_time" + ">= ? AND " +
                                "f_time" + "<= ? ",
                        new String[]{conversationId, String.valueOf(minTime), String.valueOf(maxTime)});

                return null;
            }
        });
    }

    /**
     * description：插入从服务端获取的群列表
     */
    public void saveGroupList(final List<Group> groupRemoteList) throws net.cynefen.ares.framework.MailChatException {
        database.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                long start = System.currentTimeMillis();

                StringBuffer sbInsertStatement = new StringBuffer();
                sbInsertStatement.append("INSERT INTO ").append("tb_group").append(" ")
                        .append("( ").append("f_group_uid").append(" , ")
                        .append("f_rename").append(" , ")
                        .append("f_name").append(" , ")
                        .append("f_avatar").append(" , ")
                        .append("f_group_state").append(" , ")
                        .append("f_create").append(" , ")
                        .append("f_create_time").append(" , ")
                        .append("f_group_notice_content").append(" , ")
                        .append("f_group_notice_sender_email").append(" , ")
                        .append("f_group_notice_create_time").append(" ) ")
                        .append(" VALUES ( ?,?,?,?,?,?,?,?,?,? )");


                // One compiled statement is reused for every group: bind all ten values, execute,
                // then clearBindings so that nothing carries over into the next row.
                SQLiteStatement insetStm = db.compileStatement(sbInsertStatement.toString());

                for (Group group : groupRemoteList) {
                    // Values passed to bindString must not be null, since bindString rejects null;
                    // slots 2, 5, 7 and 10 take the group's numeric getters through bindLong.
                    insetStm.bindString(1, group.getGid());
                    insetStm.bindLong(2, group.getRename());
                    insetStm.bindString(3, group.getName());
                    insetStm.bindString(4, group.getAvatar());
                    insetStm.bindLong(5, group.getState());
                    insetStm.bindString(6, group.getCreator());
                    insetStm.bindLong(7, group.getCreatetime());
                    insetStm.bindString(8, group.getNoticeContent());
                    insetStm.bindString(9, group.getNoticeEmail());
                    insetStm.bindLong(10, group.getNoticeTime());

                    // This is a plain INSERT, not insert-or-replace, so what happens to a group
                    // uid that is already stored depends on the table's constraints.
                    insetStm.execute();
                    insetStm.clearBindings();
                }
                long end = System.currentTimeMillis();
                long used = end - start;
                MLog.d("dbperf", ">>>插入" + groupRemoteList.size() + "条群组#共耗时=" + used + "毫秒");

                return null;
            }
        });
    }

    /**
     * description：清空所有数据库数据
     */
    public void cleanAllData() throws net.cynefen.ares.framework.MailChatException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {

            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                // Empties all nine tables inside one execute call and keeps the schema, unlike
                // recreate.
                db.execSQL("DELETE FROM " + "tb_conversation_list");
                db.execSQL("DELETE FROM " + "tb_chat_message");
                db.execSQL("DELETE FROM " + "tb_chat_attachment");
                db.execSQL("DELETE FROM " + "tb_group_members");
                db.execSQL("DELETE FROM " + "tb_member_group_relation");
                db.execSQL("DELETE FROM " + "tb_group");
                db.execSQL("DELETE FROM " + "tb_search_history");
                db.execSQL("DELETE FROM " + "tb_https_pending");
                db.execSQL("DELETE FROM " + "tb_mqtt_pending");
                return null;
            }
        });
    }

    public void saveMQTTPendingMessage(PendingMqttMessage pendingMessage) {
    }
}
