import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class PauseMenuTest
{
    private static void pick(int item) throws Exception
    {
        int[] items = (int[])Phone.field("menuItems");
        int cursor = 0;
        while(items[cursor] != item)
            cursor++;
        for(int i = 0; i < cursor; i++)
            Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
    }

    @Test
    public void continuesShowsHelpAndReplayAndQuitsWithTheStatistics() throws Exception
    {
        Phone.start();
        Phone.takeClock();
        PoolCanvas.random = new Random(4);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.framesUntil(() -> PoolCanvas.scene == 4, 100));
        // while the CPU thinks
        assertTrue(Phone.framesUntil(() -> {
            Phone.playOn();
            return Phone.state() == 7;
        }, 20000));
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(16, Phone.state());
        pick(0);
        assertEquals(7, Phone.state());
        // while aiming, once a shot has been played
        assertTrue(Phone.framesUntil(() -> {
            Phone.playOn();
            return Phone.state() == 3 && PoolCanvas.currentPlayer == 0;
        }, 20000));
        Phone.tap(Phone.RIGHT_SOFT);
        assertArrayEquals(new int[] {0, 1, 4, 5}, java.util.Arrays.copyOf((int[])Phone.field("menuItems"), Phone.intField("menuCount")));
        pick(1);
        assertEquals(25, Phone.state());
        for(int i = 0; i < 8; i++)
            Phone.tap(Phone.DOWN);
        assertEquals(6, Phone.intField("menuCursor"));
        Phone.tap(Phone.FIRE);
        assertEquals(16, Phone.state());
        pick(4);
        assertEquals(32, Phone.state());
        Phone.frames(20);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(16, Phone.state());
        pick(0);
        assertEquals(3, Phone.state());
        Phone.tap(Phone.RIGHT_SOFT);
        pick(5);
        assertEquals(17, Phone.state());
        Phone.frames(2);
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.framesUntil(() -> PoolCanvas.scene == 2, 100));
        assertEquals(2, Phone.viewInt("screen"));
    }
}
