import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// J2ME MIDlet for the game Xtreme Ignition.
public class XtremeIgnition extends MIDlet
{
    // RaceCanvas property.
    public RaceCanvas canvas = new RaceCanvas(this);
    // Indicate whether the MIDlet has been destroyed or not.
    private static boolean destroyed;
    // Indicate whether the MIDlet is running or not.
    private static boolean running = true;

    // Start this MIDlet.
    public final void startApp()
    {
        // running turns false only after destroyApp, so a later start request shows nothing.
        if (XtremeIgnition.running)
        {
            // Set it as current Displayable.
            Display.getDisplay(this).setCurrent(this.canvas);
            // Call RaceCanvas.startGame.
            this.canvas.startGame();
        }
    }

    // Pause this MIDlet.
    public final void pauseApp()
    {
        // Call RaceCanvas.stopGame.
        RaceCanvas.stopGame();
    }

    // Destroy the MIDlet.
    public final void destroyApp(boolean unconditional)
    {
        // The flag makes every destroy call after the first do nothing.
        if (!XtremeIgnition.destroyed)
        {
            XtremeIgnition.destroyed = true;

            // Call RaceCanvas.stopGame.
            RaceCanvas.stopGame();

            // Set the current Displayable to null.
            Display.getDisplay(this).setCurrent(null);

            // Notify that we were destroyed.
            this.notifyDestroyed();
            // These flags are static, so they keep their values for the life of the VM.
            XtremeIgnition.running = false;
        }
    }
}
