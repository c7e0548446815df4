/*
 * Robolectric tests drive the withdraw screen, opened from the launcher's withdraw button, and
 * check what it shows and what it sends to the server. Every test starts from open(), which waits
 * until the title and a 45000 point balance have loaded. The helpers find a dialog fragment by
 * tag, sample a drawable's colour, and read the 15-row goods grid. The tests cover the amount and
 * goods display, a double tap on one package, a withdrawal from two screens, the rounding of the
 * amount, and the feedback, contact, prize and back buttons. Some tests set static state directly:
 * MyApplication.location, UserSession.balance and the RxJava scheduler hooks.
 */
package com.caltafen.xljm.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.caltafen.xljm.MyApplication;
import com.caltafen.xljm.R;
import com.caltafen.xljm.ScreenTestBase;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import config.UserSession;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * The resource qualifiers fix the screen size for every test in the class, so the layout is the
 * same on each run.
 */
@Config(qualifiers = "w411dp-h891dp")
public class WithdrawActivityTest extends ScreenTestBase {


    /**
     * Waits until the fragment manager holds a fragment with this tag, then returns that
     * DialogFragment's dialog cast to AlertDialog; the cast throws if the dialog is of another
     * type.
     */
    static AlertDialog dialog(FragmentActivity a, String tag) {
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Paints the drawable into a 4x4 ARGB bitmap and reads the centre pixel. Masking with 0xFFFFFF
     * drops alpha, so an opaque 0xFFB06E3C reads as 0xb06e3c, which matches the hex strings the
     * tests compare.
     */
    static int colour(Drawable d) {
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 4, 4);
        d.draw(new Canvas(b));
        return b.getPixel(2, 2) & 0xFFFFFF;
    }

    /**
     * Waits for both a non-empty title and the 45000 balance, so no assertion reads a half-loaded
     * screen.
     */
    private WithdrawActivity open() {
        WithdrawActivity w = open(home, R.id.home_withdraw, WithdrawActivity.class).get();
        waitFor(() -> text(w, R.id.title).length() > 0 && text(w, R.id.txPointsView).equals("45000"));
        return w;
    }

