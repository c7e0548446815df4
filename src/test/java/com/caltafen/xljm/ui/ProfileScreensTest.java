/*
 * Drives the profile screen and the settings, web, share and account pages reached from it,
 * starting each test from the inherited home activity and opening screens with the open helper,
 * whose controller's get() returns the created activity. Results are read from views, toasts, the
 * clipboard, shadow intents, the statics in UserSession and AppChannel, and the events the server
 * has recorded. Background work such as reports, image loads and requests is awaited with waitFor
 * rather than checked at once. AppChannel.channel is static, so the one test that changes it puts
 * it back in a finally block.
 */
package com.caltafen.xljm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.caltafen.xljm.R;
import com.caltafen.xljm.ScreenTestBase;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import config.AppChannel;
import config.UserSession;

public class ProfileScreensTest extends ScreenTestBase {

    /**
     * Scans each recorded server event for an event object whose key matches; a null value accepts
     * any value, otherwise the event must carry a value field equal to it. Entries without an
     * event object are skipped, and one match anywhere is enough, whatever the order or how many
     * duplicates there are.
     */
    private boolean reported(String key, String value) {
        for (JsonObject e : server.events()) {
            JsonObject ev = e.getAsJsonObject("event");
            if (ev != null && key.equals(ev.get("key").getAsString())
                    && (value == null || ev.has("value") && value.equals(ev.get("value").getAsString()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the profile screen by clicking the home screen's profile button and returns the
     * created activity.
     */
    private MyActivity my() {
        return open(home, R.id.home_my, MyActivity.class).get();
    }

    @Test
    public void myScreenShowsTheUserSavesSwitchesCopiesAndNavigates() {
        // The two switches start in opposite states, so each click below turns one off and the
        // other on, showing both check boxes are bound to these statics.
        UserSession.backgroundMusic = true;
        UserSession.gameSound = false;
        MyActivity my = my();
        long id = UserSession.userId;
        // The invite code is the user id with a U in front, and the nickname line ends with the
        // id, a dot and a letter taken from the channel.
        assertEquals("答题达人  " + id + ".A", text(my, R.id.nickname));
        assertEquals("邀请码:U" + id, text(my, R.id.my_invite_code));
        assertEquals("45000 个积分", text(my, R.id.my_point_amount));
        // The avatar loads in the background, so the test waits for a drawable instead of
        // asserting it straight away.
        waitFor(() -> my.avatarView.getDrawable() != null);

        CheckBox music = my.findViewById(R.id.my_background_music_btn), sound = my.findViewById(R.id.my_sound_switch_btn);
        assertTrue(music.isChecked());
        assertFalse(sound.isChecked());
        music.performClick();
        sound.performClick();
        // The statics change as soon as the click runs, but the reports go to the server in the
        // background, hence the wait; N and Y mirror the new off and on states.
        assertFalse(UserSession.backgroundMusic);
        assertTrue(UserSession.gameSound);
        waitFor(() -> reported("background_music", "N") && reported("game_sound", "Y"));

        // Copy puts the same U-prefixed id on the clipboard that the invite code label shows.
        my.findViewById(R.id.my_copy).performClick();
        ClipboardManager cb = (ClipboardManager) my.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("U" + id, cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

        // rows and screens are parallel: a click on rows[i] must start screens[i].
        // getNextStartedActivity consumes each intent, so every pass sees only its own.
        int[] rows = {R.id.my_nav_settings, R.id.my_nav_withdraw, R.id.my_nav_share, R.id.my_nav_privacy};
        Class<?>[] screens = {SystemSetActivity.class, WithdrawActivity.class, ShareActivity.class, PrivacyActivity.class};
        for (int i = 0; i < rows.length; i++) {
            my.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(my).getNextStartedActivity().getComponent().getClassName());
        }
        my.findViewById(R.id.back_btn).performClick();
        assertTrue(my.isFinishing());

        // The label's letter is the channel's first character after "XLJM_".
        String channel = AppChannel.channel;
        // Worked example: with channel XLJM_B2 the character after the prefix is B, so a freshly
        // opened profile screen ends the nickname with .B.
        AppChannel.channel = "XLJM_B2";
        try {
            assertEquals("答题达人  " + id + ".B", text(my(), R.id.nickname));
        } finally {
            // Restored in finally so a failed assertion cannot leave the changed static channel
            // for later tests.
            AppChannel.channel = channel;
        }
    }

    @Test
    public void settingsOpenEachWebPageWhoseLinksAndBackStayInTheScreen() {
        SystemSetActivity set = open(my(), R.id.my_nav_settings, SystemSetActivity.class).get();
        // The settings screen shows AppChannel.appLabel as its version text.
        assertEquals(AppChannel.appLabel, text(set, R.id.appVersionName));
        // rows, screens and pages are parallel: row i opens screen i, which loads serverUrl +
        // static/<page>_xljm.html into the WebView with id privacy_page.
        int[] rows = {R.id.rs_userAgreement, R.id.rs_privacy, R.id.rs_help, R.id.rs_contact, R.id.rs_icp};
        Class<?>[] screens = {UserAgreementActivity.class, PrivacyActivity.class, HelpActivity.class,
                ContactActivity.class, IcpActivity.class};
        String[] pages = {"agreement", "privacy", "help", "contact", "icp"};
        for (int i = 0; i < rows.length; i++) {
            Activity page = open(set, rows[i], screens[i].asSubclass(Activity.class)).get();
            WebView web = page.findViewById(R.id.privacy_page);
            ShadowWebView sw = shadowOf(web);
            String url = sw.getLastLoadedUrl();
            assertEquals(AppChannel.serverUrl + "static/" + pages[i] + "_xljm.html", url);
            // A link opens in the same WebView; back steps back to the first page, then finishes.
            sw.pushEntryToHistory(url);
            // The link goes to the next page in the list; (i + 1) % 5 wraps the last one, icp,
            // back to agreement.
            String link = AppChannel.serverUrl + "static/" + pages[(i + 1) % 5] + "_xljm.html";
            // A true return means the client loaded the link itself in this WebView, so the user
            // stays on the screen.
            assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(web, link));
            assertEquals(link, sw.getLastLoadedUrl());
            sw.pushEntryToHistory(link);
            // Two history entries were pushed, so the first back makes one goBack and keeps the
            // page open; with nothing left to go back to, the second back finishes the activity.
            page.findViewById(R.id.back_btn).performClick();
            assertFalse(page.isFinishing());
            assertEquals(1, sw.getGoBackInvocations());
            assertFalse(web.canGoBack());
            page.findViewById(R.id.back_btn).performClick();
            assertTrue(page.isFinishing());
        }
        // Close on settings moves the whole task to the back instead of finishing only this
        // screen.
        set.findViewById(R.id.close_button).performClick();
        assertTrue(shadowOf(set).isTaskMovedToBack());
    }

    @Test
    public void updateCheckToastsWhenCurrentElseShowsTheAssetsDialog() {
        SystemSetActivity set = open(my(), R.id.my_nav_settings, SystemSetActivity.class).get();
        // user/info reports the app's own version code as the latest, so the first check finds
        // nothing newer.
        assertEquals(AppChannel.versionCode, UserSession.latestVersionCode); // from user/info
        set.findViewById(R.id.ss_update).performClick();
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        // The only dialog shown is the ProgressDialog loader, meaning no update dialog opened.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); // only the loader

        // Raising the latest known version by one makes the same click show the update dialog with
        // the server's version name and notes.
        UserSession.latestVersionCode = AppChannel.versionCode + 1;
        set.findViewById(R.id.ss_update).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.0.1", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("修复已知问题"));
    }

    @Test
    public void deleteAccountAsksThenLogsOutAndRestartsWithANewAccount() {
        SystemSetActivity set = open(my(), R.id.my_nav_settings, SystemSetActivity.class).get();
        Long oldId = UserSession.userId;
        set.findViewById(R.id.rs_logout).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定注销吗，注销后不可恢复！", shadowOf(ask).getTitle().toString());
        // Cancelling must send nothing: the test waits half a second of real time, then checks
        // that the user id is unchanged and no screen was started.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        long until = System.currentTimeMillis() + 500; // time for a request that must not come
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(oldId, UserSession.userId);
        assertNull(shadowOf(set).getNextStartedActivity());

        set.findViewById(R.id.rs_logout).performClick();
        // Confirming clears the session's id and nickname, toasts, moves the task back, reports a
        // logout event and starts HomeActivity again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "注销成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(UserSession.userId);
        assertNull(UserSession.nickname);
        assertTrue(shadowOf(set).isTaskMovedToBack());
        waitFor(() -> reported("logout", null));

        Intent launcher = shadowOf(set).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
        // Building HomeActivity from that relaunch intent registers a fresh account; the test
        // expects the id after the old one, oldId + 1.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        waitFor(() -> UserSession.userId != null && again.nicknameView.getText().length() > 0);
        assertEquals(oldId + 1, (long) UserSession.userId);
    }

    @Test
    public void shareScreenShowsTheCodeAndSharesItWithAChooser() {
        Activity share = open(my(), R.id.my_nav_share, ShareActivity.class).get();
        assertEquals("邀请码:" + UserSession.inviteCode, text(share, R.id.share_invite_code));
        share.findViewById(R.id.share_send_btn).performClick();
        // The share button starts a chooser that wraps an ACTION_SEND intent whose text ends with
        // the invite code.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(UserSession.inviteCode));
        ImageView qr = share.findViewById(R.id.share_qrcode);
        // The QR code is drawn in the background, so the image is waited for.
        waitFor(() -> qr.getDrawable() != null);
    }
}
