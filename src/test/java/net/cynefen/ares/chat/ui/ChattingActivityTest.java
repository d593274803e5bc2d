package net.cynefen.ares.chat.ui;

import static net.cynefen.ares.chat.ChatStandIns.ALICE;
import static net.cynefen.ares.chat.ChatStandIns.BOB;
import static net.cynefen.ares.chat.ChatStandIns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;

import net.cynefen.ares.chat.ChatHelper;
import net.cynefen.ares.chat.ChatStandIns;
import net.cynefen.ares.chat.R;
import net.cynefen.ares.chat.core.ChatController;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.Conversation;
import net.cynefen.ares.chat.model.chatenum.ChatSendStatusEnum;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.chat.ui.activity.ChattingActivity;
import net.cynefen.ares.chat.ui.view.ChattingView;
import net.cynefen.chat.keyboard.view.ChatInputMenuBar;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The chat screen as alice opens it from her conversation list, with bob at the other end of the
 * stand-in broker.
 */
@RunWith(RobolectricTestRunner.class)
public class ChattingActivityTest {

    private Application mApp;
    private ChatController mController;

    @BeforeClass
    public static void startServers() {
        ChatStandIns.startServers();
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mController = ChatStandIns.setUp(mApp);
    }

    @Test
    public void typeAndSend_reachesBob_andBobsReplyArrives() throws Exception {
        final ChattingActivity chat = openChat(BOB);
        ChatInputMenuBar inputBar = (ChatInputMenuBar) chat.findViewById(R.id.keyboardView);
        inputBar.getEtChat().setText("Lunch at noon?");
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("", inputBar.getEtChat().getText().toString());

        final ChatMessage sent = lastMessage(chat);
        assertEquals("Lunch at noon?", sent.getMessageContent());
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return sent.getMessageState() == ChatSendStatusEnum.SUCCESS
                        && ChatStandIns.bob().getChatLocalStore(mApp).getChatMessageByMsgId(sent.getMsgId()) != null;
            }
        });

        ChatMessage reply = ChatHelper.createTextSendMessage(ALICE, BOB, "Yes, see you");
        reply.setChatType(ChatTypeEnum.CHAT_SINGLE);
        mController.saveMessageToDbAndSend(ChatStandIns.bob(), reply);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "Yes, see you".equals(lastMessage(chat).getMessageContent());
            }
        });
        ListView list = ((ChattingView) chat.findViewById(R.id.message_list)).getListView();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        TextView bubble = (TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.txt_view_chatting_content);
        assertEquals("Yes, see you", bubble.getText().toString());
    }

    /** Alice's chat with the peer, started as her conversation list starts it. */
    private ChattingActivity openChat(String peer) throws Exception {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        Conversation conversation = ChatHelper.creataConversationBean(peer);
        ChatHelper.actionChatingActivity(list, conversation);
        Intent intent = shadowOf(list).getNextStartedActivity();
        ChattingActivity chat = Robolectric.buildActivity(ChattingActivity.class, intent).setup().get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        });
        return chat;
    }

    private static ChatMessage lastMessage(ChattingActivity chat) {
        List<ChatMessage> messages = ((ChattingView) chat.findViewById(R.id.message_list)).getMessageAdapter().getChatMessagesList();
        assertTrue(messages.size() > 0);
        return messages.get(messages.size() - 1);
    }
}
