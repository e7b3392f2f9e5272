import static org.junit.Assert.*;

import java.io.BufferedInputStream;

import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class SoundTest
{
    private static long frames(String name) throws Exception
    {
        return AudioSystem.getAudioInputStream(new BufferedInputStream(SoundTest.class.getResourceAsStream(name))).getFrameLength();
    }

    /** Where in the order of the sounds started this one came first, -1 if it did not play. */
    private static int played(String name) throws Exception
    {
        synchronized(SoundDevice.started)
        {
            return SoundDevice.started.indexOf(frames(name));
        }
    }

    @Test
    public void playsSelectCueHitPocketAndCheer() throws Exception
    {
        Phone.start();
        Phone.takeClock();
        SoundDevice.started.clear();
        // challenge 2 in one shot: the cue hits, the black drops, the crowd cheers
        Phone.newGame(1, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.framesUntil(() -> {
            Phone.playOn();
            return Phone.state() == 24;
        }, 2000));
        assertEquals(0, played("/select.wav"));
        assertTrue(played("/hitcue.wav") > 0);
        assertTrue(played("/pocket.wav") > played("/hitcue.wav"));
        assertTrue(played("/cheer.wav") > played("/pocket.wav"));
    }
}
