// Stand-in for the device's sound pool (not the project's code), registered with Robolectric in
// robolectric.properties: each load from a file descriptor gets its own sound id and is reported
// loaded to the pool's listener on the main looper, and each play is a stream whose volume and
// state (playing, paused, stopped) follow the pool's calls.
package org.velritor.host;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

@Implements(SoundPool.class)
public class ShadowDeviceSoundPool extends ShadowSoundPool
{
    public static class Stream
    {
        public int m_nSoundID;
        public float m_fLeft;
        public float m_fRight;
        public String m_szState = "playing";
    }

    @RealObject SoundPool m_Pool;
    private SoundPool.OnLoadCompleteListener m_Listener;
    private int m_nSounds = 0;
    /** Stream ids are their index here plus one. */
    public final List<Stream> m_Streams = Collections.synchronizedList(new ArrayList<Stream>());

    @Implementation
    protected int _load(FileDescriptor fd, long nOffset, long nLength, int nPriority)
    {
        final int nSoundID = ++m_nSounds;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run()
            {
                if (m_Listener != null) m_Listener.onLoadComplete(m_Pool, nSoundID, 0);
            }
        });
        return nSoundID;
    }

    @Implementation
    @Override
    protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener pListener)
    {
        m_Listener = pListener;
        super.setOnLoadCompleteListener(pListener);
    }

    @Implementation
    @Override
    protected int _play(int nSoundID, float fLeft, float fRight, int nPriority, int nLoop, float fRate, int nPlayerID)
    {
        // A sound plays as soon as its id exists, before its load is reported, where a device
        // gives 0 until the load completes. The stream then stays "playing" until stopped, not
        // ending with the clip.
        if (nSoundID < 1 || nSoundID > m_nSounds) return 0;
        Stream pStream = new Stream();
        pStream.m_nSoundID = nSoundID;
        pStream.m_fLeft = fLeft;
        pStream.m_fRight = fRight;
        m_Streams.add(pStream);
        return m_Streams.size();
    }

    private Stream stream(int nStreamID)
    {
        return nStreamID >= 1 && nStreamID <= m_Streams.size() ? m_Streams.get(nStreamID - 1) : null;
    }

    @Implementation
    protected void _setVolume(int nStreamID, float fLeft, float fRight)
    {
        Stream pStream = stream(nStreamID);
        if (pStream == null) return;
        pStream.m_fLeft = fLeft;
        pStream.m_fRight = fRight;
    }

    @Implementation
    protected void stop(int nStreamID)
    {
        Stream pStream = stream(nStreamID);
        if (pStream != null) pStream.m_szState = "stopped";
    }

    @Implementation
    protected void autoPause()
    {
        setAll("playing", "paused");
    }

    @Implementation
    protected void autoResume()
    {
        setAll("paused", "playing");
    }

    private void setAll(String szFrom, String szTo)
    {
        synchronized (m_Streams)
        {
            for (Stream pStream : m_Streams)
            {
                if (pStream.m_szState.equals(szFrom)) pStream.m_szState = szTo;
            }
        }
    }

    /** The streams played from one sound, in order. */
    public List<Stream> streamsOf(int nSoundID)
    {
        List<Stream> pResult = new ArrayList<Stream>();
        synchronized (m_Streams)
        {
            for (Stream pStream : m_Streams)
            {
                if (pStream.m_nSoundID == nSoundID) pResult.add(pStream);
            }
        }
        return pResult;
    }
}
