/*
 * Exercises ChattingActivity end to end under Robolectric, with alice's screen on one side and
 * bob's account on the servers started by ChatStandIns. It covers text, pictures, files, voice,
 * locations, long-press actions, drafts, emoticons and mentions. Bob's messages go through
 * mController with his account, and the test polls, through ChatStandIns.await, either the
 * ChattingView adapter's message list or an account's local store. lastMessage reads the adapter's
 * list. lastRow lays out the ListView on a phone-sized area so that the last row exists as a child
 * view. sentToBob and arrived build their waits on lastMessage and the stores, and sServers gives
 * the uploaded objects.
 */
package net.cynefen.ares.chat.ui;

import static net.cynefen.ares.chat.ChatStandIns.ALICE;
import static net.cynefen.ares.chat.ChatStandIns.BOB;
import static net.cynefen.ares.chat.ChatStandIns.CAROL;
import static net.cynefen.ares.chat.ChatStandIns.await;
import static net.cynefen.ares.chat.ChatStandIns.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import net.cynefen.ares.chat.ChatHelper;
import net.cynefen.ares.chat.ChatStandIns;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.chat.model.ChatAttachmentMsg;
import net.cynefen.ares.chat.model.ChatLocationMsg;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.Conversation;
import net.cynefen.ares.chat.model.GroupMember;
import net.cynefen.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import net.cynefen.ares.chat.model.chatenum.ChatMessageTypeEnum;
import net.cynefen.ares.chat.model.chatenum.ChatSendStatusEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.chat.ui.activity.ChattingActivity;
import net.cynefen.ares.chat.ui.activity.DispalyFragmentWithBackBtnActivity;
import net.cynefen.ares.chat.ui.activity.GroupMembersActivity;
import net.cynefen.ares.chat.ui.activity.ImageBrowserActivity;
import net.cynefen.ares.chat.ui.view.ChatVoiceRecorderView;
import net.cynefen.ares.chat.ui.view.ChattingView;
import net.cynefen.ares.chat.ui.view.chatrow.ChatRowVoicePlayClickListener;
import net.cynefen.ares.framework.ui.fragment.FilePickerFragment;
import net.cynefen.chat.keyboard.view.ChatInputMenuBar;
import net.cynefen.chat.keyboard.view.EmoticonsEditText;
import net.cynefen.filepicker.model.FilePickerParam;
import net.cynefen.photopicker.PhotoPickActivity;
import net.cynefen.ui.PhotoPickerTest.Gallery;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServers;

/**
 * The chat screen as alice opens it from her conversation list, with bob at the other end of the
 * stand-in broker.
 */
@RunWith(RobolectricTestRunner.class)
public class ChattingActivityTest {

    /**
     * The servers returned at class start, kept so that tests can read uploaded objects through
     * oss().
     */
    private static StandInServers sServers;
    /**
     * The Robolectric application, used for store lookups, files under its cache directory and
     * system services.
     */
    private Application mApp;
    /**
     * The controller from ChatStandIns.setUp, used to send messages as bob.
     */
    private ChatController mController;

    /**
     * Started once for the class; every test shares these servers.
     */
    @BeforeClass
    public static void startServers() {
        sServers = ChatStandIns.startServers();
    }

