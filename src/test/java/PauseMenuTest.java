/*
 * Plays a vs-CPU game on seed 4 and works through the pause menu. It continues while the CPU
 * thinks, lists the items offered while aiming, visits the sub-screens of items 1 and 4, and quits
 * with item 5 through state 17 to the opponent list.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseMenuTest
{
    @Test
    public void continuesShowsHelpAndReplayAndQuitsWithTheStatistics() throws Exception
    {
        Phone.start();
        Phone.takeClock();
        Phone.newGame(4, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        // while the CPU thinks
        assertTrue(Phone.framesUntil(() -> {
            Phone.playOn();
            return Phone.state() == 7;
        }, 20000));
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(16, Phone.state());
        Phone.menu(0);
        assertEquals(7, Phone.state());
        // while aiming, once a shot has been played
        assertTrue(Phone.framesUntil(() -> {
            Phone.playOn();
            return Phone.state() == 3 && PoolCanvas.currentPlayer == 0;
        }, 20000));
        Phone.tap(Phone.RIGHT_SOFT);
        // Once a shot has been played, the pause menu while aiming offers exactly items 0, 1, 4
        // and 5.
        assertArrayEquals(new int[] {0, 1, 4, 5}, java.util.Arrays.copyOf((int[])Phone.field("menuItems"), Phone.intField("menuCount")));
        Phone.menu(1);
        assertEquals(25, Phone.state());
        // Eight downs stop at cursor 6, the last entry of screen 25.
        for(int i = 0; i < 8; i++)
            Phone.tap(Phone.DOWN);
        assertEquals(6, Phone.intField("menuCursor"));
        Phone.tap(Phone.FIRE);
        assertEquals(16, Phone.state());
        Phone.menu(4);
        assertEquals(32, Phone.state());
        Phone.frames(20);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(16, Phone.state());
        Phone.menu(0);
        assertEquals(3, Phone.state());
        Phone.tap(Phone.RIGHT_SOFT);
        // Item 5 leads to state 17, and fire returns to the front end on the opponent list, the
        // list the game came from.
        Phone.menu(5);
        assertEquals(17, Phone.state());
        Phone.frames(2);
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.framesUntil(() -> PoolCanvas.scene == 2, 100));
        assertEquals(2, Phone.viewInt("screen"));
    }
}
