/*
 * Stand-in for Nokia's UI API Sound, a device of the phone that no registry serves. It plays
 * nothing: a sound it is told to play ends a moment later, and its listener is told so (state 1),
 * as the device would after the tune.
 */
package com.nokia.mid.sound;

public class Sound
{
    private SoundListener listener;
    private int playCount;
    private boolean playing;

    public Sound(byte[] data, int type)
    {
        init(data, type);
    }

    public void init(byte[] data, int type)
    {
        stop();
    }

    public void play(int loop)
    {
        final int played;
        synchronized (this)
        {
            playing = true;
            played = ++playCount;
        }
        Thread ending = new Thread()
        {
            public void run()
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                }
                stopped(played);
            }
        };
        ending.setDaemon(true);
        ending.start();
    }

    public void stop()
    {
        stopped(playCount);
    }

    public void release()
    {
        stop();
    }

    public void setSoundListener(SoundListener listener)
    {
        this.listener = listener;
    }

    private void stopped(int played)
    {
        SoundListener l;
        synchronized (this)
        {
            if (!playing || played != playCount)
            {
                return;
            }
            playing = false;
            l = listener;
        }
        if (l != null)
        {
            l.soundStateChanged(this, 1);
        }
    }
}
