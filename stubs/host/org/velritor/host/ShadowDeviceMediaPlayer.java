// Stand-in for the device's media player (not the project's code), registered with Robolectric in
// robolectric.properties: a player reports a call made in the wrong state through its error
// listener, as a device does, and knows each clip's length from the asset's own WAV header.
package org.velritor.host;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class ShadowDeviceMediaPlayer extends ShadowMediaPlayer
{
    @Implementation
    @Override
    protected void __constructor__()
    {
        super.__constructor__();
        setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
    }

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long nOffset, long nLength) throws IOException
    {
        // The duration comes only from a WAV header, while a device's player reads it from any
        // format it decodes.
        addMediaInfo(DataSource.toDataSource(fd, nOffset, nLength), new MediaInfo(readWavDurationMS(fd, nOffset), 0));
        super.setDataSource(fd, nOffset, nLength);
    }

    /**
     * Walks the RIFF chunks from nOffset: the fmt chunk gives the bytes per second, the data chunk
     * the length of the samples.
     */
    static int readWavDurationMS(FileDescriptor fd, long nOffset) throws IOException
    {
        // The stream shares the caller's descriptor, so it is not closed here.
        FileChannel pChannel = new FileInputStream(fd).getChannel();
        ByteBuffer pHeader = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        long nPos = nOffset + 12;
        int nBytesPerSec = 0;
        for (;;)
        {
            pHeader.clear();
            if (pChannel.read(pHeader, nPos) < 8) throw new IOException("no data chunk in WAV");
            String szChunk = new String(pHeader.array(), 0, 4, "US-ASCII");
            int nSize = pHeader.getInt(4);
            if (szChunk.equals("fmt "))
            {
                pHeader.clear();
                pChannel.read(pHeader, nPos + 16);
                nBytesPerSec = pHeader.getInt(0);
            }
            else if (szChunk.equals("data"))
            {
                return (int) (nSize * 1000L / nBytesPerSec);
            }
            nPos += 8 + nSize + (nSize & 1);
        }
    }
}
