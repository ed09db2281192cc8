/*
 * Runs one sign-in and play session against MDS under Robolectric and prints what happens, for a
 * person to read rather than to assert. Logs go to standard output, and the verify server starts
 * before the activity so that its request is answered. The game then enters server s12 and makes a
 * payment that Mogoo leaves unpaid.
 */
package com.lorlera.mds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import verify.LoginVerifyServer;

/** Starts MDS under Robolectric, its host here, and makes the game's calls: mvn -q test -Dtest=RunMDS */
@RunWith(RobolectricTestRunner.class)
public class RunMDS {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        LoginVerifyServer server = new LoginVerifyServer(443);
        Robolectric.buildActivity(MDS.class).setup();
        System.out.println("canStartGame: " + MDS.canStartGame());
        // Polls for the verify answer as MDSTest does, failing after about 15 seconds.
        MDSTest.awaitVerify(server);
        System.out.println("verify server saw: " + server.seen);
        System.out.println("canStartGame: " + MDS.canStartGame() + ", getUserPrimaryKey: " + MDS.getUserPrimaryKey());
        MDS.enterMainScene("s12");
        MDS.sdkPay(6, "hero|s12");
        System.out.println("sdkPay unpaid, the game was told: " + System.getProperty("game.told"));
        server.stop();
    }
}
