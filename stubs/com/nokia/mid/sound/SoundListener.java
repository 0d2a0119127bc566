/*
 * Stand-in for Nokia's UI API SoundListener (part of the phone, served by no registry). State 1
 * means the sound stopped.
 */
package com.nokia.mid.sound;

public interface SoundListener
{
    void soundStateChanged(Sound sound, int state);
}