    /** Row i of the goods grid once its 15 rows are on screen. */
    private static View row(Activity a, int i) {
        RecyclerView rv = a.findViewById(R.id.redPacketsLayout);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // callers pass i below 15 and wait for all 15 children first.
        waitFor(() -> rv.getChildCount() == 15);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Each row's text, and for the 12 opened ones its icon's colour, once those icons are loaded. */
    private static String goods(Activity a) {
        StringBuilder sb = new StringBuilder();
        waitFor(() -> {
            // Clears the builder on each attempt, so a pass that stops early on a missing icon
            // leaves no partial text behind.
            sb.setLength(0);
            for (int i = 0; i < 15; i++) {
                View r = row(a, i);
                Drawable d = ((ImageView) r.findViewById(R.id.packIcon)).getDrawable();
                // Rows 0 to 11 must have their icon loaded before a pass counts; rows 12 to 14 are
                // read for text only.
                if (i < 12 && d == null) return false;
                sb.append(((TextView) r.findViewById(R.id.packInfo)).getText());
                // The first 12 rows add their text, a space, the hex colour and a comma, e.g. "已领取
                // b06e3c,"; later rows add text and a comma. toHexString drops leading zeros.
                sb.append(i < 12 ? " " + Integer.toHexString(colour(d)) + "," : ",");
            }
            return true;
        });
        return sb.toString();
    }

    @Test
    public void showsAmountGoodsNoticeAndMessages() {
        WithdrawActivity w = open();
        // 45000 points show as 45.00, so 1000 points make one unit with two decimals; the same
        // rule gives 15.00 from 15000 later.
        assertEquals("45.00", text(w, R.id.amountView));
        assertEquals("累计答题 0 道，当前余额 45000 积分", text(w, R.id.title));
        assertEquals("余额已满 30000 积分，可以提现", text(w, R.id.subtitle));
        // 15 goods, JB1..JB12 opened (bronze 1-5, silver 6-10, gold 11-12), packages 1-2 taken
        String bronze = "待领取 b06e3c,", silver = "待领取 c0c0c0,", gold = "待领取 ffc828,";
        // Rows 0 and 1 are the taken packages, rows 2 to 11 are unclaimed, and rows 12 to 14 have
        // no icon colour in the string.
        assertEquals("已领取 b06e3c,已领取 b06e3c," + bronze + bronze + bronze + silver + silver + silver + silver + silver
                + gold + gold + "奖杯13,奖杯14,奖杯15,", goods(w));
        // Row 2, the first unclaimed package, is drawn in red.
        assertEquals(Color.RED, ((TextView) row(w, 2).findViewById(R.id.packInfo)).getCurrentTextColor());
    }

    @Test
    public void takesAPackageOnceOnTwoQuickTapsAndAReusedRowDropsItsListener() {
        WithdrawActivity w = open();
        View r = row(w, 2);
        TextView name = r.findViewById(R.id.packInfo);
        ShadowToast.reset();
        // With trampoline as the io scheduler, each click's request runs inside performClick, so
        // both taps reach the server before any reply is handled.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline()); // each tap's call goes out at once
        r.findViewById(R.id.packIcon).performClick();
        r.findViewById(R.id.packIcon).performClick(); // before the reply
        // Restores the default schedulers before the waits, so later calls in this test run
        // normally.
        RxJavaPlugins.reset();
        assertEquals("领取红包", shadowOf(dialog(w, "reward")).getTitle().toString());
        waitFor(() -> name.getText().toString().equals("已领取"));
        assertEquals(Color.GRAY, name.getCurrentTextColor());
        // The claim made from row 2 carries goodsId 3.
        assertEquals(3, server.lastBody("withdraw/takePackage").get("goodsId").getAsInt());
        assertNull(ShadowToast.getTextOfLatestToast()); // no second call told "奖杯红包已领取"

        RecyclerView rv = w.findViewById(R.id.redPacketsLayout);
        // Rebinding position 0 into the holder that showed position 3 mimics a recycled row. The
        // checks below require the claimed binding to remove the old click listener and the red
        // colour.
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(3); // unclaimed, red, tappable
        rv.getAdapter().bindViewHolder(h, 0); // now a claimed one
        assertFalse(h.itemView.findViewById(R.id.packIcon).hasOnClickListeners());
        assertNotEquals(Color.RED, ((TextView) h.itemView.findViewById(R.id.packInfo)).getCurrentTextColor());
    }

    @Test
    public void withdrawsOnceWithDeviceFieldsThenRecordsListIt() {
        Location l = new Location("network");
        l.setLatitude(31.5);
        l.setLongitude(121.25);
        // Set before open, so the withdraw request can carry latitude and longitude.
        MyApplication.location = l;
        WithdrawActivity w = open();
        // A second screen opened while the balance is still 45000; it keeps showing that balance
        // after the first screen withdraws.
        WithdrawActivity stale = open();
        w.findViewById(R.id.withdrawBtn).performClick();
        // Cleared before the stale screen's tap, so that request is expected to lack latitude.
        MyApplication.location = null;
        // The withdrawal takes 30000 points: 45000 - 30000 = 15000, shown as 15.00.
        waitFor(() -> text(w, R.id.txPointsView).equals("15000"));
        assertEquals("15.00", text(w, R.id.amountView));
        assertEquals(15000, UserSession.balance);
        AlertDialog success = dialog(w, "success");
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // shows the ad loaded on the tap
        waitFor(() -> adLog().contains("show "));
        // Exactly one load and one show, with the same id, both from this screen.
        assertEquals("[load 900000001 WithdrawActivity, show 900000001 WithdrawActivity]", adLog());
        JsonObject sent = server.lastBody("withdraw/apply");
        // Only the presence of the device fields is checked, not their values.
        for (String k : new String[]{"userId", "mac", "model", "brand", "osVersion"}) assertTrue(k, sent.has(k));
        assertEquals(31.5, sent.get("latitude").getAsDouble(), 0);
        assertEquals(121.25, sent.get("longitude").getAsDouble(), 0);
        // the other screen still shows 45000: the server refuses the second withdrawal
        stale.findViewById(R.id.withdrawBtn).performClick();
        // The server refuses the stale screen's request because the balance is now 15000, below
        // 30000.
        waitFor(() -> "余额不足 30000 积分，暂不能提现".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.lastBody("withdraw/apply").has("latitude"));
        // below the minimum the app does not ask
        ShadowToast.reset();
        w.findViewById(R.id.withdrawBtn).performClick();
        // Read straight after the click, so the refusal is decided on the device without a reply.
        assertEquals("积分不能小于3000，继续努力吧！", ShadowToast.getTextOfLatestToast());
        w.findViewById(R.id.tixianRecord).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // One second of main-looper time is enough for the loading dialog to close.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(loading.isShowing()); // the tap's feedback closes itself
        WithdrawRecordActivity rec = follow(w, WithdrawRecordActivity.class).get();
        RecyclerView rv = rec.findViewById(R.id.withdraw_record_list);
        waitFor(() -> rv.getAdapter() != null);
        // Measuring and laying out at 1080x1920 makes the list create its rows before texts()
        // reads them.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        assertEquals(1, rv.getAdapter().getItemCount());
        // The single record starts with 30.00, the 30000 points withdrawn earlier in this test.
        assertTrue(texts(rv).startsWith("30.00\n"));
        assertTrue(texts(rv).endsWith("审核中\n"));
    }

    @Test
    public void amountRoundsDown() {
        // The controller is kept so the activity can be paused and resumed after the balance
        // changes.
        ActivityController<WithdrawActivity> c = open(home, R.id.home_withdraw, WithdrawActivity.class);
        waitFor(() -> text(c.get(), R.id.txPointsView).equals("45000"));
        UserSession.balance = 12345;
        // The test expects the resume to read UserSession.balance again: 12345 points is 12.345,
        // and it shows 12.34 because the value is cut down, not rounded half-up.
        c.pause().resume();
        assertEquals("12.34", text(c.get(), R.id.amountView));
    }

    @Test
    public void feedbackContactPrizeAndBack() {
        WithdrawActivity w = open();
        w.findViewById(R.id.feedbackView).performClick();
        AlertDialog d = dialog(w, "feedback");
        ((EditText) shadowOf(d).getView()).setText("题目有错");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "感谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
        // The typed text is sent unchanged as content.
        assertEquals("题目有错", server.lastBody("feedback").get("content").getAsString());

        w.findViewById(R.id.contactView).performClick();
        // Read without waiting, so the contact screen is started within the click.
        assertEquals(ContactActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());

        assertEquals(View.VISIBLE, w.findViewById(R.id.prizeLayout).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.helpLayout).getVisibility());
        w.findViewById(R.id.takePrizeBtn).performClick();
        // The first claim grants 1000 points; the second tap gets the server's refusal as a toast.
        waitFor(() -> "领取成功，获得 1000 积分".equals(ShadowToast.getTextOfLatestToast()));
        w.findViewById(R.id.takePrizeBtn).performClick();
        waitFor(() -> "奖励已领取，不能重复领取".equals(ShadowToast.getTextOfLatestToast()));

        w.findViewById(R.id.homeRet).performClick();
        assertTrue(w.isFinishing());
        // Without an indexFlag extra, back only finishes the screen.
        assertNull(shadowOf(w).getNextStartedActivity());
        // With indexFlag set to WXEntryActivity, back also starts HomeActivity; setup() runs the
        // full start lifecycle on this intent.
        Intent wx = new Intent(home, WithdrawActivity.class).putExtra("indexFlag", "WXEntryActivity");
        WithdrawActivity fromWx = Robolectric.buildActivity(WithdrawActivity.class, wx).setup().get();
        fromWx.findViewById(R.id.homeRet).performClick();
        assertTrue(fromWx.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(fromWx).getNextStartedActivity().getComponent().getClassName());
    }
}
