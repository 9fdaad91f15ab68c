package org.velritor.lime;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Looper;

import com.facebook.Session;

import java.io.IOException;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.velritor.extension.Extension;
import org.velritor.host.GraphServer;

/**
 * Starts GameActivity for each test, as the host does, with the app signed as on a device and
 * Facebook's servers played by the host. After each test the extensions' update timers stop, so
 * that they do not tick later tests' shared static state, and the Facebook session is cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest
{
    /**
     * Initialisers run in order, so the signature and the server exist before GameActivity is
     * built.
     */
    protected final GraphServer m_Graph = startHost();
    protected final ActivityController<GameActivity> m_Host = Robolectric.buildActivity(GameActivity.class).setup();
    protected final GameActivity m_Activity = m_Host.get();
    protected final HaxeObject m_Game = new HaxeObject();

    private static GraphServer startHost()
    {
        String szPackage = RuntimeEnvironment.getApplication().getPackageName();
        // Gives the package a signature as on a device, so that code reading it finds one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(szPackage).signatures = new Signature[] { new Signature("0102") };
        try
        {
            return GraphServer.start();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the game's call that starts with szPrefix, running the main looper meanwhile. */
    protected String await(String szPrefix) throws InterruptedException
    {
        // At most 500 rounds of a 10 ms wait, about 5 s, before giving up with null.
        for (int i = 0; i < 500; i++)
        {
            // Runs main-thread work posted meanwhile, such as service binds and callbacks, between
            // waits.
            shadowOf(Looper.getMainLooper()).idle();
            String szCall = m_Game.waitFor(szPrefix, 10);
            if (szCall != null) return szCall;
        }
        return null;
    }

    /** The messages logged under szTag, a line each. */
    protected String log(String szTag)
    {
        String szLog = "";
        for (ShadowLog.LogItem pItem : ShadowLog.getLogsForTag(szTag)) szLog += pItem.msg + "\n";
        return szLog;
    }

    @After
    public void stopHost()
    {
        for (Extension pExtension : m_Activity.m_Extensions)
        {
            if (pExtension instanceof CAndroidSound) ((CAndroidSound) pExtension).m_LoopTimer.cancel();
            if (pExtension instanceof CAndroidMusic) ((CAndroidMusic) pExtension).m_LoopTimer.cancel();
        }
        // Closing also clears the cached token, so the next test starts logged out.
        if (Session.getActiveSession() != null) Session.getActiveSession().closeAndClearTokenInformation();
        Session.setActiveSession(null);
    }
}
