/*
 * Tests for the turntable and whack-a-mole screens, run by moving the main-looper clock in fixed
 * steps. Before each test the io scheduler is swapped for trampoline and ads are switched off;
 * afterwards both are restored and adChance is set to 3. Helpers open each screen and wait for its
 * draw label, advance time, tap raised moles and reload the launcher's balance.
 * cooldownThenFinished runs the draw sequence both games share: two claims, a draw refused inside
 * the 30 second wait, three claims after the draws are aged, then the end-of-day refusal.
 */
package com.caltafen.xljm.ui.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltafen.xljm.R;
import com.caltafen.xljm.ScreenTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import config.UserSession;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** The turntable and whack-a-mole screens on the stand-in server (5 draws a day, splitTime 30 s). */
public class GameScreensTest extends ScreenTestBase {
    /**
     * The nine hole ids, scanned in this order on each step of play().
     */
    static final int[] MOLES = {R.id.mole1, R.id.mole2, R.id.mole3, R.id.mole4, R.id.mole5, R.id.mole6,
            R.id.mole7, R.id.mole8, R.id.mole9};
    /**
     * Kept so a test can pause and resume the turntable screen.
     */
    ActivityController<GameTurntableActivity> ctl;

    /** Calls go out at once, in order (replies still come through the main looper); no ads unless asked. */
    @Before
    public void callsInOrder() {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        UserSession.adSwitch = "CLOSE";
    }

    @After
    public void reset() {
        RxJavaPlugins.reset();
        UserSession.adSwitch = "OPEN";
        UserSession.adChance = 3;
    }

    GameTurntableActivity turntable() {
        ctl = open(home, R.id.home_turntable, GameTurntableActivity.class);
        GameTurntableActivity a = ctl.get();
        // The draw label shows the remaining count once the day's info has loaded.
        waitFor(() -> a.drawButton.getText().toString().contains("剩余"));
        return a;
    }

    DdsActivity dds(String label) {
        DdsActivity d = open(home, R.id.home_dds, DdsActivity.class).get();
        waitFor(() -> text(d, R.id.button).equals(label));
        return d;
    }

    static void idle(long ms) {
        // Moves the main looper forward by ms of virtual time and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static boolean up(ImageView mole) {
        // A mole counts as up when its drawable was created from the shu1 resource.
        return shadowOf(mole.getDrawable()).getCreatedFromResId() == R.drawable.shu1;
    }

    /** Advances the clock ms in 50 ms steps; with hit, taps each mole as it comes up. Returns the hits. */
    static int play(DdsActivity d, long ms, boolean hit) {
        int hits = 0;
        // With 50 ms steps, hits counts one click for each mole seen up after each step.
        for (long t = 0; t < ms; t += 50) {
            idle(50);
            for (int id : MOLES) {
                ImageView m = d.findViewById(id);
                if (hit && up(m)) {
                    m.performClick();
                    hits++;
                }
            }
        }
        return hits;
    }

    static BooleanSupplier toast(String s) {
        return () -> s.equals(ShadowToast.getTextOfLatestToast());
    }

    static BooleanSupplier dialogs(int n) {
        return () -> ShadowDialog.getShownDialogs().size() == n;
    }

    static boolean grey(TextView button) {
        // The cast throws if the background is not a ColorDrawable.
        return ((ColorDrawable) button.getBackground()).getColor() == Color.GRAY;
    }

    /** Reloads the user on the launcher: it shows the balance b. */
    void balance(int b) {
        // Reloads the user on the launcher and waits for its balance text.
        home.loadUserInfo();
        waitFor(() -> home.balanceView.getText().toString().equals(b + " 个积分"));
    }

