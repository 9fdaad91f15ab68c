// Stand-in for Lime's Android runtime (not the project's code): the game's Haxe object that the
// extensions call back. Records each call in order, prints it, and lets a caller wait for one.
package org.velritor.lime;

import java.util.ArrayList;
import java.util.List;

public class HaxeObject
{
    public final List<String> m_Calls = new ArrayList<String>();

    /**
     * Nothing runs in Haxe, and Lime's call methods return Haxe's result where these return
     * nothing.
     */
    public void call0(String szName)
    {
        record(szName + "()");
    }

    public void call1(String szName, Object pArg)
    {
        record(szName + "(" + pArg + ")");
    }

    private synchronized void record(String szCall)
    {
        System.out.println("HaxeObject." + szCall + " on " + Thread.currentThread().getName());
        m_Calls.add(szCall);
        notifyAll();
    }

    /**
     * Waits up to nTimeoutMS for a call that starts with szPrefix and returns it, or null.
     */
    public synchronized String waitFor(String szPrefix, long nTimeoutMS) throws InterruptedException
    {
        long nEnd = System.currentTimeMillis() + nTimeoutMS;
        for (;;)
        {
            for (String szCall : m_Calls)
            {
                if (szCall.startsWith(szPrefix)) return szCall;
            }
            long nLeft = nEnd - System.currentTimeMillis();
            if (nLeft <= 0) return null;
            wait(nLeft);
        }
    }
}
