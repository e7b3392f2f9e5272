/*
 * Presses real keys through the headless host, checking the screen number after each step. It
 * enters the game type and the opponent list, backs out, and visits challenges and options.
 * Finally it chooses exit and waits for the game thread to stop and the MIDlet to leave the host
 * in scene 7.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class FrontEndTest
{
    private static void choose(int screen) throws Exception
    {
        Phone.press(Phone.FIRE);
        assertEquals(screen, Phone.viewInt("screen"));
    }

    private static void back(int screen) throws Exception
    {
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(screen, Phone.viewInt("screen"));
    }

    @Test
    public void walksEveryScreenAndBackThenExitEndsTheMidlet() throws Exception
    {
        Phone.start();
        choose(1);
        choose(2);
        back(1);
        back(0);
        // Three downs from item 0 reach item 3, challenges, whose screen number equals the item.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        choose(3);
        back(0);
        Phone.press(Phone.DOWN);
        choose(4);
        back(0);
        // Back on the main menu leaves it on screen 0.
        back(0);
        // The main menu cursor is still on options (4), so one down reaches exit.
        Phone.press(Phone.DOWN);
        assertTrue(MIDletBridge.getCurrentMIDlet() == PoolCanvas.midlet);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> PoolCanvas.gameThread == null && MIDletBridge.getCurrentMIDlet() != PoolCanvas.midlet, 3000);
        assertEquals(7, PoolCanvas.scene);
    }
}