    /** Two claims, a third draw within splitTime (countdown, no claim), three claims after it, then the finished day. */
    void cooldownThenFinished(Runnable tap, TextView button, TextView countdown, String label) {
        // n starts from the dialogs already shown; each claim adds exactly one.
        int n = ShadowDialog.getShownDialogs().size();
        // Balance after each attempt: +50, +100, the refused third draw (0 is not used), then +30,
        // +80 and +200.
        int[] balances = {45050, 45150, 0, 45180, 45260, 45460};
        for (int i = 0; i < 7; i++) {
            if (i > 2) {
                // From the fourth attempt on, previous draws are aged by 30000 ms, so the 30
                // second wait has passed.
                server.ageDraws(30000);
            }
            ShadowToast.reset();
            tap.run();
            if (i == 2) {
                waitFor(toast("请等待倒计时完成！"));
                // Two claims leave 3 draws, and the refused draw uses none.
                assertEquals(label + "3次", button.getText().toString());
                assertEquals(View.VISIBLE, countdown.getVisibility());
                idle(1000);
                // One second into the wait, the countdown shows twenty-odd seconds.
                assertTrue(countdown.getText().toString().matches("下次开启时间: 2\\d 秒"));
                idle(30000);
                assertEquals(View.INVISIBLE, countdown.getVisibility());
            } else if (i < 6) {
                waitFor(dialogs(++n));
                balance(balances[i]);
            }
        }
        // The seventh attempt follows five claims and gets this toast, with no new dialog.
        waitFor(toast("当天红包已领完，请明天再领取"));
        assertEquals(label + "0次", button.getText().toString());
        assertTrue(grey(button));
        assertEquals(n, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void turntableSpinsThenClaimsTheRedPacketWithAnAd() {
        UserSession.adSwitch = "OPEN";
        // Ads are on with adChance 1; the claim is expected to load and show one ad.
        UserSession.adChance = 1;
        GameTurntableActivity a = turntable();
        assertEquals("领 取   剩余:5次", a.drawButton.getText().toString());
        a.drawButton.performClick();
        assertEquals(0, ShadowDialog.getShownDialogs().size()); // the wheel turns first
        // 3.1 s lets the wheel stop before the claim dialog appears.
        idle(3100);
        waitFor(dialogs(1));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("领取红包"));
        balance(45050);
        assertEquals("[load 900000001 GameTurntableActivity, show 900000001 GameTurntableActivity]", adLog());
        // The resume is expected to reread the remaining draws, now 4.
        ctl.pause().resume();
        waitFor(() -> a.drawButton.getText().toString().equals("领 取   剩余:4次"));
    }

    @Test
    public void turntableErrorsCooldownAndFinishedDay() {
        GameTurntableActivity a = turntable();
        Runnable tap = () -> {
            a.drawButton.performClick();
            // Each draw also lets 3.1 s pass for the spin.
            idle(3100);
        };
        String[] toasts = {"服务繁忙", "网络异常009", "网络信号不稳定", "领取失败"};
        // game/info fails with a message, then with none (fallback text), then with an unreadable
        // reply; finally game/reward fails. cooldownThenFinished still expects 3 draws left after
        // two claims, so these failures use no draw.
        for (int i = 0; i < 4; i++) {
            if (i < 2) {
                server.failNext("game/info", 400, i == 0 ? toasts[0] : null);
            } else if (i == 2) {
                server.breakNext("game/info");
            } else {
                server.failNext("game/reward", 400, toasts[3]);
            }
            ShadowToast.reset();
            tap.run();
            waitFor(toast(toasts[i]));
        }
        cooldownThenFinished(tap, a.drawButton, a.countdownText, "领 取   剩余:");
        GameTurntableActivity b = turntable(); // a finished day is greyed when the screen opens
        waitFor(() -> grey(b.drawButton));
        // A screen opened on a finished day is greyed and has canDraw false; with ads off the log
        // stays empty.
        assertFalse(b.canDraw);
        assertEquals("[]", adLog());
    }

    @Test
    public void ddsHitsLevelUpPauseClaimAndBack() {
        DdsActivity d = dds("抽 取   剩余:5次");
        View start = d.findViewById(R.id.game_button);
        start.performClick();
        assertEquals("暂停游戏", text(d, R.id.game_button));
        assertEquals(0, play(d, 2000, true));
        assertEquals(1, play(d, 350, true)); // the first mole comes 500 + 8 x 200 ms after start
        assertEquals("得分: 10", text(d, R.id.score_text));
        assertEquals("经验值：///10%", text(d, R.id.exp_text));
        assertEquals("生命值：" + "/".repeat(33) + "100%", text(d, R.id.life_text));
        // Nine more moles in 14250 ms; ten hits give level 1.
        assertEquals(9, play(d, 14250, true)); // a mole every 1600 ms
        assertEquals("等级：1", text(d, R.id.level_text));
        assertEquals(3, play(d, 3500, true)); // level 2: 133 ms ticks, so 3 moles where level 1 had 2
        assertEquals("等级：2", text(d, R.id.level_text));
        // Thirteen hits at 10 points each.
        assertEquals("得分: 130", text(d, R.id.score_text));
        start.performClick();
        assertEquals("开始游戏", text(d, R.id.game_button));
        // While paused, no mole comes up.
        assertEquals(0, play(d, 3000, true));
        // 130 points pass the 100-point threshold, so the draw is claimed.
        d.findViewById(R.id.button).performClick();
        waitFor(dialogs(1));
        balance(45050);
        start.performClick();
        d.findViewById(R.id.back).performClick();
        assertTrue(d.isFinishing());
        play(d, 5000, false);
        // Five seconds after back, the score has not moved, so no mole was missed.
        assertEquals("得分: 130", text(d, R.id.score_text)); // no missed mole: the loop has stopped
    }

    @Test
    public void ddsPauseAndResumeWithinOneTickKeepsOneLoop() {
        DdsActivity d = dds("抽 取   剩余:5次");
        View start = d.findViewById(R.id.game_button);
        start.performClick();
        idle(550);
        start.performClick();
        idle(50);
        start.performClick(); // resumed while the 700 ms tick is still queued
        // A second loop would raise moles faster and make this count larger.
        assertEquals(2, play(d, 4000, true)); // moles at 2300 and 3900 ms, one every 1600 ms
    }

    @Test
    public void ddsMissesGameOverRestartAndScoreThreshold() {
        DdsActivity d = dds("抽 取   剩余:5次");
        ShadowToast.reset();
        d.findViewById(R.id.button).performClick();
        // Read straight after the click, so the threshold is checked on the device.
        assertEquals("得分需要达到100分！", ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.game_button).performClick();
        // 2150 ms is past the first mole at 2100 ms, so one hole is taken.
        play(d, 2150, false);
        for (int id : MOLES) {
            ImageView m = d.findViewById(id);
            if (!up(m)) {
                m.performClick(); // a tap on an empty hole
                break;
            }
        }
        play(d, 200, false);
        assertEquals("得分: -5", text(d, R.id.score_text));
        assertEquals("失误:1", text(d, R.id.mistake_text));
        // The empty tap costs 5 points, one mistake and 10% life: 30 slashes where 100% shows 33.
        assertEquals("生命值：" + "/".repeat(30) + "90%", text(d, R.id.life_text));
        play(d, 10000, false); // six missed moles, 15 life each
        assertEquals("打地鼠失败，请重新开始！", ShadowToast.getTextOfLatestToast());
        assertEquals("开始游戏", text(d, R.id.game_button));
        String over = texts(d.getWindow().getDecorView());
        // Six missed moles cost 90 life, 90 - 90 = 0, and each also costs 5 points and a mistake:
        // -5 - 30 = -35 with 7 mistakes.
        assertTrue(over, over.contains("得分: -35\n失误:7\n等级：1\n生命值：0%"));
        play(d, 3000, false);
        // After game over the screen stays the same as time passes.
        assertEquals(over, texts(d.getWindow().getDecorView()));
        d.findViewById(R.id.game_button).performClick();
        play(d, 550, false);
        assertTrue(texts(d.getWindow().getDecorView()).contains("得分: 0\n失误:0\n等级：1\n生命值："
                + "/".repeat(33) + "100%\n经验值：0%"));
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void ddsDrawCooldownAndFinishedDay() {
        DdsActivity d = dds("抽 取   剩余:5次");
        View start = d.findViewById(R.id.game_button);
        start.performClick();
        // Ten hits give 100 points, enough for the draws that follow.
        assertEquals(10, play(d, 16600, true));
        start.performClick();
        View draw = d.findViewById(R.id.button);
        cooldownThenFinished(draw::performClick, d.findViewById(R.id.button), d.findViewById(R.id.countdown_text),
                "抽 取   剩余:");
        // A screen reopened after the finished day shows 0 draws and turns grey.
        DdsActivity e = dds("抽 取   剩余:0次");
        waitFor(() -> grey(e.findViewById(R.id.button)));
    }
}
