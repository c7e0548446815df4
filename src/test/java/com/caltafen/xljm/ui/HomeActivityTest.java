package com.caltafen.xljm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import com.caltafen.xljm.R;
import com.caltafen.xljm.ScreenTestBase;
import com.caltafen.xljm.ui.dk.LiveListActivity;
import com.caltafen.xljm.ui.dk.OrderSellActivity;
import com.caltafen.xljm.ui.game.DdsActivity;
import com.caltafen.xljm.ui.game.GameTurntableActivity;

import org.junit.Test;

import config.UserSession;

public class HomeActivityTest extends ScreenTestBase {

    @Test
    public void showsTheUserFromTheServerAndOpensEachScreen() {
        // The user id and nickname were set from the server's reply during the base class's setup.
        assertTrue(UserSession.userId != null);
        assertTrue(texts(home.getWindow().getDecorView()).contains(UserSession.nickname));
        // Buttons and screens are matched by index, so both arrays must keep the same order and
        // length.
        int[] buttons = {R.id.home_question, R.id.home_my, R.id.home_withdraw, R.id.home_jackpot, R.id.home_subsidy,
                R.id.home_share_income, R.id.home_collect, R.id.home_turntable, R.id.home_dds, R.id.home_live_list,
                R.id.home_order_sell};
        Class<?>[] screens = {QuestionActivity.class, MyActivity.class, WithdrawActivity.class, JackpotActivity.class,
                SubsidyActivity.class, ShareIncomeActivity.class, QuestionCollectActivity.class,
                GameTurntableActivity.class, DdsActivity.class, LiveListActivity.class, OrderSellActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // Robolectric's next-started-activity call takes the intent off its queue, so each
            // pass sees only the screen that this click started.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void comingBackHomeReloadsTheBalance() {
        // Posted straight to the server, not through the app, so the app's cached balance is now
        // out of date.
        post("withdraw/apply", "{}"); // withdrawn while another screen was in front
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // A pause then a resume stands for returning to the home screen, which must reload the
        // balance.
        instrumentation.callActivityOnPause(home);
        instrumentation.callActivityOnResume(home);
        waitFor(() -> text(home, R.id.home_balance).equals("15000 个积分"));
    }
}
