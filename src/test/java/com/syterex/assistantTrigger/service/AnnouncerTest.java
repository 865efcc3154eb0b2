/*
 * Checks that the app speaks posted notifications and incoming callers through text to speech,
 * using a hand-driven NotificationService and a VoiceCommandService created through Host. Setup
 * connects earbuds, lets every media source play for 3 s, grants contacts and phone state,
 * installs a one-contact provider and a labelled chat app, turns on caller number and contact
 * lookup, and runs async tasks inline. Each post idles 6 s so tone and speech finish; spoken text
 * is then read from the last TextToSpeech shadow and cancellations from NLS_CONTROL broadcasts.
 */
package com.syterex.assistantTrigger.service;

import static com.syterex.assistantTrigger.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.syterex.assistantTrigger.Host;

import app.lookup.SettingsHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Notifications and callers spoken through the service. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncerTest {

    private Application app;
    private NotificationService listener;

    /** The device's address book: one contact with one mobile number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Matched by prefix, so phone URIs with extra path segments still get the number row.
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE});
                c.addRow(new Object[] {"(212) 555-0100", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            // HAS_PHONE_NUMBER "1" marks the contact as having a number, which is what leads a
            // lookup on to the phone rows.
            c.addRow(new Object[] {"1", "Ada Lovelace", "1"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        Host.connectEarbuds();
        Host.playAnyMedia();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // AsyncTask work runs on the calling thread, so lookups done in tasks finish inside the
        // call that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SettingsHelper.putBooleanPref(app, "setting_announcer_speak_caller_number", true);
        SettingsHelper.putBooleanPref(app, "setting_announcer_use_contacts", true);
        // The set of apps whose notifications are spoken holds only org.example.chat.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putStringSet("setting_speak_push_notification_apps", Collections.singleton("org.example.chat")).commit();
        android.content.pm.PackageInfo chat = new android.content.pm.PackageInfo();
        chat.packageName = "org.example.chat";
        chat.applicationInfo = new android.content.pm.ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        // nonLocalizedLabel gives the app the label Chat, which the spoken text starts with.
        chat.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).installPackage(chat);
        // Created, not bound; Host records it so stop() destroys it.
        Host.createService(new Intent(app, VoiceCommandService.class));
        // Built directly with its callbacks called by hand; Host does not track it.
        listener = Robolectric.buildService(NotificationService.class).create().get();
        // One second lets both services finish start-up work posted to the main thread.
        idle(Duration.ofSeconds(1));
    }

    @After
    public void stop() {
        Host.destroyServices();
    }

    private void post(String pkg, String key, Notification n) {
        // The fourth argument is the notification tag; the platform builds the key from user,
        // package, id, tag and uid, so tag m1 gives a key ending in |m1| and the uid.
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, key, Process.myUid(), 0, n,
                Process.myUserHandle(), null, 0L));
        // the tone lasts 3 s, then the text is spoken
        idle(Duration.ofSeconds(6));
    }

    private Notification message(String title, String text) {
        return new Notification.Builder(app, "chat").setContentTitle(title).setContentText(text).build();
    }

    private List<String> spoken() {
        // Only the most recently created engine is read; with none, the list is empty.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? new ArrayList<>() : new ArrayList<>(shadowOf(tts).getSpokenTextList());
    }

    private List<String[]> cancelledKeys() {
        List<String[]> keys = new ArrayList<>();
        // Every control broadcast must be a cancel; each one's key array is collected in send
        // order.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.syterex.assistantTrigger.service.NLS_CONTROL".equals(i.getAction())) {
                assertEquals("cancel", i.getStringExtra("command"));
                keys.add(i.getStringArrayExtra("notificationkeys"));
            }
        }
        return keys;
    }

    @Test
    public void listedAppIsSpokenOnceAndCancelled() {
        post("org.example.chat", "m1", message("Bob", "Lunch?"));
        assertEquals(List.of("Chat: Bob, Lunch?"), spoken());
        assertEquals(1, cancelledKeys().size());
        assertTrue(cancelledKeys().get(0)[0].endsWith("|m1|" + Process.myUid()));

        // the same text again within 30 s is not spoken again
        post("org.example.chat", "m2", message("Bob", "Lunch?"));
        // m2 is a new tag with the same title and text, so the spoken count stays at one.
        assertEquals(1, spoken().size());
    }

    @Test
    public void unlistedOngoingOrEmptyNotificationsAreNotSpoken() {
        // Each rejected case gets its own 6 s idle, so a late announcement from any of them would
        // show up in the check.
        post("org.example.other", "o1", message("Bob", "Hi"));
        Notification ongoing = new Notification.Builder(app, "chat").setContentTitle("Bob").setContentText("Hi").setOngoing(true).build();
        post("org.example.chat", "o2", ongoing);
        post("org.example.chat", "o3", message("Bob", ""));
        assertTrue(spoken().isEmpty());
    }

    @Test
    public void keptNotificationIsNotCancelled() {
        // Set before posting, so the listener sees it while handling the notification.
        SettingsHelper.putBooleanPref(app, "setting_announcer_keep_notification", true);
        post("org.example.chat", "k1", message("Bob", "Lunch?"));
        assertEquals(1, spoken().size());
        assertTrue(cancelledKeys().isEmpty());
    }

    @Test
    public void ringingCallSpeaksTheContactName() {
        // The phone is put in the ringing state and idled before the call notification arrives, so
        // the service already knows a call is ringing.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(Duration.ofMillis(100));
        // The title formats the number differently from the contact's stored "(212) 555-0100";
        // hearing the contact's name shows the lookup matched them.
        Notification call = new Notification.Builder(app, "incoming_call").setContentTitle("+1 212 555 0100").build();
        post("com.android.dialer", "c1", call);
        assertEquals(List.of("Call from Ada Lovelace"), spoken());
    }
}
