/*
 * Switching the display to a form pauses the game and stops the looping title music (player 4),
 * and switching back restarts it. In a practice game the same switch made while aiming comes back
 * unpaused in the pause menu (state 16), where fire resumes aiming.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class HideShowTest
{
    @Test
    public void leavingStopsTheSoundAndPausesTheGameComingBackGoesOn() throws Exception
    {
        Phone.start();
        Display display = Display.getDisplay(PoolCanvas.midlet);
        Form call = new Form("call");
        Phone.waitFor(() -> Phone.player(4).getState() == Player.STARTED, 3000);
        display.setCurrent(call);
        Phone.waitFor(() -> PoolCanvas.paused, 3000);
        assertNotEquals(Player.STARTED, Phone.player(4).getState());
        display.setCurrent(Phone.canvas);
        Phone.waitFor(() -> Phone.player(4).getState() == Player.STARTED, 3000);
        // a practice game, aiming
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> PoolCanvas.scene == 4 && Phone.state() == 26, 10000);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 3, 3000);
        display.setCurrent(call);
        Phone.waitFor(() -> PoolCanvas.paused, 3000);
        display.setCurrent(Phone.canvas);
        // Returning from the form lands in the pause menu rather than straight back in the shot.
        Phone.waitFor(() -> Phone.state() == 16, 3000);
        assertFalse(PoolCanvas.paused);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.state());
    }
}
