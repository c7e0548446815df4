package com.caltafen.xljm.ui;

import static com.caltafen.xljm.ui.WithdrawActivityTest.colour;
import static com.caltafen.xljm.ui.WithdrawActivityTest.dialog;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.caltafen.xljm.R;
import com.caltafen.xljm.ScreenTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.YearMonth;

import config.UserSession;

public class JackpotSubsidyTest extends ScreenTestBase {

    /**
     * Opens the jackpot screen through its home button, checking that this button starts that
     * screen.
     */
    private JackpotActivity jackpot() {
        return open(home, R.id.home_jackpot, JackpotActivity.class).get();
    }

    /**
     * Each post sends the same right answer to the server, adding one to the server-side jackpot
     * answer count.
     */
    private void answerRight(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            post("question/answer", "{\"questionId\":3,\"answerId\":31}");
        }
    }

    @Test
    public void jackpotShowsCachedThenServerValuesAndOpensTheRank() {
        UserSession.amount = 7;
        UserSession.amountDay = 8;
        UserSession.refUserCount = 1;
        UserSession.userCount = 2;
        UserSession.answerCountDay = 3;
        UserSession.jackpotAnswerCount = 4;
        UserSession.jackpotStatus = 1;
        UserSession.answerCount = 42;
        JackpotActivity j;
        // Holding the server's lock keeps its reply back, so the checks inside see only the
        // session values set above.
        synchronized (server) { // holds the server's answer back
            j = jackpot();
            assertEquals("7", text(j, R.id.jackpot_amount));
            assertEquals("8", text(j, R.id.jackpot_amount_day));
            // The user progress reads refUserCount over userCount, and the answer progress reads
            // answerCountDay over jackpotAnswerCount.
            assertEquals("1/2", text(j, R.id.jackpot_user_progress));
            assertEquals("3/4", text(j, R.id.jackpot_answer_progress));
        }
        // Once the lock is released the server's reply arrives and replaces every cached value.
        waitFor(() -> text(j, R.id.jackpot_amount).equals("5000"));
        assertEquals("200", text(j, R.id.jackpot_amount_day));
        assertEquals("3/3", text(j, R.id.jackpot_user_progress));
        assertEquals("0/10", text(j, R.id.jackpot_answer_progress));
        // The server's answer target is copied into the session; the quiz's own answer counter
        // keeps its value.
        assertEquals(10, (int) UserSession.jackpotAnswerCount);
        assertEquals(42, UserSession.answerCount); // the quiz's counter is left alone
        // Grey background: the server's state does not yet allow opening the jackpot.
        assertEquals(0x9E9E9E, colour(j.jackpotButton.getBackground()));

        JackpotRankActivity rank = open(j, R.id.jackpot_rank, JackpotRankActivity.class).get();
        RecyclerView rv = rank.findViewById(R.id.jackpot_rank_list);
        waitFor(() -> rv.getChildCount() > 0);
        assertEquals(10, rv.getAdapter().getItemCount());
        String first = texts(rv.getChildAt(0));
        // A rank row shows position, name, a number and a date in year-month-day form.
        assertTrue(first, first.matches("1\n\\S+\n\\d+\n\\d{4}-\\d\\d-\\d\\d\n"));
    }

    @Test
    public void jackpotButtonRulesAndBackground() throws Exception {
        JackpotActivity j = jackpot();
        waitFor(() -> text(j, R.id.jackpot_amount).equals("5000"));
        // With the server's values the opening rules are not met, so only a toast shows.
        j.jackpotButton.performClick();
        assertEquals("不满足开启条件", ShadowToast.getTextOfLatestToast());
        // Status 1 with an amount under 1000 is refused for the amount.
        UserSession.amount = 999;
        UserSession.jackpotStatus = 1;
        j.jackpotButton.performClick();
        assertEquals("奖励池不能低于1000，请稍后重试", ShadowToast.getTextOfLatestToast());
        UserSession.amount = 1000;
        // Status 2 means the jackpot was already opened today.
        UserSession.jackpotStatus = 2;
        j.jackpotButton.performClick();
        assertEquals("当日已开启，请明天再开启", ShadowToast.getTextOfLatestToast());
        UserSession.jackpotStatus = 1;
        // Amount 1000 with status 1 passes every rule and opens the jackpot dialog.
        j.jackpotButton.performClick();
        AlertDialog open = dialog(j, "jackpot");
        assertEquals("奖池金额: 1000", org.robolectric.Shadows.shadowOf(open).getMessage().toString());
        open.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // shows the ad loaded with the screen
        waitFor(() -> adLog().contains("show "));
        // The ad was loaded when the screen opened and is shown by the dialog's button, both under
        // the one code id.
        assertEquals("[load 900000001 JackpotActivity, show 900000001 JackpotActivity]", adLog());

        // Ten right answers reach the target of 10, so a newly opened screen allows opening.
        answerRight(10);
        JackpotActivity ready = jackpot();
        waitFor(() -> text(ready, R.id.jackpot_answer_progress).equals("10/10"));
        assertEquals(1, (int) UserSession.jackpotStatus);
        // Orange background: the jackpot can be opened.
        assertEquals(0xFFA000, colour(ready.jackpotButton.getBackground()));
    }

    @Test
    public void subsidyListsMonthsAndClaimsAMonthOnce() {
        // Reset so the total checked below comes only from this test's claim.
        UserSession.totalSubsidy = 0;
        SubsidyActivity s = open(home, R.id.home_subsidy, SubsidyActivity.class).get();
        waitFor(() -> text(s, R.id.rule1).length() > 0);
        // The rows cover the month two before the current one, the month before it, and the
        // current month.
        YearMonth m2 = YearMonth.now().minusMonths(2), m1 = m2.plusMonths(1), m0 = m1.plusMonths(1);
        // The current month's row shows "-" instead of a claim button, because its month is not
        // over.
        assertEquals(m2.getYear() + "-" + m2.getMonthValue() + "(答题300道)\n答题补贴\n500\n领取\n"
                        + m1.getYear() + "-" + m1.getMonthValue() + "(答题300道)\n答题补贴\n800\n领取\n"
                        + m0.getYear() + "-" + m0.getMonthValue() + "(答题300道)\n答题补贴\n1000\n-\n",
                texts((View) s.firstRowDate.getParent()) + texts(s.secondRowLayout) + texts(s.thirdRowLayout));
        assertEquals("0", text(s, R.id.total_amount_text));
        assertFalse(s.thirdRowClaimButton.hasOnClickListeners());

        // Cleared so the ad log holds only what follows the claim: the ad is loaded and then
        // shown.
        ShadowLog.clear();
        s.secondRowClaimButton.performClick();
        waitFor(() -> "补贴领取成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已领取", s.secondRowClaimButton.getText().toString());
        assertEquals("领取", s.firstRowClaimButton.getText().toString());
        // The total becomes the claimed row's amount, 800.
        assertEquals(800, UserSession.totalSubsidy);
        waitFor(() -> adLog().contains("show "));
        assertEquals("[load 900000001 SubsidyActivity, show 900000001 SubsidyActivity]", adLog());

        // A second claim for the same month is refused by the server, and the total stays
        // unchanged.
        s.secondRowClaimButton.performClick();
        waitFor(() -> "本月补贴已领取".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(800, UserSession.totalSubsidy);

        // A new screen reads the claimed state from the server: the row stays marked claimed and
        // gets no click listener.
        SubsidyActivity again = start(SubsidyActivity.class);
        waitFor(() -> text(again, R.id.total_amount_text).equals("800"));
        assertEquals("800", text(again, R.id.day_amount_text));
        assertEquals("已领取", again.secondRowClaimButton.getText().toString());
        assertFalse(again.secondRowClaimButton.hasOnClickListeners());
        assertEquals("领取", again.firstRowClaimButton.getText().toString());
    }

    @Test
    public void errorsAreToldAndLeaveTheScreensAsTheyWere() {
        // A 400 reply to the list shows the fixed network-error toast and keeps the later rows
        // hidden.
        server.failNext("subsidy/list", 400, null);
        SubsidyActivity s = start(SubsidyActivity.class);
        waitFor(() -> "网络异常009".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, s.secondRowLayout.getVisibility());
        assertEquals(View.GONE, s.thirdRowLayout.getVisibility());
        // A broken jackpot reply shows the init-error toast, and the screen keeps the cached
        // amount of 7.
        server.breakNext("jackpot/info");
        UserSession.amount = 7;
        JackpotActivity j = start(JackpotActivity.class);
        waitFor(() -> "初始化异常".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("7", text(j, R.id.jackpot_amount));
    }
}
