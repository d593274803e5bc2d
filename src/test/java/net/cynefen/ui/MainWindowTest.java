/*
 * Signs alice in and switches the main window's tabs by clicking the tab bar's children, each
 * picked by the tag's index in a fixed order string. Each test then waits on what its tab loads:
 * contacts from the server, files from alice's disk folder, or a chat published to the chat server
 * for her. tearDown signs out after each test.
 */
package net.cynefen.ui;

import static net.cynefen.ares.mail.StandInMail.ALICE;
import static net.cynefen.ares.mail.StandInMail.BOB;
import static net.cynefen.ui.Launcher.await;
import static net.cynefen.ui.SettingsScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;

import net.cynefen.R;
import net.cynefen.ares.chat.ChatHelper;
import net.cynefen.ares.chat.api.IMJsonCreater;
import net.cynefen.ares.chat.core.mqtt.TopicHelper;
import net.cynefen.ares.chat.model.ChatMessage;
import net.cynefen.ares.chat.model.chatenum.ChatTypeEnum;
import net.cynefen.ares.chat.ui.activity.SearchConversationActivity;
import net.cynefen.ecloud.DiskTest;
import net.cynefen.ui.activity.MainActivity;
import net.cynefen.ui.activity.MainTab;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Alice's main window, signed in from the launcher: what its tabs do when they are shown. */
@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

    /** The application builds its clients against the stand-ins, which start before it. */
    @BeforeClass
    public static void startServers() {
        Launcher.servers();
    }

    @After
    public void tearDown() throws Exception {
        SettingsScreens.signOut();
    }

    @Test
    public void contactsTab_loadsWhenTapped() throws Exception {
        MainActivity main = tab(StartTest.signedIn(), MainTab.ContactTAG);
        final RecyclerView contacts = (RecyclerView) main.findViewById(R.id.liv_contacts);
        // The adapter is checked for null before its count, as the list may not have one yet when
        // the tab first shows.
        await("the contacts tab's list", () -> contacts.getAdapter() != null && contacts.getAdapter().getItemCount() > 0);
    }

    @Test
    public void filesTab_showsItsOwnBar_andBackGoesUpAFolder_thenClosesTheWindow() throws Exception {
        File disk = Launcher.servers().disk().folderOf(ALICE);
        // Her disk folder is emptied first, so the root lists only the Reports folder; the write
        // below creates that folder along with the file.
        FileUtils.cleanDirectory(disk);
        FileUtils.writeStringToFile(new File(disk, "Reports/q1.txt"), "first quarter", "UTF-8");
        MainActivity main = tab(StartTest.signedIn(), MainTab.DiskTAG);
        // The files tab hides the main toolbar.
        assertEquals(View.GONE, main.findViewById(R.id.toolbar).getVisibility());
        RecyclerView files = (RecyclerView) main.findViewById(R.id.disk_pickfile_recyclerView);
        DiskTest.waitForRows(files, 1);
        DiskTest.click(DiskTest.row(files, "Reports"));
        // Inside Reports, the one row is the file.
        assertEquals("q1.txt", DiskTest.waitForRows(files, 1).get(0));

        // The first back goes up to the root and keeps the window open; only the second, at the
        // root, finishes it.
        main.onBackPressed();
        assertEquals("Reports", DiskTest.waitForRows(files, 1).get(0));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void messagesTab_searchFindsAConversation() throws Exception {
        MainActivity main = tab(StartTest.signedIn(), MainTab.MessageTAG);
        // The wildcard topic covers alice's chats from any sender, and it must be subscribed
        // before bob's message is published so that the message has a subscriber to reach.
        await("alice's chats subscribed", () -> Launcher.servers().chat().subscribed("mailchat/msg/+/+/" + ALICE + "/chat"));
        // bob's client sends her a message
        ChatMessage message = ChatHelper.createTextSendMessage(ALICE, BOB, "The budget for the offsite");
        message.setChatType(ChatTypeEnum.CHAT_SINGLE);
        Launcher.servers().chat().publish(TopicHelper.getSingleChatTopic(BOB, ALICE).getName(),
                IMJsonCreater.createChatMessage(message).toString());
        final RecyclerView chats = (RecyclerView) main.findViewById(R.id.recycleview);
        await("bob's conversation listed", () -> chats.getAdapter().getItemCount() > 0);

        click(main.findViewById(R.id.layout_toolbar_menu_search));
        SearchConversationActivity search = SettingsScreens.started(main, SearchConversationActivity.class);
        ((EditText) search.findViewById(R.id.edittext_search)).setText("budget");
        final RecyclerView found = (RecyclerView) search.findViewById(R.id.recycleview);
        // Searching for budget must find the conversation by the text of bob's message.
        await("bob's conversation found", () -> found.getAdapter() != null && found.getAdapter().getItemCount() > 0);
    }

    private static MainActivity tab(MainActivity main, char tag) {
        // The tag's index in this string picks the tab bar's child: a tag of d gives index 2, the
        // third child, while a tag not in the string gives -1, for which getChildAt returns null.
        String order = "amdcs";
        click(((ViewGroup) main.findViewById(R.id.layout_main_tabs)).getChildAt(order.indexOf(tag)));
        return main;
    }
}
