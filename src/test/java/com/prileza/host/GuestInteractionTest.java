package com.prileza.host;

import static com.prileza.host.TestHost.await;
import static com.prileza.host.TestHost.editConfig;
import static com.prileza.host.TestHost.engineLog;
import static com.prileza.host.TestHost.idle;
import static com.prileza.host.TestHost.notification;
import static com.prileza.host.TestHost.runService;
import static com.prileza.host.TestHost.sendMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.netop.host.v10.R;
import com.prileza.utils.XmlConfigHost;
import com.prileza.utils.XmlTagInstance;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Chat, confirm access and the access-password prompt: the engine's HostService callbacks as the
 * engine makes them, then the screens used as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestInteractionTest {
    private Application app;
    private HostService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        editConfig(config -> {
            XmlTagInstance tag = config.AddConnection(XmlConfigHost.PROFILE_WEBCONNECT);
            tag.setNameAttr("office");
            tag.setUrlAttr("https://cloud.example.net");
            tag.setEnabledAttr(true);
        });
        // Android's part: HostService runs and binding gives its own binder.
        service = runService();
    }

    private void start(boolean promptPassword) throws Exception {
        editConfig(config -> config.SetPromptPassword(promptPassword));
        sendMessage(service, 1);
        idle();
        if (!promptPassword) {
            await(() -> service.status == 3);
        }
    }

    private Intent nextActivity(Class<?> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void send(Chat chat, String text) {
        chat.messageText.setText(text);
        chat.findViewById(R.id.sendButton).performClick();
        idle();
    }

    @Test
    public void chatTwoLinesEachWayClearAndEnd() throws Exception {
        start(false);
        service.onChatStart();
        idle();
        Intent chatIntent = nextActivity(Chat.class);
        service.onChatMessage("Guest>\r\nHello ");
        idle();
        assertEquals(1, notification(7).number);

        ActivityController<Chat> controller = Robolectric.buildActivity(Chat.class, chatIntent).setup();
        idle();
        Chat chat = controller.get();
        assertEquals(1, chat.chatAdapter.getCount());
        assertEquals("Guest", chat.chatAdapter.getItem(0).sender);
        assertEquals("Hello", chat.chatAdapter.getItem(0).text);
        service.onChatMessage("Guest>\nHow are you?");
        idle();
        send(chat, "Hi");
        send(chat, "Fine");
        assertEquals(4, chat.chatAdapter.getCount());
        assertEquals("Fine", chat.chatAdapter.getItem(3).text);
        assertEquals("", chat.messageText.getText().toString());
        String log = engineLog();
        assertEquals(2, log.split("no guest for chat message", -1).length - 1);

        shadowOf(chat).clickMenuItem(R.id.chatClearHistory);
        idle();
        assertEquals(0, chat.chatAdapter.getCount());
        // The service's history is cleared too: coming back asks for it again and gets none.
        controller.pause().resume();
        idle();
        assertEquals(0, chat.chatAdapter.getCount());

        shadowOf(chat).clickMenuItem(R.id.chatEndChat);
        idle();
        assertTrue(chat.isFinishing());
        assertTrue(engineLog().contains("no chat to end"));
        assertNull(notification(7));
    }

    @Test
    public void chatScreenWithoutServiceShowsStoppedAndPauses() {
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
        ActivityController<Chat> controller = Robolectric.buildActivity(Chat.class).setup();
        EditText offline = controller.get().findViewById(R.id.chatOfflineText);
        assertEquals(app.getString(R.string.chat_stopped_text), offline.getText().toString());
        assertFalse(controller.get().findViewById(R.id.sendButton).isEnabled());
        controller.pause();
        assertTrue("receiver gone with the pause", shadowOf(app).getReceiversForIntent(new Intent("com.prileza.host.ACTION_CHAT_STATUS")).isEmpty());
        controller.stop().destroy();
    }

    private ConfirmAccess openConfirmAccess(String guest) {
        Notification n = notification(2);
        assertNotNull(n);
        Intent intent = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(guest, intent.getStringExtra("userName"));
        ConfirmAccess screen = Robolectric.buildActivity(ConfirmAccess.class, intent).setup().get();
        idle();
        return screen;
    }

    @Test
    public void confirmAccessAllowedDeniedAndTimedOut() throws Exception {
        start(false);
        assertEquals(3, service.onConfirmAccess(77, "Ann"));
        assertEquals("busy while one is asked", 2, service.onConfirmAccess(78, "Bob"));
        ConfirmAccess screen = openConfirmAccess("Ann");
        TextView question = screen.findViewById(R.id.confirmText);
        assertEquals(String.format(app.getString(R.string.confirmAccess_allow_question_user), "Ann"), question.getText().toString());
        screen.findViewById(R.id.btnAllowAccess).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertNull(notification(2));
        assertTrue(engineLog().contains("no session 77 for confirm-access reply 1"));

        assertEquals(3, service.onConfirmAccess(79, "Bob"));
        openConfirmAccess("Bob").findViewById(R.id.btnDenyAccess).performClick();
        idle();
        assertTrue(engineLog().contains("no session 79 for confirm-access reply 2"));

        assertEquals(3, service.onConfirmAccess(80, "Cy"));
        ConfirmAccess waiting = openConfirmAccess("Cy");
        // 180 s later the pending request times out; the earlier requests' timeouts are stale.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        assertTrue(engineLog().contains("no session 80 for confirm-access reply 0"));
        assertFalse(engineLog().contains("no session 77 for confirm-access reply 0"));
        assertTrue(waiting.isFinishing());
        assertNull(notification(2));
    }

    @Test
    public void accessPasswordPromptOnFirstStartStoresAnswerAndStartGoesOn() throws Exception {
        start(true);
        assertEquals(0, service.status);
        AccessPassword prompt = Robolectric.buildActivity(AccessPassword.class, nextActivity(AccessPassword.class)).setup().get();
        idle();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        prompt.passwordField.setText("s3cret");
        ((CheckBox) prompt.findViewById(R.id.promptNextTime)).setChecked(false);
        prompt.findViewById(R.id.setPassword).performClick();
        idle();
        assertTrue(prompt.isFinishing());
        await(() -> service.status == 3);
        XmlConfigHost config = new XmlConfigHost();
        assertEquals("s3cret", config.GetDefaultPassword());
        assertFalse(config.GetPromptPassword());
        config.destroy();
    }

    @Test
    public void accessPasswordWithoutConfigStorageOnlyToasts() throws Exception {
        start(true);
        AccessPassword prompt = Robolectric.buildActivity(AccessPassword.class, nextActivity(AccessPassword.class)).setup().get();
        idle();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        prompt.findViewById(R.id.setPassword).performClick();
        idle();
        assertEquals(app.getString(R.string.license_no_storage), ShadowToast.getTextOfLatestToast());
        assertFalse(prompt.isFinishing());
        assertEquals(0, service.status);
    }
}
