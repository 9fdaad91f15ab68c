package org.velritor.lime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: the host starts GameActivity, which creates the six extensions, and the
 * game calls them as it would through JNI. Each call the game's HaxeObject receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame
{
    @Test
    public void run() throws Exception
    {
        // setup() runs create, start and resume, so GameActivity has made its extensions before
        // any call.
        GameActivity pActivity = Robolectric.buildActivity(GameActivity.class).setup().get();
        HaxeObject pGame = new HaxeObject();

        CBackButton.setAndroidBackButtonCallback(pGame, "onBackKey");
        pActivity.onBackPressed();
        // Waits up to 5 s, because the callback arrives on the GL thread.
        pGame.waitFor("onBackKey", 5000);

        System.out.println("getAvailableSysMemMB: " + CNativeFunctions.getAvailableSysMemMB());
        System.out.println("getUsedSysMemMB: " + CNativeFunctions.getUsedSysMemMB());
    }
}
