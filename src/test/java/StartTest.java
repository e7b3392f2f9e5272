/*
 * Boots the phone from scratch and, while the scene is 0, polls every 20 ms to see which of the
 * three splash images is loaded at the current index. It then checks that all three were seen,
 * that scene 2 with screen 0 follows, and that player 4 reaches STARTED within the 3000 limit.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest
{
    @Test
    public void showsTheThreeSplashesThenTheMainMenuWithTitleMusic() throws Exception
    {
        Phone.boot();
        boolean[] shown = new boolean[3];
        while(PoolCanvas.scene == 0)
        {
            Image[] images = (Image[])Phone.field("splashImages");
            int index = Phone.intField("splashIndex");
            // The null checks cover the moments before the array or an image has been loaded.
            if(images != null && index < 3 && images[index] != null)
                shown[index] = true;
            Thread.sleep(20);
        }
        assertArrayEquals(new boolean[] {true, true, true}, shown);
        assertEquals(2, PoolCanvas.scene);
        assertEquals(0, Phone.viewInt("screen"));
        Phone.waitFor(() -> Phone.player(4).getState() == Player.STARTED, 3000);
    }
}
