/*
 * Plays the quiz opened from the home screen's question button and checks the question page, the
 * result page, dialogs, speech, picture and audio questions, the collect list and failure toasts
 * against the server's state. The helpers work on the activity's current fragments: view, shown
 * and tap look inside defaultFragment's root view, answer clears nextFragment, taps, and waits for
 * the result fragment, and next presses its next button and waits for a fresh default fragment.
 * The quiz reads its counters and switches from static fields in UserSession, so they are reset
 * before each test. The main looper is idled or advanced by hand, and the server's state is read
 * back through post using the same requests the app sends.
 */
package com.caltafen.xljm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.caltafen.xljm.R;
import com.caltafen.xljm.ScreenTestBase;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import config.UserSession;

/** The quiz from the home screen's button, on the stand-in server. */
public class QuestionActivityTest extends ScreenTestBase {
    /**
     * The quiz screen under test, set by openQuiz or directly by the tests that open the screen
     * themselves.
     */
    QuestionActivity qa;

    @Before
    public void resetQuiz() {
        // Every counter starts at zero, so the question number, combo and right and wrong counts
        // on the page follow only from what each test does.
        UserSession.answerCount = UserSession.comboCount = UserSession.rightCount = 0;
        UserSession.correctCount = UserSession.wrongCount = 0;
        UserSession.answerInterval = 0; // the guard reads the real clock
        // Speech starts on so spoken() finds a TextToSpeech instance; the fail-dialog test turns
        // it off to check that none is made.
        UserSession.speakEnabled = true;
    }

    void openQuiz() {
        qa = open(home, R.id.home_question, QuestionActivity.class).get();
        // The question comes from the network, so opening the screen is not enough; the wait ends
        // when the first answer button is visible.
        waitFor(() -> view(R.id.answerA_view).getVisibility() == View.VISIBLE);
    }

    View view(int id) {
        // Views are looked up in the current default fragment, not the activity, so they follow
        // each swap to a new question.
        return qa.defaultFragment.rootView.findViewById(id);
    }

