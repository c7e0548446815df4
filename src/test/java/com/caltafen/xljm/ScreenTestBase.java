package com.caltafen.xljm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.caltafen.xljm.ui.HomeActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrotor.baselib.net.NetworkApi;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import config.AppChannel;
import config.UserSession;
import stubserver.StubServer;

/**
 * Starts the stand-in server on a free port, points the app at it and loads the user from the
 * launcher, as the app does at its start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    protected StubServer server;
    protected HomeActivity home;

    @Before
    public void startApp() {
        server = StubServer.start(0);
        AppChannel.serverUrl = server.url();
        NetworkApi.init((MyApplication) RuntimeEnvironment.getApplication());
        while (UserSession.questionCount() > 0) {
            UserSession.finishQuestion(UserSession.currentQuestion());
        }
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> UserSession.nickname != null && UserSession.nickname.equals(home.nicknameView.getText().toString()));
    }

    @After
    public void stopServer() {
        Glide.tearDown(); // Glide is a singleton: each test starts with a fresh one
        server.stop();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The screen that `from` started last, built and set up as the app would. */
    protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    /** Clicks the button on `from` and follows the screen that it starts. */
    protected static <T extends Activity> ActivityController<T> open(Activity from, int button, Class<T> screen) {
        from.findViewById(button).performClick();
        return follow(from, screen);
    }

    /** What the ad stand-in has logged so far: load, show and destroy, with code id and screen. */
    protected static String adLog() {
        return ShadowLog.getLogsForTag("TTAdSdkStub").stream().map(l -> l.msg).collect(Collectors.toList()).toString();
    }

    /** The data of the stand-in server's reply to this request. */
    protected JsonObject post(String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            try (Reader r = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("data");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Every text shown under the view, one a line. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
