/*
 * Tests CBackButton and CNativeFunctions with GameActivity hosting. The back key must reach the
 * game's handler on the GL thread, memory figures must be whole megabytes, and the debug helpers
 * must write the key hash and a file's length to the "trace" log.
 */
package org.velritor.lime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The back key and memory and debug output, started through GameActivity.
 */
public class NativeFunctionsTest extends HostedTest
{
    @Test
    public void backKeyReachesHandlerOnGlThreadAndIsDroppedWithout() throws Exception
    {
        final String[] szThread = new String[1];
        // Records the name of the thread that makes the call, so the test can check it.
        HaxeObject pGame = new HaxeObject() {
            @Override
            public void call0(String szName)
            {
                szThread[0] = Thread.currentThread().getName();
                super.call0(szName);
            }
        };
        CBackButton.setAndroidBackButtonCallback(pGame, "onBackKey");
        m_Activity.onBackPressed();
        assertEquals("onBackKey()", pGame.waitFor("onBackKey", 5000));
        // GLSurfaceView names its render thread "GLThread" followed by a number.
        assertTrue(szThread[0], szThread[0].startsWith("GLThread"));

        CBackButton.setAndroidBackButtonCallback(null, null);
        m_Activity.onBackPressed();
        // The sleep gives any queued call time to arrive, and the call count stays at the one from
        // before the handler was cleared.
        Thread.sleep(200);
        assertEquals(1, pGame.m_Calls.size());
    }

    @Test
    public void memoryIsReportedInWholeMegabytes()
    {
        ActivityManager pManager = (ActivityManager) m_Activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo pInfo = new ActivityManager.MemoryInfo();
        pInfo.availMem = 1572864L;
        shadowOf(pManager).setMemoryInfo(pInfo);
        // 1572864 bytes is 1.5 MB, which whole-megabyte division by 1048576 turns into 1.
        assertEquals(1, CNativeFunctions.getAvailableSysMemMB());

        Debug.MemoryInfo pDebug = new Debug.MemoryInfo();
        Debug.getMemoryInfo(pDebug);
        // Used memory is the total PSS in KB divided by 1024, again in whole megabytes.
        assertEquals(pDebug.getTotalPss() / 1024, CNativeFunctions.getUsedSysMemMB());
    }

    @Test
    public void debugOutputLogsRunningAppKeyHashAndFileLength() throws Exception
    {
        CNativeFunctions.outputHashKeyToDebugConsole();

        File pFile = File.createTempFile("asset", ".bin");
        Files.write(pFile.toPath(), new byte[5]);
        CNativeFunctions.outputFullFilepathToDebugConsole(pFile.getPath());

        String szLog = log("trace");
        assertTrue(szLog, szLog.contains("App Keyhash is: "));
        // The 5-byte temp file must be logged with "length: 5".
        assertTrue(szLog, szLog.contains("length: 5"));
    }
}
