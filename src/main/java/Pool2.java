/*
 * Hosts the game: startApp creates the canvas once and shows it on every start or resume,
 * destroyApp stops its thread, and exitApp runs that before telling the host the MIDlet has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Pool2 extends MIDlet
{
    private PoolCanvas canvas;

    public void startApp()
    {
        if(canvas == null)
            canvas = new PoolCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        if(canvas != null)
            canvas.stopThread();
    }

    public void exitApp()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
