/*
 * Tests the group chat against the stub server, whose chat starts with two messages. shown renders
 * the messages as "name: message" lines, and onServer reads the server's chat as user "2", a
 * client outside the app, so the tests can compare what the app shows with what the server holds.
 */
package com.alpha.addme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends LocalServer {

    private static String shown(Chat chat) {
        StringBuilder all = new StringBuilder();
        for (Chat.ChatMessage m : chat.messages) all.append(m.name).append(": ").append(m.message).append('\n');
        return all.toString();
    }

    private String onServer() throws Exception {
        return call("GET", ServerConfig.chatUrl, server.user("2").key, null);
    }

    @Test
    public void loadsSendsAndRefreshesTheGroupChat() throws Exception {
        ProfileEdit home = (ProfileEdit) launch();
        home.findViewById(R.id.butChat).performClick();
        final Chat chat = next(home, Chat.class);
        // The two messages come from the server, so the test waits for the reply.
        assertTrue(waitFor(() -> chat.messages.size() == 2));
        assertEquals("Bob: Hi all\nDana: Hello Bob\n", shown(chat));

        String before = onServer();
        chat.findViewById(R.id.ButtonSend).performClick();
        // Sending with an empty text field leaves the server's chat unchanged.
        assertEquals(before, onServer());

        ((EditText) chat.findViewById(R.id.textMsg)).setText("Hi, Ada here");
        chat.findViewById(R.id.ButtonSend).performClick();
        assertTrue(waitFor(() -> chat.messages.size() == 3));
        // The server records the signed-in user's name and id "1" with the text.
        assertTrue(onServer().contains("{\"name\":\"Ada\",\"id\":\"1\",\"message\":\"Hi, Ada here\"}"));
        LinearLayout mine = (LinearLayout) chat.adapter.getView(2, null, chat.messageList);
        LinearLayout theirs = (LinearLayout) chat.adapter.getView(0, null, chat.messageList);
        // The mask keeps only the horizontal bits: the user's own message is aligned to END and
        // others' messages to START.
        assertEquals(Gravity.END, mine.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.START, theirs.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);

        // Another client posts a message, and the refresh menu item must fetch it.
        call("PUT", ServerConfig.chatUrl, server.user("2").key, "name=Bob&message=Welcome%20Ada");
        shadowOf(chat).clickMenuItem(R.id.refresh);
        assertTrue(waitFor(() -> shown(chat).endsWith("Bob: Welcome Ada\n")));
    }

    @Test
    public void anEntryMissingAFieldKeepsTheListInStep() throws Exception {
        final Chat chat = Robolectric.buildActivity(Chat.class).setup().get();
        assertTrue(waitFor(() -> chat.messages.size() == 2));
        // An entry with no name makes parsing fail, and the error toast starts with "Error: ".
        call("PUT", ServerConfig.chatUrl, server.user("2").key, "message=no%20name");
        shadowOf(chat).clickMenuItem(R.id.refresh);
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error: ")));
        // As the window tells the list when the user touches the screen after using keys.
        chat.messageList.onTouchModeChanged(true);
        // After the failed parse, the list view's count must still equal the messages it shows.
        assertEquals(chat.messages.size(), chat.messageList.getCount());
    }

    @Test
    public void aSecondStartShowsTheCachedChatBeforeAnyReply() throws Exception {
        final Chat first = Robolectric.buildActivity(Chat.class).setup().get();
        assertTrue(waitFor(() -> first.messages.size() == 2));
        // With the server stopped, the second Chat can only show what the first one cached.
        server.stop();

        Chat second = Robolectric.buildActivity(Chat.class).setup().get();
        assertEquals("Bob: Hi all\nDana: Hello Bob\n", shown(second));
    }
}
