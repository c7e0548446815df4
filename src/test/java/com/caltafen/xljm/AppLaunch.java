package com.caltafen.xljm;

import org.junit.Test;

/**
 * The start example: the stand-in server, then MyApplication and HomeActivity in Robolectric;
 * prints the home screen. Run: mvn -q test -Dtest=AppLaunch -Dsurefire.failIfNoSpecifiedTests=false
 */
public class AppLaunch extends ScreenTestBase {

    @Test
    public void printHomeScreen() {
        System.out.println("== XLJM home screen (server " + server.url() + ")");
        System.out.print(texts(home.getWindow().getDecorView()));
    }
}
