/*
 * Builds FCM data messages and hands them straight to the app's messaging service, then follows
 * the result through the app. The checks cover the service starting its job, the feed's footer
 * badge, the notifications page and opening the post the message names. A message that lacks the
 * "v1" key must start nothing and leave both the badge and the list empty.
 */
package de.dormelio.nichtraucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import de.dormelio.nichtraucher.tools.MyFirebaseMessagingService;
import de.dormelio.nichtraucher.tools.NoOpJobService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A push message handed over by FCM (the host), the feed's badge, the notifications page, the post it opens. */
public class PushTest extends AppTest {

    /**
     * The badge is the text of footer button 7, read as a string such as "0".
     */
    private String badge() {
        return ((TextView) host.find("footerButton7Text")).getText().toString();
    }

    /**
     * Arguments alternate key and value; an odd count throws at keysAndValues[i + 1].
     */
    private void push(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@gcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A fresh service is built for each push, and create() runs its onCreate before the
        // message is delivered.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
    }

    @Test
    public void pushIsCountedListedAndOpensThePost() throws Exception {
        register("anna_b");
        // The post comes from a second account through the API; its id becomes the push's
        // messageId, so the notification opens that post.
        String postId = api(postRequest(account("bernd_c"), "0", "Tag 3 ohne Zigarette")).getString("id");
        openFeed();
        assertEquals("0", badge());

        push("v1", "1", "messageId", postId, "message", "Weiter so!", "userBildId", "0", "userId", "2",
                "userAnzeigeName", "bernd_c", "feedAbo", "0");
        // peekNextStartedService looks at the queued intent without consuming it. Handling the
        // push must have started NoOpJobService.
        Intent job = shadowOf(app).peekNextStartedService();
        assertEquals(NoOpJobService.class.getName(), job.getComponent().getClassName());
        // The badge changes only after the main looper has run the queued work.
        host.pump();
        assertEquals("1", badge());

        host.click("footerButton7Button");
        assertTrue(host.top() instanceof NotificationPage);
        waitFor(() -> screen().contains("bernd_c hat dir geantwortet."));
        // Taps the first benutzerName view, the sender name in the notification row.
        host.tap(host.find("benutzerName"));
        assertTrue(host.top() instanceof MessagePage);
        waitFor(() -> screen().contains("Tag 3 ohne Zigarette"));

        host.back();
        assertTrue(host.top() instanceof NotificationPage);
        // Opening the notification empties the list, and the badge returns to 0 on the feed.
        assertTrue(host.find("keineBenachrichtigungen").isShown());
        host.back();
        assertEquals("0", badge());
    }

    @Test
    public void pushWithoutV1IsDropped() {
        register("clara_d");
        openFeed();
        assertEquals("0", badge());
        push("messageId", "1", "message", "Hallo", "userBildId", "0", "userId", "2", "userAnzeigeName", "bernd_c");
        // A dropped message starts no service at all, so the queue is empty.
        assertNull(shadowOf(app).peekNextStartedService());
        host.pump();
        assertEquals("0", badge());
        host.click("footerButton7Button");
        assertTrue(host.find("keineBenachrichtigungen").isShown());
    }
}
