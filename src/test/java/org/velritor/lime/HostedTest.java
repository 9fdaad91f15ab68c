package org.velritor.lime;

import org.junit.After;
import org.velritor.extension.Extension;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts GameActivity for each test, as the host does. The extensions' update timers are stopped
 * after each test, so that earlier tests' timers do not tick the shared static state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest
{
    protected final ActivityController<GameActivity> m_Host = Robolectric.buildActivity(GameActivity.class).setup();
    protected final GameActivity m_Activity = m_Host.get();
    protected final HaxeObject m_Game = new HaxeObject();

    @After
    public void stopUpdateTimers()
    {
        for (Extension pExtension : m_Activity.m_Extensions)
        {
            if (pExtension instanceof CAndroidSound) ((CAndroidSound) pExtension).m_LoopTimer.cancel();
            if (pExtension instanceof CAndroidMusic) ((CAndroidMusic) pExtension).m_LoopTimer.cancel();
        }
    }
}
