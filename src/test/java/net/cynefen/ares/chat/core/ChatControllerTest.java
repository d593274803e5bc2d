package net.cynefen.ares.chat.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import net.cynefen.ares.chat.ChatAccount;
import net.cynefen.ares.chat.ChatHelper;
import net.cynefen.ares.chat.ChatNotificationManager;
import net.cynefen.ares.chat.ChatStandIns;
import net.cynefen.ares.chat.callback.ChatControllerCallBack;
import net.cynefen.ares.chat.callback.CreateChattingCallback;
import net.cynefen.ares.chat.callback.ProgressListener;
import net.cynefen.ares.chat.model.ChatAttachmentMsg;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.Conversation;
import net.cynefen.ares.chat.model.Group;
import net.cynefen.ares.chat.model.chatenum.ChatMessageTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.framework.util.FileUtil;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServers;

/**
 * The chat jobs through ChatController as the screens call it, with two accounts of the app, alice
 * (A) and bob (B), on the stand-in broker, chat API and object store.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatControllerTest {

    private static final String ALICE = ChatStandIns.ALICE;
    private static final String BOB = ChatStandIns.BOB;
    private static final String CAROL = ChatStandIns.CAROL;

    /**
     * These statics are shared across tests and refreshed from ChatStandIns in setUp.
     */
    private static StandInServers sServers;
    private static ChatController sController;
    private static ChatAccount sAlice;
    private static ChatAccount sBob;

    private Application mApp;
    /**
     * A new Events object for each test instance, added to the shared controller in setUp.
     */
    private final Events mEvents = new Events();

    @BeforeClass
    public static void startServers() {
        sServers = ChatStandIns.startServers();
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        sController = ChatStandIns.setUp(mApp);
        sAlice = ChatStandIns.alice();
        sBob = ChatStandIns.bob();
        // Registered after the setup, so this test's events arrive through its own listener.
        sController.addCallback(mEvents);
    }

    @Test
    public void pinReadUnreadAndDelete_changeTheConversation() throws Exception {
        ChatMessage message = sendText(sAlice, BOB, "Pin me");
        // Bob must have the message, so that his conversation with alice exists to be pinned.
        mEvents.await("arrived " + BOB + " " + message.getMsgId());

        // Pins bob's single chat with alice; the result comes through
        // setRemoteStickedStateSuccess, recorded as "sticked" plus bob's address.
        sController.setStickedState(sBob, ChatTypeEnum.CHAT_SINGLE, ALICE, 1, null);
        mEvents.await("sticked " + BOB);
        assertTrue(conversation(sBob, ALICE).getSticked());

        sController.setConversationAsRead(sBob, ALICE);
        // The change lands asynchronously, so the unread count is polled through fresh list calls
        // until it reaches 0.
        mEvents.awaitTrue(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return conversation(sBob, ALICE).getUnreadCount() == 0;
            }
        });
        sController.setConversationAsunRead(sBob, ALICE);
        // Bob got one message, so marking the conversation unread again brings the count back to
        // 1.
        mEvents.awaitTrue(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return conversation(sBob, ALICE).getUnreadCount() == 1;
            }
        });

        // The deletion must remove the row from bob's local list, which the next line checks.
        sController.setConversationDeleteState(sBob, ChatTypeEnum.CHAT_SINGLE, ALICE, 1, null);
        mEvents.await("deleted " + BOB);
        assertEquals(null, findOrNull(list(sBob), ALICE));
        // The server keeps the pin and the deletion: a sync does not bring the conversation back.
        mEvents.clear("list " + BOB);
        // The list event was cleared just above, so the wait gets the sync's list and not the one
        // from the earlier list call.
        sController.syncRemoteConversationList(sBob);
        assertEquals(null, findOrNull(mEvents.<List<Conversation>>await("list " + BOB), ALICE));
    }

    @Test
    public void createChatting_opensASingleChatAndAGroupThatBobJoins() throws Exception {
        // A single peer gives a single chat keyed by that peer's address.
        Conversation single = createChatting(BOB);
        assertEquals(BOB, single.getPeerId());
        assertEquals(ChatTypeEnum.CHAT_SINGLE, single.getChatType());

        // Two peers give a group. Its peer id is the group id carried by bob's joinGroupSuccess
        // event.
        Conversation group = createChatting(BOB, CAROL);
        assertEquals(ChatTypeEnum.CHAT_GROUP, group.getChatType());
        Group joined = mEvents.await("joined " + BOB + " " + group.getPeerId());
        // Three members: alice, who created it, plus bob and carol.
        assertEquals(3, joined.getMembers().size());
        assertEquals(ChatTypeEnum.CHAT_GROUP, find(list(sBob), group.getPeerId()).getChatType());
        assertNotNull(find(list(sAlice), group.getPeerId()));
    }

    @Test
    public void imageAndFile_goThroughTheObjectStore_andVoiceGoesInline() throws Exception {
        // Random bytes, so that a byte-for-byte match shows the content made the whole trip.
        byte[] picture = randomBytes(3000);
        ChatMessage image = sendAttachment(picture, "photo.png", ChatMessageTypeEnum.IMAGE);
        String imageKey = image.getAttachment().getAttachmentOSSObjectKey();
        assertTrue(imageKey.startsWith("image/"));
        assertArrayEquals(picture, sServers.oss().object(imageKey));
        assertArrayEquals(picture, download(image));

        // 300 KiB, that is 307200 bytes; a file of this size is expected under a smallfile/ key.
        byte[] document = randomBytes(300 * 1024);
        ChatMessage file = sendAttachment(document, "report.pdf", ChatMessageTypeEnum.FILE);
        assertTrue(file.getAttachment().getAttachmentOSSObjectKey().startsWith("smallfile/"));
        assertArrayEquals(document, download(file));

        byte[] sound = randomBytes(2000);
        File voiceFile = write("voice.amr", sound);
        // The voice note carries its bytes and its length on the attachment itself, and is sent
        // with no progress listener. The test checks only what bob receives.
        ChatAttachmentMsg voice = ChatHelper.createAttachment(voiceFile, voiceFile.getPath(), ChatMessageTypeEnum.SOUND);
        voice.setMediaSecond(2);
        voice.setFileByteArray(sound);
        ChatMessage voiceMessage = ChatHelper.createAttachmentSendMessage(BOB, ALICE, voice);
        voiceMessage.setChatType(ChatTypeEnum.CHAT_SINGLE);
        sController.saveMessageToDbAndSend(sAlice, voiceMessage);
        ChatMessage arrived = mEvents.await("arrived " + BOB + " " + voiceMessage.getMsgId());
        // The two seconds set on alice's side must reach bob's copy, and the bytes at his local
        // path must match the sound sent.
        assertEquals(2, arrived.getAttachment().getMediaSecond());
        assertArrayEquals(sound, FileUtil.file2ByteArray(new File(arrived.getAttachment().getAttachmentLocalPath())));
    }

    @Test
    public void repeal_recallsAFreshMessageAtBob_andIsRefusedForAnOldOne() throws Exception {
        ChatMessage message = sendText(sAlice, BOB, "Oops");
        mEvents.await("arrived " + BOB + " " + message.getMsgId());
        sController.repealChatMessage(sAlice, message);
        // The first step asks the controller to repeal and waits for repealChatMessageSuccess with
        // the message id.
        mEvents.await("repealed " + message.getMsgId());
        // ChattingListFragment then sends the repeal message.
        ChatMessage repeal = ChatHelper.createRepealMessage(BOB, ALICE, message.getMsgId());
        repeal.setChatType(ChatTypeEnum.CHAT_SINGLE);
        // Bob's recalled copy arrives under the original message id, so that event is cleared
        // first; otherwise the wait would return the first arrival.
        mEvents.clear("arrived " + BOB + " " + message.getMsgId());
        sController.saveMessageToDbAndSend(sAlice, repeal);
        ChatMessage recalled = mEvents.await("arrived " + BOB + " " + message.getMsgId());
        assertTrue(recalled.getRecall());
        // Bob's copy is flagged recalled and its text replaced, both in the event and in his local
        // store.
        assertEquals("alice recalled a message", recalled.getMessageContent());
        assertTrue(sBob.getChatLocalStore(mApp).getChatMessageByMsgId(message.getMsgId()).getRecall());

        ChatMessage old = ChatHelper.createTextSendMessage(BOB, ALICE, "Said long ago");
        old.setChatType(ChatTypeEnum.CHAT_SINGLE);
        // Dated three minutes back, 3 * 60 * 1000 = 180000 ms before the server time, so a repeal
        // of this message is expected to be refused.
        old.setTime(ChatHelper.getRealServerTime() - 3 * 60 * 1000L);
        sController.saveMessageToDbAndSend(sAlice, old);
        mEvents.await("arrived " + BOB + " " + old.getMsgId());
        sController.repealChatMessage(sAlice, old);
        // Refusal comes through repealChatMessageFailed for alice, and bob's stored copy stays
        // unrecalled.
        mEvents.await("repealFailed " + ALICE);
        assertFalse(sBob.getChatLocalStore(mApp).getChatMessageByMsgId(old.getMsgId()).getRecall());
    }

    @Test
    public void chatMessage_whileTheAppIsInTheBackground_postsANotification() throws Exception {
        // With no process in the foreground, the app counts as in the background, when
        // notifications are posted.
        inBackground();
        // As ChattingActivity does when bob reads his chats: no earlier message is pending.
        ChatNotificationManager.getInstance(mApp).reset(sBob);
        ChatMessage message = sendText(sAlice, BOB, "Are you there?");
        mEvents.await("arrived " + BOB + " " + message.getMsgId());

        final NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification ids are per account: the base id plus the account number, so account number
        // 2 gives the base plus 2.
        final int id = ChatNotificationManager.CHAT_NOTIFICATION_ID + sBob.getAccountNumber();
        mEvents.awaitTrue(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(notifications).getNotification(id) != null;
            }
        });
        Notification notification = shadowOf(notifications).getNotification(id);
        // The notification's text is the message text itself.
        assertEquals("Are you there?", shadowOf(notification).getContentText().toString());
    }

    // ------------------------------------------------------------------ helpers

    /** ChatController.listLocalConversation as the list screen asks it; the account's row with peer. */
    private Conversation conversation(ChatAccount account, String peer) throws Exception {
        // Lists afresh on every call, so each poll sees the current state.
        return find(list(account), peer);
    }

    /** No process of the app in the foreground: notifications are for then. */
    private void inBackground() {
        ActivityManager activityManager = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
        // An empty list of running processes leaves no process of the app in the foreground.
        shadowOf(activityManager).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
    }

    private ChatMessage sendText(ChatAccount from, String to, String text) throws Exception {
        ChatMessage message = ChatHelper.createTextSendMessage(to, from.getEmail(), text);
        message.setChatType(ChatTypeEnum.CHAT_SINGLE);
        sController.saveMessageToDbAndSend(from, message);
        // Waits only for alice's send to succeed; callers wait for bob's arrival themselves.
        mEvents.await("sent " + message.getMsgId());
        return message;
    }

    /** Alice sends bob the content as BaseChattingFragment sends an attachment; bob's copy. */
    private ChatMessage sendAttachment(byte[] content, String name, ChatMessageTypeEnum type) throws Exception {
        File file = write(name, content);
        ChatMessage message = ChatHelper.createAttachmentSendMessage(BOB, ALICE,
                ChatHelper.createAttachment(file, file.getPath(), type));
        message.setChatType(ChatTypeEnum.CHAT_SINGLE);
        // The Progress listener records the upload's finish under "upload <msgId>". The waits
        // follow the order upload, send, then bob's arrival.
        sController.saveMessageToDbAndSend(sAlice, message, new Progress("upload " + message.getMsgId()));
        mEvents.await("upload " + message.getMsgId());
        mEvents.await("sent " + message.getMsgId());
        // Returns bob's copy, so the attachment key and the later download are the ones bob sees.
        return mEvents.await("arrived " + BOB + " " + message.getMsgId());
    }

    /** Bob downloads the attachment as ChatRowImage and ChatRowFile do; its bytes. */
    private byte[] download(ChatMessage message) throws Exception {
        sController.downloadChatAttachment(sBob, message, new Progress("download " + message.getMsgId()));
        // Progress stores the attachment passed to onFinished; its local path is where the
        // downloaded bytes are read from.
        ChatAttachmentMsg attachment = mEvents.await("download " + message.getMsgId());
        return FileUtil.file2ByteArray(new File(attachment.getAttachmentLocalPath()));
    }

    private File write(String name, byte[] content) throws Exception {
        // The nanoTime prefix keeps two files with the same name apart in the cache folder.
        File file = new File(mApp.getCacheDir(), System.nanoTime() + "-" + name);
        FileUtils.writeByteArrayToFile(file, content);
        return file;
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        new Random().nextBytes(bytes);
        return bytes;
    }

    /** ChatHelper.createChatting as the contact picker calls it, from alice; the conversation. */
    private Conversation createChatting(String... emails) throws Exception {
        final String name = "created " + java.util.Arrays.toString(emails);
        mEvents.clear(name);
        ChatHelper.createChatting(sAlice, sController, emails, new CreateChattingCallback() {
            public void createChattingStart() {
            }

            public void createChattingSuccess(Conversation conversation) {
                mEvents.add(name, conversation);
            }

            public void createChattingFailed() {
                // A failure ends the wait at once with this string; the returned value then fails
                // its cast to Conversation with a ClassCastException.
                mEvents.add(name, "failed");
            }
        });
        return mEvents.await(name);
    }

    private List<Conversation> list(ChatAccount account) throws Exception {
        // Cleared first so the wait takes the result of this call, not an earlier list.
        mEvents.clear("list " + account.getEmail());
        sController.listLocalConversation(account);
        return mEvents.await("list " + account.getEmail());
    }

    private static Conversation find(List<Conversation> list, String peer) {
        Conversation conversation = findOrNull(list, peer);
        // A missing row fails the test with the peer named; findOrNull serves checks that expect
        // the row to be absent.
        if (conversation == null) {
            throw new AssertionError("no conversation with " + peer);
        }
        return conversation;
    }

    private static Conversation findOrNull(List<Conversation> list, String peer) {
        for (Conversation conversation : list) {
            // Returns the first conversation whose peer id equals the address exactly.
            if (conversation.getPeerId().equals(peer)) {
                return conversation;
            }
        }
        return null;
    }

    /** A ProgressListener that records its finish (or error) under the name. */
    private class Progress implements ProgressListener {
        private final String mName;

        Progress(String name) {
            mName = name;
        }

        public void onStart(String fileId) {
        }

        public void onProgress(String fileId, int progress) {
        }

        public void onFinished(String fileId, ChatAttachmentMsg attachment) {
            // A null attachment is recorded as the string "done", since the map takes no null
            // values.
            mEvents.add(mName, attachment == null ? "done" : attachment);
        }

        public void onError(String fileId) {
            // Errors go under a separate name, so a waiter on the finish name runs to its timeout,
            // and the key list in the timeout message shows the error.
            mEvents.add(mName + " error");
        }

        public void onCancle(String fileId) {
        }
    }

    /**
     * The controller's callbacks as named events; await idles the main looper (where paho's
     * service hands on its results) until the event comes.
     */
    static class Events extends ChatControllerCallBack {
        /**
         * Name to value; callbacks write it and the waiting test thread reads it.
         */
        private final Map<String, Object> mEvents = new java.util.concurrent.ConcurrentHashMap<String, Object>();

        void add(String name) {
            // An event with nothing to carry stores its own name, because await treats a missing
            // or null value as not yet come.
            add(name, name);
        }

        void add(String name, Object value) {
            mEvents.put(name, value);
        }

        void clear(String name) {
            mEvents.remove(name);
        }

        /**
         * Polls the condition every 50 ms for up to 60 seconds, idling the main looper between
         * checks.
         */
        void awaitTrue(Callable<Boolean> condition) throws Exception {
            long end = System.currentTimeMillis() + 60000;
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + condition);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }

        @SuppressWarnings("unchecked")
        <T> T await(String name) throws InterruptedException {
            long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Object value = mEvents.get(name);
                if (value != null) {
                    return (T) value;
                }
                Thread.sleep(20);
            }
            // The message lists the event names that did come, to show how far the flow got.
            throw new AssertionError("timed out waiting for " + name + "; had " + mEvents.keySet());
        }

        @Override
        public void sendMessageSuccess(String msgId) {
            add("sent " + msgId);
        }

        @Override
        public void sendMessageFail(String msgId) {
            add("failed " + msgId);
        }

        @Override
        public void chatMessageArrived(ChatAccount account, ChatMessage message) {
            // Keyed by the receiving account and the message id, with the message as the value; a
            // later arrival under the same id replaces it.
            add("arrived " + account.getEmail() + " " + message.getMsgId(), message);
        }

        @Override
        public void listLocalConversationSuccess(ChatAccount account, List<Conversation> conversations) {
            add("list " + account.getEmail(), conversations);
        }

        @Override
        public void setRemoteStickedStateSuccess(ChatAccount account) {
            add("sticked " + account.getEmail());
        }

        @Override
        public void setRemoteDeleteStateSuccess(ChatAccount account) {
            add("deleted " + account.getEmail());
        }

        @Override
        public void joinGroupSuccess(ChatAccount account, Group group) {
            // Keyed by account and group id, the same id the test reads as the created group's
            // peer id.
            add("joined " + account.getEmail() + " " + group.getGid(), group);
        }

        @Override
        public void repealChatMessageSuccess(ChatAccount account, String msgId) {
            add("repealed " + msgId);
        }

        @Override
        public void repealChatMessageFailed(ChatAccount account) {
            add("repealFailed " + account.getEmail());
        }
    }
}