    /**
     * Runs before each test, so each test gets the current application and its own controller.
     */
    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mController = ChatStandIns.setUp(mApp);
    }

    /**
     * Destroys the screens the test opened, through ChatStandIns.
     */
    @After
    public void tearDown() {
        ChatStandIns.destroyScreens();
    }

    /**
     * A typed message reaches bob, his reply shows in the open chat, and reopening the chat lists
     * each message only once.
     */
    @Test
    public void typeAndSend_reachesBob_andBobsReplyArrives() throws Exception {
        final ChattingActivity chat = openChat(BOB);
        ChatInputMenuBar inputBar = (ChatInputMenuBar) chat.findViewById(R.id.keyboardView);
        inputBar.getEtChat().setText("Lunch at noon?");
        chat.findViewById(R.id.btn_send).performClick();
        // The input box is empty right after the send click.
        assertEquals("", inputBar.getEtChat().getText().toString());

        // The sent message is already the adapter's last entry when the click returns; the same
        // object is then watched until its state changes.
        final ChatMessage sent = lastMessage(chat);
        assertEquals("Lunch at noon?", sent.getMessageContent());
        // Done only when the send succeeded and bob's store holds the message under the same id.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return sent.getMessageState() == ChatSendStatusEnum.SUCCESS
                        && ChatStandIns.bob().getChatLocalStore(mApp).getChatMessageByMsgId(sent.getMsgId()) != null;
            }
        });

        // The reply is sent through bob's account, so it comes back to alice over the broker.
        ChatMessage reply = ChatHelper.createTextSendMessage(ALICE, BOB, "Yes, see you");
        reply.setChatType(ChatTypeEnum.CHAT_SINGLE);
        mController.saveMessageToDbAndSend(ChatStandIns.bob(), reply);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "Yes, see you".equals(lastMessage(chat).getMessageContent());
            }
        });
        // lastRow lays out the list, so the reply's bubble exists as a view whose text can be
        // read.
        TextView bubble = (TextView) lastRow(chat).findViewById(R.id.txt_view_chatting_content);
        assertEquals("Yes, see you", bubble.getText().toString());

        // Opened again, the chat shows its history from the phone and then from the server, once.
        ChattingActivity again = openChat(BOB);
        // Waits for at least the two messages of this test.
        await(rowCountAtLeast(again, 2));
        // HashSet.add returns false on a repeat, so a message shown twice fails the assertion.
        Set<String> ids = new HashSet<String>();
        for (ChatMessage message : ((ChattingView) again.findViewById(R.id.message_list)).getMessageAdapter().getChatMessagesList()) {
            assertTrue(ids.add(message.getMsgId()));
        }
        assertEquals(reply.getMsgId(), lastMessage(again).getMsgId());
    }

    /**
     * A picture from the photo picker and a file from the file picker are each sent, and the test
     * checks their uploads on the object store.
     */
    @Test
    public void pictureFromThePhotoPicker_andFileFromTheFilePicker_reachBob() throws Exception {
        ChattingActivity chat = openChat(BOB);
        // The phone's gallery holds one picture.
        final File picture = new File(mApp.getCacheDir(), "beach.png");
        // An 8 by 6 PNG file, so the picker has a real image file to point to.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", picture);
        // The cursor has the columns the picker is given here: id, bucket id, bucket name and file
        // path.
        final MatrixCursor gallery = new MatrixCursor(new String[]{MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA});
        gallery.addRow(new Object[]{1, "camera", "Camera", picture.getPath()});
        // Registered under MediaStore's authority, so the picker's queries are answered from this
        // cursor.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Gallery(gallery));

        ((GridView) chat.findViewById(R.id.gv_apps)).performItemClick(null, 1, 1);
        // Position 1 of the apps grid starts the photo picker for a result.
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        final PhotoPickActivity picker = start(PhotoPickActivity.class, pick.intent);
        final GridView grid = (GridView) picker.findViewById(net.cynefen.photopicker.R.id.img_gv);
        // The picker loads the gallery on its own, so the grid is awaited until it shows the one
        // picture.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() == 1;
            }
        });
        // Checks the first picture, then sends the choice, which sets the picker's result intent.
        grid.getAdapter().getView(0, null, grid).findViewById(net.cynefen.photopicker.R.id.check_img).performClick();
        picker.findViewById(net.cynefen.photopicker.R.id.send_tv).performClick();
        // The picker's result is handed back to the chat, as if the chat had received it from the
        // picker.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The picture's object key on the store starts with "image/", and the object must exist
        // under that key.
        String key = sentToBob(chat, ChatMessageTypeEnum.IMAGE).getAttachment().getAttachmentOSSObjectKey();
        assertTrue(key.startsWith("image/"));
        assertNotNull(sServers.oss().object(key));

        // Storage permissions are granted before the file-picker entry is used.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((GridView) chat.findViewById(R.id.gv_apps)).performItemClick(null, 2, 2);
        // Position 2 of the apps grid starts the file picker inside
        // DispalyFragmentWithBackBtnActivity.
        pick = shadowOf(chat).getNextStartedActivityForResult();
        DispalyFragmentWithBackBtnActivity files = start(DispalyFragmentWithBackBtnActivity.class, pick.intent);
        // The folder browsed to holds one file.
        File folder = new File(mApp.getCacheDir(), "documents");
        FileUtils.writeStringToFile(new File(folder, "minutes.txt"), "The minutes of the meeting", "UTF-8");
        FilePickerFragment filePicker = (FilePickerFragment) files.getSupportFragmentManager().findFragmentById(R.id.frameLayout_container);
        // The picker's root is changed to the folder written above and the files are queried
        // again, so its list holds only minutes.txt.
        FilePickerParam param = filePicker.getProperties();
        param.root = folder;
        filePicker.setProperties(param);
        filePicker.queryFiles();
        ((ListView) files.findViewById(R.id.listview_file)).performItemClick(null, 0, 0);
        // Confirming the picked file sets the screen's result intent.
        files.findViewById(R.id.textView_sure).performClick();
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(files).getResultIntent());
        ChatAttachmentMsg file = sentToBob(chat, ChatMessageTypeEnum.FILE).getAttachment();
        assertEquals("minutes.txt", file.getAttachmentName());
        // The stored object must hold the file's text byte for byte, decoded as UTF-8.
        assertEquals("The minutes of the meeting", new String(sServers.oss().object(file.getAttachmentOSSObjectKey()), "UTF-8"));
    }

    /**
     * A held-down talk button records and sends a one-second voice message; then bob's voice
     * message plays when alice taps it.
     */
    @Test
    public void recordAVoiceMessage_reachesBob_andBobsVoiceMessagePlays() throws Exception {
        ChattingActivity chat = openChat(BOB);
        // The recorder needs audio permission and mounted external storage.
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Switches the input bar to voice mode, so the talk button is shown.
        chat.findViewById(R.id.btn_voice_or_text).performClick();
        View talk = chat.findViewById(R.id.btn_voice);
        assertEquals(View.VISIBLE, talk.getVisibility());
        // Pressing the talk button starts recording to the recorder's file path.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // What the microphone records for a second.
        ChatVoiceRecorderView recorder = (ChatVoiceRecorderView) chat.findViewById(R.id.voice_recorder);
        // These bytes are written to the recorder's file while the button is still held.
        FileUtils.writeByteArrayToFile(new File(recorder.getVoiceFilePath()), new byte[]{35, 33, 65, 77, 82, 10, 1, 2});
        // Holds for 1.1 seconds; the sent message must report 1 second.
        Thread.sleep(1100);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(1, sentToBob(chat, ChatMessageTypeEnum.SOUND).getAttachment().getMediaSecond());

        File sound = new File(mApp.getCacheDir(), "bob.amr");
        FileUtils.writeByteArrayToFile(sound, new byte[]{35, 33, 65, 77, 82, 10, 3, 4});
        // Bob's voice message is set to 3 seconds and carries the file's bytes.
        ChatAttachmentMsg voice = ChatHelper.createAttachment(sound, sound.getPath(), ChatMessageTypeEnum.SOUND);
        voice.setMediaSecond(3);
        voice.setFileByteArray(FileUtils.readFileToByteArray(sound));
        final ChatMessage fromBob = ChatHelper.createAttachmentSendMessage(ALICE, BOB, voice);
        fromBob.setChatType(ChatTypeEnum.CHAT_SINGLE);
        mController.saveMessageToDbAndSend(ChatStandIns.bob(), fromBob);
        ChatMessage received = arrived(chat, fromBob.getMsgId());
        // ShadowMediaPlayer plays only sources it has info for; this registers the received path
        // with 3000 ms of audio and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(received.getAttachment().getAttachmentLocalPath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        View row = lastRow(chat);
        // The unread mark shows until the message has been played.
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageview_voice_unread).getVisibility());
        // Tapping the bubble starts playback through ChatRowVoicePlayClickListener, whose playing
        // state is held in static fields.
        row.findViewById(R.id.relativelayout_bubble).performClick();
        assertTrue(ChatRowVoicePlayClickListener.isPlaying);
        assertEquals(fromBob.getMsgId(), ChatRowVoicePlayClickListener.playMsgId);
        // Playback marks alice's copy of the message as read.
        assertTrue(received.getAttachment().getMediaReaded());
        // Playback is stopped through the static listener, so the static playing state is cleared
        // before the test ends.
        ChatRowVoicePlayClickListener.currentPlayListener.stopPlayVoice();
    }

    /**
     * A failed message is resent, then copy, recall and delete are used on new messages from the
     * long-press menu.
     */
    @Test
    public void copyRecallDeleteAndResend() throws Exception {
        // A message whose sending failed earlier, as when the phone was offline.
        ChatMessage failed = ChatHelper.createTextSendMessage(BOB, ALICE, "Sent again");
        failed.setChatType(ChatTypeEnum.CHAT_SINGLE);
        // Stored as FAIL directly in alice's store, so the chat opens with a resend control on
        // that row.
        failed.setMessageState(ChatSendStatusEnum.FAIL);
        ChatStandIns.alice().getChatLocalStore(mApp).saveOrUpdateChatMessage(failed);
        ChattingActivity chat = openChat(BOB);
        await(rowCountAtLeast(chat, 1));
        // Tapping the status icon asks for confirmation, and the positive button resends the
        // message.
        lastRow(chat).findViewById(R.id.msg_status).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Waits until the resent text message has reached bob.
        sentToBob(chat, ChatMessageTypeEnum.TEXT);

        final ChatMessage oops = send(chat, "Oops, wrong chat");
        // Copy puts the bubble's text on the clipboard.
        longClickMenu(chat, R.string.dialog_label_copy);
        assertEquals("Oops, wrong chat", ((ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        // Recall is checked on bob's copy of the message, which must be marked as recalled.
        longClickMenu(chat, R.string.dialog_label_get_back);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ChatStandIns.bob().getChatLocalStore(mApp).getChatMessageByMsgId(oops.getMsgId()).getRecall();
            }
        });

        final ChatMessage unwanted = send(chat, "Delete me");
        // Delete keeps the message in alice's store with its delete flag set, and removes it from
        // the end of the shown list.
        longClickMenu(chat, R.string.dialog_label_delete);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ChatStandIns.alice().getChatLocalStore(mApp).getChatMessageByMsgId(unwanted.getMsgId()).getDelete();
            }
        });
        assertFalse(unwanted.getMsgId().equals(lastMessage(chat).getMsgId()));
    }

    /**
     * Text left in the input box is saved as the conversation's draft when alice leaves, restored
     * when she returns, and cleared when she leaves with only blanks.
     */
    @Test
    public void aDraft_isKeptWhenLeaving_backWhenReturning_andClearedWhenEmptied() throws Exception {
        ChattingActivity chat = openChat(BOB);
        send(chat, "About the plan");
        ((ChatInputMenuBar) chat.findViewById(R.id.keyboardView)).getEtChat().setText("Half a thought");
        // Leaving by the back button finishes the chat and saves the draft.
        chat.onBackPressed();
        assertTrue(chat.isFinishing());
        final Conversation[] conversation = new Conversation[1];
        // The conversation read on the last poll is kept, so the chat can be reopened from the
        // stored conversation.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                conversation[0] = ChatStandIns.alice().getChatLocalStore(mApp).getChatConversationByPeerId(BOB);
                return "Half a thought".equals(conversation[0].getDraft());
            }
        });
        // Opened from the stored conversation, so the draft it carries is what fills the input
        // box.
        ChattingActivity again = openChat(conversation[0]);
        EmoticonsEditText text = ((ChatInputMenuBar) again.findViewById(R.id.keyboardView)).getEtChat();
        assertEquals("Half a thought", text.getText().toString());

        // Leaving with only blanks clears the draft.
        text.setText("  ");
        // Leaving with only blanks must store an empty draft.
        again.onBackPressed();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "".equals(ChatStandIns.alice().getChatLocalStore(mApp).getChatConversationByPeerId(BOB).getDraft());
            }
        });
    }

    /**
     * An emoticon is inserted as "[smile]" text with an image span, and typing "@" in a group chat
     * lets alice pick a member to mention.
     */
    @Test
    public void anEmoticonAndAnAtMention_goIntoTheText() throws Exception {
        // Only a group chat offers a member picker for "@", so the chat is opened on a new group.
        Conversation group = ChatStandIns.createChatting(BOB, CAROL);
        ChattingActivity chat = openChat(group);
        EmoticonsEditText text = ((ChatInputMenuBar) chat.findViewById(R.id.keyboardView)).getEtChat();
        chat.findViewById(R.id.btn_face).performClick();
        // The emoticon grid is the first child of the ly_kvml panel.
        GridView emoticons = (GridView) ((ViewGroup) chat.findViewById(R.id.ly_kvml)).getChildAt(0);
        assertEquals(View.VISIBLE, emoticons.getVisibility());
        // The first emoticon is inserted as "[smile]", shown through one ImageSpan.
        emoticons.getAdapter().getView(0, null, emoticons).performClick();
        assertEquals("[smile]", text.getText().toString());
        assertEquals(1, text.getText().getSpans(0, text.length(), ImageSpan.class).length);

        // Appending "@" makes the chat start the member picker for a result, which is awaited
        // before it is read.
        text.getText().append("@");
        await(startedForResult(chat));
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        GroupMembersActivity members = start(GroupMembersActivity.class, pick.intent);
        ListView list = (ListView) members.findViewById(R.id.list_group_members);
        // Clicks BOB's row, which sets the member screen's result intent.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (BOB.equals(((GroupMember) list.getAdapter().getItem(i)).getEmail())) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(members).getResultIntent());
        assertTrue(text.getText().toString().startsWith("[smile]@"));
        // The mention ends with the picked member's "username" extra and a space.
        assertTrue(text.getText().toString().endsWith(shadowOf(members).getResultIntent().getStringExtra("username") + " "));
    }

    /**
     * A picture from bob opens in the image browser once its file has been fetched.
     */
    @Test
    public void aPictureOpensInTheImageBrowser() throws Exception {
        ChattingActivity chat = openChat(BOB);
        File picture = new File(mApp.getCacheDir(), "sunset.png");
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", picture);
        ChatMessage fromBob = ChatHelper.createAttachmentSendMessage(ALICE, BOB,
                ChatHelper.createAttachment(picture, picture.getPath(), ChatMessageTypeEnum.IMAGE));
        fromBob.setChatType(ChatTypeEnum.CHAT_SINGLE);
        mController.saveMessageToDbAndSend(ChatStandIns.bob(), fromBob, null);
        // The received copy is kept, and its attachment's local path is awaited below.
        final ChatMessage received = arrived(chat, fromBob.getMsgId());
        // The row fetches the picture as it shows.
        lastRow(chat);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return received.getAttachment().getAttachmentLocalPath() != null;
            }
        });
        // With the picture on hand, tapping the bubble starts ImageBrowserActivity.
        lastRow(chat).findViewById(R.id.relativelayout_bubble).performClick();
        Intent browse = shadowOf(chat).getNextStartedActivity();
        ImageBrowserActivity browser = start(ImageBrowserActivity.class, browse);
        ViewPager pager = (ViewPager) browser.findViewById(R.id.pager);
        // The browser may hold other pictures of the chat, so the test goes to the last page.
        int pictures = pager.getAdapter().getCount();
        assertTrue(pictures >= 1);
        pager.setCurrentItem(pictures - 1);
        // The index reads "n/n" on the last of several pages, for example "3/3" with three
        // pictures, and is empty when there is only one picture.
        assertEquals(pictures > 1 ? pictures + "/" + pictures : "",
                ((TextView) browser.findViewById(R.id.tv_image_index)).getText().toString());
    }

    /**
     * A location message from bob arrives and shows as the chat's last row.
     */
    @Test
    public void aLocationFromBob_showsAsARowOfTheChat() throws Exception {
        ChattingActivity chat = openChat(BOB);
        ChatMessage fromBob = ChatHelper.createMessage(ALICE, BOB, null, null, ChatMessageTypeEnum.LOCATION);
        ChatLocationMsg location = new ChatLocationMsg();
        location.setLat(39.9042);
        location.setLon(116.4074);
        location.setDisc("Tiananmen Square");
        fromBob.setLocation(location);
        fromBob.setChatType(ChatTypeEnum.CHAT_SINGLE);
        mController.saveMessageToDbAndSend(ChatStandIns.bob(), fromBob);
        arrived(chat, fromBob.getMsgId());
        assertNotNull(lastRow(chat));
    }

    /**
     * The same file sent twice by bob must download both times, and both downloaded copies must
     * hold its text.
     */
    @Test
    public void theSameFileSentTwice_downloadsBothTimes() throws Exception {
        ChattingActivity chat = openChat(BOB);
        File minutes = new File(mApp.getCacheDir(), "minutes.txt");
        FileUtils.writeStringToFile(minutes, "The minutes of the meeting", "UTF-8");
        ChatMessage first = downloadedFromBob(chat, minutes);
        ChatMessage second = downloadedFromBob(chat, minutes);
        // The second download must succeed even though the first one already fetched the same
        // file.
        assertEquals(ChatAttachmentStateEnum.DOWNLOAD_SUCCESSED, second.getAttachment().getAttachmentState());
        assertEquals("The minutes of the meeting", FileUtils.readFileToString(new File(first.getAttachment().getAttachmentLocalPath()), "UTF-8"));
        assertEquals("The minutes of the meeting", FileUtils.readFileToString(new File(second.getAttachment().getAttachmentLocalPath()), "UTF-8"));
    }

    /** Bob sends the file; alice taps its row to download it and waits until that has ended. */
    private ChatMessage downloadedFromBob(ChattingActivity chat, File file) throws Exception {
        ChatMessage fromBob = ChatHelper.createAttachmentSendMessage(ALICE, BOB,
                ChatHelper.createAttachment(file, file.getPath(), ChatMessageTypeEnum.FILE));
        fromBob.setChatType(ChatTypeEnum.CHAT_SINGLE);
        mController.saveMessageToDbAndSend(ChatStandIns.bob(), fromBob, null);
        final ChatMessage received = arrived(chat, fromBob.getMsgId());
        // Tapping the file's bubble starts the download.
        lastRow(chat).findViewById(R.id.relativelayout_bubble).performClick();
        // Waits for either end state, so a failed download ends the wait and the caller's
        // assertions report it.
        await(new Callable<Boolean>() {
            public Boolean call() {
                ChatAttachmentStateEnum state = received.getAttachment().getAttachmentState();
                return state == ChatAttachmentStateEnum.DOWNLOAD_SUCCESSED || state == ChatAttachmentStateEnum.DOWNLOAD_FAILED;
            }
        });
        return received;
    }

    /** Alice's copy of the message, once it has arrived in the open chat. */
    private ChatMessage arrived(final ChattingActivity chat, final String msgId) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Done only once the adapter's last message has this id; an earlier message at the
                // end keeps the wait going.
                return lastMessage(chat) != null && msgId.equals(lastMessage(chat).getMsgId());
            }
        });
        return lastMessage(chat);
    }

    /**
     * Types the text, sends it, and returns the adapter's last message once it reports SUCCESS.
     */
    private ChatMessage send(final ChattingActivity chat, String text) throws Exception {
        ((ChatInputMenuBar) chat.findViewById(R.id.keyboardView)).getEtChat().setText(text);
        chat.findViewById(R.id.btn_send).performClick();
        // The click adds the message to the adapter at once, so the last entry is the one just
        // sent.
        final ChatMessage sent = lastMessage(chat);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return sent.getMessageState() == ChatSendStatusEnum.SUCCESS;
            }
        });
        return sent;
    }

    /** Long-presses the last message's bubble and picks the entry from its menu. */
    private void longClickMenu(ChattingActivity chat, int entry) {
        lastRow(chat).findViewById(R.id.relativelayout_bubble).performLongClick();
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The entry is found by its text among the dialog's items, and onItemSelected is then
        // called with that index instead of clicking a row.
        int index = menu.getItems().indexOf(mApp.getString(entry));
        menu.onItemSelected(menu, new View(mApp), index, menu.getItems().get(index), false);
    }

    /** The view of the chat's last message, laid out on a phone's screen. */
    private static View lastRow(ChattingActivity chat) {
        ListView list = ((ChattingView) chat.findViewById(R.id.message_list)).getListView();
        // Selects the last row and lays out the list at 1080 by 1920, so the last message gets a
        // child view.
        list.setSelection(list.getCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Child views start at the first visible position: with 12 rows and row 7 first visible,
        // the last row is child 11 - 7 = 4.
        return list.getChildAt(list.getCount() - 1 - list.getFirstVisiblePosition());
    }

    /**
     * Peeks without taking the intent, so the following getNextStartedActivityForResult still
     * returns it.
     */
    private static Callable<Boolean> startedForResult(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivityForResult() != null;
            }
        };
    }

    /**
     * Counts the list view's rows, not the stored messages.
     */
    private static Callable<Boolean> rowCountAtLeast(final ChattingActivity chat, final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return ((ChattingView) chat.findViewById(R.id.message_list)).getListView().getCount() >= count;
            }
        };
    }

    /**
     * Builds a conversation for the peer with creataConversationBean and opens it.
     */
    private ChattingActivity openChat(String peer) throws Exception {
        return openChat(ChatHelper.creataConversationBean(peer));
    }

    /** Alice's chat of the conversation, started as her conversation list starts it. */
    private ChattingActivity openChat(Conversation conversation) throws Exception {
        // A bare activity, set up so that it can start the chat; actionChatingActivity records on
        // it the intent the conversation list would use.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        ChatHelper.actionChatingActivity(list, conversation);
        Intent intent = shadowOf(list).getNextStartedActivity();
        ChattingActivity chat = start(ChattingActivity.class, intent);
        // The condition already holds, so this only gives await one pass before the chat is handed
        // back to the test.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        });
        return chat;
    }

    private static ChatMessage lastMessage(ChattingActivity chat) {
        List<ChatMessage> messages = ((ChattingView) chat.findViewById(R.id.message_list)).getMessageAdapter().getChatMessagesList();
        // Null when the adapter's list is empty.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }
    /** The last message of the chat, of the type, once it has reached bob. */
    private ChatMessage sentToBob(final ChattingActivity chat, final ChatMessageTypeEnum type) throws Exception {
        final ChatMessage[] sent = new ChatMessage[1];
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Each poll reads the last message again, so a later message replaces an earlier
                // one until one of the type is last and present in bob's store.
                sent[0] = lastMessage(chat);
                return sent[0] != null && sent[0].getMessageType() == type
                        && ChatStandIns.bob().getChatLocalStore(mApp).getChatMessageByMsgId(sent[0].getMsgId()) != null;
            }
        });
        return sent[0];
    }
}
