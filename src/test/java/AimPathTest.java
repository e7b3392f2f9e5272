/*
 * Starts a practice game on seed 1 and, once aiming, counts white pixels. Star sets view bit 2 and
 * removes more than 20 of them, and a second star clears the bit and gives back exactly the same
 * count.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AimPathTest
{
    @Test
    public void starHidesAndShowsTheAimPath() throws Exception
    {
        Phone.start();
        Phone.takeClock();
        Phone.newGame(1, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        // Fire moves on through panels 26 and 11 until aiming (state 3) begins.
        assertTrue(Phone.framesUntil(() -> {
            if(Phone.state() == 26 || Phone.state() == 11)
                Phone.tap(Phone.FIRE);
            return Phone.state() == 3;
        }, 200));
        Phone.frames(1);
        int shown = Phone.pixels(0xffffff);
        Phone.tap(Phone.STAR);
        assertEquals(2, PoolCanvas.view.viewFlags & 2);
        int hidden = Phone.pixels(0xffffff);
        assertTrue(hidden + 20 < shown);
        Phone.tap(Phone.STAR);
        assertEquals(0, PoolCanvas.view.viewFlags & 2);
        assertEquals(shown, Phone.pixels(0xffffff));
    }
}