    String shown(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void tap(int id) {
        // The answer views get a raw ACTION_DOWN at (5, 5), with equal down and event times,
        // instead of performClick; idling the looper afterwards runs whatever the touch posted.
        long t = SystemClock.uptimeMillis();
        view(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle();
    }

    /** Answers right and waits for the result page. */
    String answer(int id) {
        // Clearing nextFragment first makes the wait below see only the result page created by
        // this tap, not the previous question's.
        qa.nextFragment = null;
        tap(id);
        waitFor(() -> qa.nextFragment != null && qa.nextFragment.rootView != null);
        return texts(qa.nextFragment.rootView);
    }

    void next() {
        // The old fragment is kept so the wait can tell when a new question fragment has replaced
        // it.
        QuestionDefaultFragment old = qa.defaultFragment;
        qa.nextFragment.rootView.findViewById(R.id.nextButton).performClick();
        waitFor(() -> qa.defaultFragment != old && qa.defaultFragment.rootView != null);
    }

    static void later(long ms) {
        // Moves the main looper's clock forward by ms, running delayed work such as countdowns
        // that falls due in that span.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static String spoken() {
        // Returns null when no TextToSpeech was ever created; otherwise it fires the init callback
        // and returns the last text spoken.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts == null) return null;
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        return shadowOf(tts).getLastSpokenText();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    DialogFragment dialog(String tag) {
        // Dialog fragments are committed through the looper, so it is idled before the lookup;
        // null means no dialog with that tag was shown.
        idle();
        return (DialogFragment) qa.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The server's state, asked the way the app asks. */
    JsonObject post(String path) {
        // Most queries here are about question 1, so that id is the default body.
        return post(path, "{\"questionId\":1}");
    }

    @Test
    public void rightAnswerUsesEnergyCountsAndShowsTheResultPage() {
        // The page is drawn with the local count of 7, so it reads question 8; the server's
        // answerCount of 0 arrives later and sets the next page's number, which is 2 after one
        // answer.
        UserSession.answerCount = 7;
        openQuiz();
        waitFor(() -> UserSession.answerCount == 0); // question/answerCount
        assertEquals("中国的首都是哪座城市？", shown(R.id.question_text_view));
        assertEquals("中国的首都是哪座城市？", spoken());
        String page = texts(qa.getWindow().getDecorView());
        // texts joins the visible texts with newlines: balance, energy 20, question number, combo,
        // and how many answers remain to the target.
        assertTrue(page, page.contains("45000\n能量:\n20\n第8题\n连对0题 提升0%\n再答20题\n收藏\n"));
        assertTrue(page.contains("上海\n北京\n广州"));
        // The ad SDK logs a load and then a show for the same slot; the test waits for both
        // entries before comparing the log.
        waitFor(() -> ShadowLog.getLogsForTag("TTAdSdkStub").size() >= 2); // user/config showad
        assertEquals("[load 900000001 QuestionActivity, show 900000001 QuestionActivity]", adLog());

        // One right answer: energy goes from 20 to 19 locally, on screen and on the server,
        // doneCount and answerCount become 1, and a combo of 1 brings no reward dialog.
        assertEquals("连续答对1题\n再答2题可以领取积分\n答对:\n1\n答错:\n0\n下一题\n首页\n提现\n", answer(R.id.answerB_view));
        assertEquals(19, UserSession.energy);
        assertEquals("19", shown(R.id.score_text_view));
        idle();
        JsonObject user = post("user/info");
        assertEquals(19, user.get("energy").getAsInt());
        assertEquals(1, user.get("doneCount").getAsInt());
        assertEquals(1, post("question/answerCount").get("answerCount").getAsInt());
        assertNull(dialog("reward"));

        // The result page's home and withdraw buttons each start their screen.
        qa.nextFragment.rootView.findViewById(R.id.homeButton).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(qa).getNextStartedActivity().getComponent().getClassName());
        qa.nextFragment.rootView.findViewById(R.id.withdrawButton).performClick();
        assertEquals(WithdrawActivity.class.getName(), shadowOf(qa).getNextStartedActivity().getComponent().getClassName());
        // The answer's reply lifts the balance in the background from 45000 to 45010, and the next
        // page shows that with energy 19 and question 2.
        waitFor(() -> UserSession.balance == 45010); // question/answer's balance
        next();
        waitFor(() -> view(R.id.answerA_view).getVisibility() == View.VISIBLE);
        assertEquals("一年有多少个月？", shown(R.id.question_text_view));
        // The second question has only two answers, so the third answer view is hidden.
        assertEquals(View.GONE, view(R.id.answerC_view).getVisibility());
        assertTrue(texts(qa.defaultFragment.rootView).contains("45010\n能量:\n19\n第2题\n连对1题 提升1%\n再答19题\n"));
        // The question page's top buttons start home, withdraw and jackpot in turn.
        int[] buttons = {R.id.back_btn, R.id.withdraw_btn, R.id.jackpot_btn};
        Class<?>[] screens = {HomeActivity.class, WithdrawActivity.class, JackpotActivity.class};
        for (int i = 0; i < 3; i++) {
            view(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(qa).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void wrongAnswerMarksTheRightOneAndTheFailDialogGoesOn() {
        // A combo of 4 must drop to 0 after one wrong answer.
        UserSession.comboCount = 4;
        openQuiz();
        tap(R.id.answerA_view);
        tap(R.id.answerB_view); // a second tap on the answered question does nothing
        // After the wrong tap on A, answer B is the one given the red background.
        assertEquals(R.drawable.answer_background_red, shadowOf(view(R.id.answerB_view).getBackground()).getCreatedFromResId());
        assertEquals(0, UserSession.comboCount);
        assertEquals(1, UserSession.wrongCount);
        // A wrong answer brings no result page, only the dialog tagged fail.
        assertNull(qa.nextFragment);
        AlertDialog fail = (AlertDialog) dialog("fail").getDialog();
        idle();
        // The server counts one failure and no success, and energy stays at 20, so a wrong answer
        // costs no energy.
        assertEquals(0, post("user/config").get("todaySuccessCount").getAsInt());
        assertEquals(1, post("user/config").get("todayFailCount").getAsInt());
        assertEquals(20, post("user/info").get("energy").getAsInt());
        // With speech off before going on, the next question appears without any TextToSpeech
        // being made.
        UserSession.speakEnabled = false;
        fail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(() -> view(R.id.answerA_view).getVisibility() == View.VISIBLE);
        assertEquals("一年有多少个月？", shown(R.id.question_text_view));
        assertNull(qa.defaultFragment.tts);

        // too fast: nothing happens
        UserSession.answerInterval = 60000;
        tap(R.id.answerB_view);
        assertEquals("答题速度太快了！", ShadowToast.getTextOfLatestToast());
        // no energy: a message, nothing recorded
        UserSession.answerInterval = 0;
        // With energy at 0 the tap shows an info dialog, and nothing reaches the right count, the
        // result page or the server's answerCount.
        UserSession.energy = 0;
        tap(R.id.answerB_view);
        AlertDialog msg = (AlertDialog) dialog("info").getDialog();
        assertEquals("能量不足，请明日继续挑战", shadowOf(msg).getMessage().toString());
        assertEquals(0, UserSession.correctCount);
        assertNull(qa.nextFragment);
        assertEquals(0, post("question/answerCount").get("answerCount").getAsInt());
    }

    @Test
    public void everyThirdRightAnswerRewardsRefillsAtThreeThenPictureAndAudio() {
        openQuiz();
        // Rewards come on each third right answer in a row: after two, one more is needed and no
        // dialog shows; after three, the reward dialog appears and the count restarts at 3.
        answer(R.id.answerB_view);
        next();
        assertTrue(answer(R.id.answerB_view).startsWith("连续答对2题\n再答1题可以领取积分\n答对:\n2\n"));
        assertNull(dialog("reward"));
        // Three questions are loaded at this point; after the third right answer the list grows to
        // 7, which the test waits for.
        assertEquals(3, UserSession.questionCount());
        next();
        assertTrue(answer(R.id.answerA_view).startsWith("连续答对3题\n再答3题可以领取积分\n答对:\n3\n"));
        assertEquals("恭喜获得一个红包", shadowOf((AlertDialog) dialog("reward").getDialog()).getMessage().toString());
        waitFor(() -> UserSession.questionCount() == 7);

        // a picture question: loads, counts down showTimeLength seconds, then shows, speaks and binds
        next();
        // The countdown shows first while the answers stay hidden; advancing the looper by 5
        // seconds runs it out, then the title shows and is spoken and the answers are bound.
        waitFor(() -> view(R.id.countdown_view).getVisibility() == View.VISIBLE);
        assertTrue(shown(R.id.countdown_view).startsWith("倒计时:"));
        assertEquals(View.GONE, view(R.id.answerA_view).getVisibility());
        later(5000);
        assertEquals(View.GONE, view(R.id.countdown_view).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.image_title_view).getVisibility());
        assertEquals("看图：图中是什么颜色？", shown(R.id.image_title_view));
        assertEquals("看图：图中是什么颜色？", spoken());
        assertEquals("蓝色", shown(R.id.answerC_view));
        // Two more right answers take the combo to 5 before the audio question.
        answer(R.id.answerC_view);
        next();
        answer(R.id.answerC_view);

        // an audio question: plays, moves the progress bar, binds the answers when done
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(UserSession.mediaBaseUrl + "yp/q1.wav"),
                new ShadowMediaPlayer.MediaInfo(3000, 100));
        next();
        // The wait ends once the player exists and has a completion listener, meaning playback is
        // set up.
        waitFor(() -> qa.defaultFragment.mediaPlayer != null && shadowOf(qa.defaultFragment.mediaPlayer).getOnCompletionListener() != null);
        // After 1.1 s the bar's max is the 3000 ms duration and a thread has moved its progress
        // past 1000; the answers are bound only after the remaining 2 s finish playback.
        later(1100);
        SeekBar bar = (SeekBar) view(R.id.audio_progress_bar);
        assertEquals(3000, bar.getMax());
        waitFor(() -> bar.getProgress() >= 1000); // the playing thread moves it
        assertEquals(View.GONE, view(R.id.answerA_view).getVisibility());
        later(2000);
        waitFor(() -> view(R.id.answerA_view).getVisibility() == View.VISIBLE);
        assertEquals("听音频：你听到的是什么声音？", shown(R.id.audio_title_view));
        assertEquals("听音频：你听到的是什么声音？", spoken());
        // The sixth right answer in a row again leaves three to go before the next reward.
        assertTrue(answer(R.id.answerB_view).startsWith("连续答对6题\n再答3题可以领取积分\n"));
    }

    @Test
    public void audioQuestionShowsItsTitleAndToastsWhenItCannotPlay() {
        post("question/list", "{}"); // the next list starts with the audio question
        qa = open(home, R.id.home_question, QuestionActivity.class).get(); // no media for the player: it refuses
        // Playback fails and is reported by a toast, yet the audio layout and its title are still
        // shown.
        waitFor(() -> "加载信息失败!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, view(R.id.voide_ripple_layout).getVisibility());
        assertEquals("听音频：你听到的是什么声音？", shown(R.id.audio_title_view));
    }

    @Test
    public void remainingTargetText() {
        // Twenty right answers recorded on the server reach the target; reloading user info brings
        // doneCount to 20, so the page shows the reached text.
        for (int i = 0; i < 20; i++) post("question/answer", "{\"questionId\":1,\"answerId\":12}");
        home.loadUserInfo();
        waitFor(() -> UserSession.doneCount == 20);
        openQuiz();
        assertEquals("已达标", shown(R.id.remain_view));
        // With targetStatus set to 2 the redrawn page shows 已完成 instead, and so does a recreated
        // activity.
        UserSession.targetStatus = 2;
        qa.showDefaultQuestion();
        waitFor(() -> qa.defaultFragment.rootView != null);
        assertEquals("已完成", shown(R.id.remain_view));
        ActivityController<QuestionActivity> rotated = open(home, R.id.home_question, QuestionActivity.class).recreate();
        assertEquals("已完成", ((TextView) rotated.get().findViewById(R.id.remain_view)).getText().toString());
    }

    @Test
    public void collectOnTheQuizAndUncollectFromTheList() {
        // Toggling first marks question 1 as collected on the server, so the label turns red once
        // collect/check answers.
        post("collect/toggle");
        openQuiz();
        TextView label = (TextView) view(R.id.collect_view);
        waitFor(() -> label.getCurrentTextColor() == Color.RED); // collect/check
        assertEquals("已收藏", label.getText().toString());
        // Clicking toggles it back: the label turns grey and the server reports it as not
        // collected.
        label.performClick();
        waitFor(() -> label.getCurrentTextColor() == Color.GRAY);
        assertEquals("收藏", label.getText().toString());
        assertEquals(false, post("collect/check").get("hasExist").getAsBoolean());
        answer(R.id.answerB_view);
        next();
        TextView label2 = (TextView) view(R.id.collect_view);
        waitFor(() -> label2.getCurrentTextColor() == Color.GRAY);
        // Question 2 is collected from the quiz, then question 1 is collected again and question 3
        // added on the server directly, giving three rows.
        label2.performClick();
        waitFor(() -> label2.getCurrentTextColor() == Color.RED);
        post("collect/toggle");
        post("collect/toggle", "{\"questionId\":3}");

        QuestionCollectActivity list = open(home, R.id.home_collect, QuestionCollectActivity.class).get();
        RecyclerView rv = list.findViewById(R.id.questionListView);
        waitFor(() -> rv.getAdapter() != null);
        // The list is measured and laid out by hand in a 1080 by 1920 window so its rows are
        // created.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        View row = rv.getChildAt(1);
        // Row 0 is question 2 and row 1 is question 1, where the right option B is drawn red and A
        // is not.
        assertEquals("一年有多少个月？\nA 十个月\nB 十二个月\n取消收藏\n", texts(rv.getChildAt(0)));
        assertEquals("中国的首都是哪座城市？\nA 上海\nB 北京\nC 广州\n取消收藏\n", texts(row));
        int[] colours = {((TextView) row.findViewById(R.id.option1View)).getCurrentTextColor(),
                ((TextView) row.findViewById(R.id.option2View)).getCurrentTextColor()};
        assertTrue(colours[0] != Color.RED && colours[1] == Color.RED);
        RecyclerView.ViewHolder reused = rv.findViewHolderForAdapterPosition(2); // H2O in red, three answers
        // Binding the holder from position 2 to position 0 checks that a reused row loses its old
        // red option and third answer.
        rv.getAdapter().bindViewHolder(reused, 0);
        assertEquals("一年有多少个月？\nA 十个月\nB 十二个月\n取消收藏\n", texts(reused.itemView));
        assertTrue(((TextView) reused.itemView.findViewById(R.id.option1View)).getCurrentTextColor() != Color.RED);
        // Uncollecting hides the row at once; rebinding the same holder shows it again, so the
        // hidden state does not stick to reused rows.
        row.findViewById(R.id.itemCloseView).performClick();
        assertEquals(View.INVISIBLE, row.getVisibility());
        rv.getAdapter().bindViewHolder(rv.getChildViewHolder(row), 0); // reused for another question
        assertEquals(View.VISIBLE, row.getVisibility());
        // The server's list is down to two, with question 2 first.
        waitFor(() -> post("collect/list").getAsJsonArray("list").size() == 2);
        assertEquals(2, post("collect/list").getAsJsonArray("list").get(0).getAsJsonObject().get("questionId").getAsInt());
        list.findViewById(R.id.closeView).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void failedRequestsToast() {
        // failNext makes the next call to a path answer with that status and message, which is
        // toasted; with a null message a fixed network-error text is toasted, and breakNext leads
        // to yet another fixed text.
        server.failNext("question/list", 400, "服务器繁忙");
        qa = open(home, R.id.home_question, QuestionActivity.class).get();
        waitFor(() -> "服务器繁忙".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed list no questions are loaded; showDefaultQuestion is called by hand and
        // the quiz still reaches a question.
        assertEquals(0, UserSession.questionCount());
        qa.showDefaultQuestion();
        waitFor(() -> qa.defaultFragment.rootView != null && view(R.id.answerA_view).getVisibility() == View.VISIBLE);
        server.failNext("collect/toggle", 400, null);
        view(R.id.collect_view).performClick();
        waitFor(() -> "网络异常009".equals(ShadowToast.getTextOfLatestToast()));
        // The failed toggle leaves the label uncollected.
        assertEquals("收藏", shown(R.id.collect_view));
        server.breakNext("user/energy");
        answer(R.id.answerB_view);
        waitFor(() -> "访问失败".equals(ShadowToast.getTextOfLatestToast()));
        server.breakNext("collect/list");
        open(home, R.id.home_collect, QuestionCollectActivity.class).get();
        waitFor(() -> "加载数据失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
