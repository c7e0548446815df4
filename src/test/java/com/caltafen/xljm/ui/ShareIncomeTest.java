/*
 * Checks the share-income screen opened from home: its profile and income figures, the
 * invited-user list, binding an inviter's code, copying and links, and the orders list that loads
 * further pages as it is scrolled. Lists are given a size with layout so RecyclerView creates rows
 * and scroll positions take effect, and results of background requests are awaited with waitFor.
 * failNext steers single server replies to check error toasts and that a failed page is requested
 * again.
 */
package com.caltafen.xljm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltafen.xljm.R;
import com.caltafen.xljm.ScreenTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;

import config.UserSession;

public class ShareIncomeTest extends ScreenTestBase {

    /** Lays the list out in a window of the given height, as a scroll would. */
    private static void layout(RecyclerView rv, int height) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, height);
    }

    private ShareIncomeActivity openFromHome() {
        return open(home, R.id.home_share_income, ShareIncomeActivity.class).get();
    }

    /**
     * Types the code into the input and presses submit; the outcome shows up only as toasts and
     * layout changes.
     */
    private static void bind(ShareIncomeActivity s, String code) {
        ((EditText) s.findViewById(R.id.invite_code_input)).setText(code);
        s.findViewById(R.id.submit_invite_btn).performClick();
    }

    @Test
    public void showsIncomeAndUsersBindsACodeAndLinksOn() {
        ShareIncomeActivity s = openFromHome();
        long id = UserSession.userId;
        assertEquals("答题达人", text(s, R.id.nickname));
        assertEquals("邀请码:U" + id, text(s, R.id.user_invite_code_label));
        // The tips view shows commissionTips here; the last part of the test empties them and
        // expects the view gone.
        assertEquals(View.VISIBLE, s.findViewById(R.id.fandyongtips).getVisibility());
        assertEquals(UserSession.commissionTips, text(s, R.id.fandyongtips));
        // The counts arrive after the screen opens, so the test waits on the total before reading
        // the others.
        waitFor(() -> "3".equals(text(s, R.id.all_share_user_value)));
        assertEquals("1", text(s, R.id.today_share_user_value));
        assertFalse("0".equals(text(s, R.id.direct_earn_value)));
        assertFalse("0".equals(text(s, R.id.share_earn_value)));
        ImageView qr = s.findViewById(R.id.qrcode_image);
        waitFor(() -> qr.getDrawable() != null);

        RecyclerView users = s.findViewById(R.id.share_user_list_view);
        waitFor(() -> users.getAdapter() != null);
        layout(users, 1920);
        assertEquals(3, users.getAdapter().getItemCount());
        String row = texts(users.getChildAt(0));
        // Each user row shows the name and the join date, compared here with today's date.
        assertTrue(row, row.equals("小明\n" + LocalDate.now() + "\n"));

        // Refused before any request: the failure queued for share/bind is met only by the 4-char code.
        server.failNext("share/bind", 400, "服务繁忙");
        // Codes and expected toasts pair up: empty and abc are refused locally, the first NOPE
        // meets the queued failure, and the second gets the server's not-found reply.
        String[] codes = {"", "abc", "NOPE", "NOPE"};
        String[] toasts = {"邀请码不能为空", "邀请码错误", "服务繁忙", "邀请码不存在"};
        for (int i = 0; i < codes.length; i++) {
            // Clearing toasts first stops the previous code's toast from satisfying the wait.
            ShadowToast.reset();
            bind(s, codes[i]);
            String want = toasts[i];
            waitFor(() -> want.equals(ShadowToast.getTextOfLatestToast()));
        }
        assertFalse(UserSession.inviteBound);
        assertEquals(View.VISIBLE, s.findViewById(R.id.input_invite_layout).getVisibility());

        // The balance is zeroed so the wait below proves it was reloaded after a successful bind.
        UserSession.balance = 0;
        bind(s, "ABCD1234");
        waitFor(() -> "绑定成功，邀请人：张三".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, s.findViewById(R.id.input_invite_layout).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.invite_code_layout).getVisibility());
        assertTrue(UserSession.inviteBound);
        waitFor(() -> UserSession.balance == 45000); // balance reloaded from withdraw/balance
        // Once a code is bound, a second bind is refused.
        bind(s, "XLJM8888");
        waitFor(() -> "已绑定邀请人，不能重复绑定".equals(ShadowToast.getTextOfLatestToast()));

        // Copy puts the U-prefixed id on the clipboard; share and orders each start their screen,
        // and back finishes this one.
        s.findViewById(R.id.copy_invite_btn).performClick();
        ClipboardManager cb = (ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("U" + id, cb.getPrimaryClip().getItemAt(0).getText().toString());
        s.findViewById(R.id.share_btn).performClick();
        assertEquals(ShareActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        s.findViewById(R.id.orderbtn).performClick();
        assertEquals(ShareIncomeOrderActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        s.findViewById(R.id.back_btn).performClick();
        assertTrue(s.isFinishing());

        // A bound user (as user/info now says) sees the bound layout at once; no tips, no tips view.
        UserSession.inviteBound = false;
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> UserSession.inviteBound);
        UserSession.commissionTips = "";
        // home is replaced so openFromHome starts from the new home screen.
        home = again;
        ShareIncomeActivity bound = openFromHome();
        assertEquals(View.GONE, bound.findViewById(R.id.input_invite_layout).getVisibility());
        assertEquals(View.VISIBLE, bound.findViewById(R.id.invite_code_layout).getVisibility());
        assertEquals(View.GONE, bound.findViewById(R.id.fandyongtips).getVisibility());
    }

    @Test
    public void ordersPageFromZeroAppendOnScrollRetryAFailedPageAndStopAtTheEnd() {
        ShareIncomeActivity s = openFromHome();
        s.findViewById(R.id.orderbtn).performClick();
        // The orders activity is built from the intent the orders button started and is only
        // created.
        ShareIncomeOrderActivity o = Robolectric.buildActivity(ShareIncomeOrderActivity.class,
                shadowOf(s).getNextStartedActivity()).create().get();
        waitFor(() -> o.adapter != null);
        // Pages count from 0, and the first page holds 10 orders.
        assertEquals(0, o.page);
        assertEquals(10, o.adapter.getItemCount());
        RecyclerView rv = o.findViewById(R.id.income_record_list_view);
        layout(rv, 100); // the first rows only: not near the end, nothing more loads
        waitFor(() -> rv.getChildCount() > 0);
        // 300 ms on the main looper gives a scroll-triggered load time to start; page is still 0,
        // so none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, o.page);
        server.failNext("share/records", 400, "服务繁忙"); // a failed page is asked for again
        // Row 8 in a 100-pixel window counts as near the end and asks for the next page; that
        // request fails, so page stays 0 and the same page is asked for on the next scroll.
        rv.scrollToPosition(8);
        layout(rv, 100);
        waitFor(() -> "服务繁忙".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, o.page);
        // Each pass scrolls to the last row and waits for up to ten more rows: from 9 the list
        // grows to 20, and from 19 to 27, the server's total, leaving page at 2.
        for (int last = 9; last < 27; last += 10) {
            rv.scrollToPosition(last);
            layout(rv, 100);
            int want = Math.min(27, last + 11);
            waitFor(() -> o.adapter.getItemCount() == want);
        }
        assertEquals(2, o.page);
        // One more scroll to the end asks for page 3, which brings nothing, so the end-of-data
        // toast shows and page becomes 3.
        rv.scrollToPosition(26);
        layout(rv, 100);
        waitFor(() -> "数据已经加载完了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, o.page);
        assertEquals(27, o.adapter.getItemCount());
        rv.scrollToPosition(23); // at the end: no more pages are asked for
        layout(rv, 100);
        assertEquals(3, o.page);
        assertTrue(texts(rv.getChildAt(rv.getChildCount() - 1)).contains(":"));
    }
}
