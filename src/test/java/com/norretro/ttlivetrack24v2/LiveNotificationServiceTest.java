/*
 * Tests LiveNotificationService from device boot to stop through the notifications its polling
 * thread posts. boot() stores the account, lets the boot broadcast start the service, and runs
 * that service. The ongoing notification with id 3 carries the live-friend count; each live friend
 * gets a notification titled "FREE : Your friend is live". stop() ends the service through the
 * Stop action of notification 3. The thread runs on its own, so checks wait with waitFor instead
 * of assuming timing.
 */
package com.norretro.ttlivetrack24v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class LiveNotificationServiceTest extends AppTestCase {

    NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    List<String> friendsLive() {
        List<String> names = new ArrayList<String>();
        for (Notification n : notifications().getAllNotifications())
            if ("FREE : Your friend is live".equals(n.extras.getString(Notification.EXTRA_TITLE)))
                names.add(n.extras.getString(Notification.EXTRA_TEXT));
        return names;
    }

    String count() {
        // Id 3 is the ongoing notification. It is null once cancelled, which the second-poll wait
        // and stop() rely on.
        Notification ongoing = notifications().getNotification(3);
        return ongoing == null ? null : ongoing.extras.getString(Notification.EXTRA_TEXT);
    }

    /** BOOT_COMPLETED as the system sends it, then the service it asks for, started. */
    LiveNotificationService boot(String user, String password) {
        prefs().edit().putString("user", user).putString("password", password).putBoolean("bNotifyLiveFriend", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the boot receiver on the main looper before the started service is looked up.
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LiveNotificationService.class.getName(), start.getComponent().getClassName());
        // The service is built from the exact intent the receiver sent, then created and given
        // startId 1.
        return Robolectric.buildService(LiveNotificationService.class, start).create().startCommand(0, 1).get();
    }

    static Thread thread(LiveNotificationService service) {
        return (Thread) service.liveDataThread;
    }

    /** Sends the ongoing notification's Stop action and waits for the polling thread to end. */
    void stop(LiveNotificationService service) throws InterruptedException {
        Notification.Action stopAction = notifications().getNotification(3).actions[0];
        assertEquals("Stop Live Notifications", stopAction.title);
        // The action's saved intent goes straight into onStartCommand, as the system would deliver
        // it, with startId 2.
        service.onStartCommand(shadowOf(stopAction.actionIntent).getSavedIntent(), 0, 2);
        // The join waits at most 5 s; the isAlive check then fails the test if the thread is still
        // running.
        thread(service).join(5000);
        assertFalse(thread(service).isAlive());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(count());
    }

    @Test
    public void notifiesEachLiveFriendOnceUntilStopped() throws Exception {
        LiveNotificationService service = boot("pilot", "secret");
        waitFor("the friend's notification", () -> !friendsLive().isEmpty());
        waitFor("the count", () -> "FREE: One friend five ...".equals(count()));
        assertEquals("[bob]", friendsLive().toString());

        // Cancelling id 3 keeps count() null until the next poll posts it again.
        manager().cancel(3);
        // Interrupting the thread cuts its wait short, so that poll happens now.
        thread(service).interrupt();
        waitFor("the second poll", () -> count() != null);
        // Bob is still listed once, so an already announced friend is not notified again.
        assertEquals("[bob]", friendsLive().toString());

        stop(service);
    }

    @Test
    public void aWrongPasswordShowsNoFriend() throws Exception {
        LiveNotificationService service = boot("pilot", "wrong");
        // TIMED_WAITING means the thread has finished a poll and is waiting for the next one.
        waitFor("the poll", () -> thread(service).getState() == Thread.State.TIMED_WAITING);

        assertTrue(friendsLive().isEmpty());
        assertEquals("FREE: No friends five ..", count());
        stop(service);
    }

    @Test
    public void aPasswordWithReservedCharactersLogsIn() throws Exception {
        // The '/', '?' and '#' must reach the server unchanged for dora's login to succeed.
        LiveNotificationService service = boot("dora", "pa/ss?w#rd");
        waitFor("the friend's notification", () -> !friendsLive().isEmpty());
        assertEquals("[bob]", friendsLive().toString());
        stop(service);
    }

    @Test
    public void aStartAfterThePollingEndedPollsAgain() throws Exception {
        prefs().edit().putString("user", "pilot").putString("password", "secret").putBoolean("bNotifyLiveFriend", false).commit();
        LiveNotificationService service = Robolectric.buildService(LiveNotificationService.class).create().startCommand(0, 1).get();
        // With bNotifyLiveFriend false, the polling thread ends by itself within 5 s.
        thread(service).join(5000);
        assertFalse(thread(service).isAlive());

        prefs().edit().putBoolean("bNotifyLiveFriend", true).commit();
        // A new start command after the thread ended must begin polling again.
        service.onStartCommand(new Intent(app, LiveNotificationService.class), 0, 2);
        waitFor("the count", () -> "FREE: One friend five ...".equals(count()));
        stop(service);
    }
}
