/*
 * Records the ball positions shown on each frame while the state is 12 and finishes the turn. It
 * then opens the replay from the pause menu and checks that the replayed frames match the recorded
 * ones in order, once an opening hold is over. Finally it cycles the camera with FIRE and leaves
 * with the right soft key. shown() clones the current frame's array, so frames the game writes
 * later cannot change what was recorded.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ReplayTest
{
    private static short[] shown() throws Exception
    {
        return ((short[][])Phone.field("frameBalls"))[Phone.intField("frameIndex")].clone();
    }

    /** The same balls on the table, at most a unit apart: the replay keeps whole units, the live view rounds. */
    private static boolean same(short[] live, short[] replay)
    {
        // The 48 values are 16 triples; k / 3 * 3 picks the first value of the triple that holds k
        // (k = 7 gives 6). A triple whose first live value is -32768 is not compared.
        for(int k = 0; k < 48; k++)
            if(live[k / 3 * 3] != -32768 && Math.abs(live[k] - replay[k]) > 1)
                return false;
        return true;
    }

    @Test
    public void replaysTheLastShotAsItWasPlayedAndFireChangesTheCamera() throws Exception
    {
        Phone.start();
        Phone.takeClock();
        Phone.newGame(6, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertTrue(Phone.framesUntil(() -> {
            Phone.playOn();
            return Phone.state() == 12;
        }, 2000));
        List<short[]> live = new ArrayList<short[]>();
        while(Phone.state() == 12)
        {
            live.add(shown());
            Phone.frames(1);
        }
        assertTrue(Phone.framesUntil(() -> {
            if(Phone.state() == 11)
                Phone.tap(Phone.FIRE);
            return Phone.state() == 3;
        }, 200));
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.menu(4);
        assertEquals(32, Phone.state());
        // the replay holds the first frame a while, then plays the shot frame by frame
        List<short[]> replay = new ArrayList<short[]>();
        // Recording 12 frames beyond the shot's length leaves room for the hold before the replay
        // moves; the search below relies on the hold being no longer than that.
        for(int i = 0; i < live.size() + 12; i++)
        {
            Phone.frames(1);
            replay.add(shown());
        }
        int first = 0;
        // Finds the first replay frame that matches the live start; from there, live frame m must
        // match replay frame first + m.
        while(!same(live.get(0), replay.get(first)))
            first++;
        for(int m = 0; m < live.size(); m++)
            assertTrue("frame " + m, same(live.get(m), replay.get(first + m)));
        // Each FIRE steps cameraMode up by one from 8 to 14, and the next FIRE wraps it to 7.
        for(int camera = 8; camera <= 14; camera++)
        {
            Phone.tap(Phone.FIRE);
            assertEquals(camera, Phone.intField("cameraMode"));
        }
        Phone.tap(Phone.FIRE);
        assertEquals(7, Phone.intField("cameraMode"));
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(16, Phone.state());
    }
}
