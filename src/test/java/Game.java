import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

// Test helper: boots the game in MicroEmulator headless, the way the start does, and drives it
// through its canvas with the key codes the game reads.
final class Game
{
    // The soft keys as RaceCanvas.setKeyState reads them: -7 is fire, -6 is back.
    static final int FIRE = -7;
    static final int BACK = -6;
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;

    interface Condition
    {
        boolean holds();
    }

    // Starts the MIDlet once per test JVM; classes share the game's static state with the test.
    static void boot()
    {
        if (RaceCanvas.instance == null)
        {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "XtremeIgnition" });
        }
    }

    // Boots, then ends the game loop so that a test drives the game's classes alone.
    static void bootStopped() throws InterruptedException
    {
        boot();
        final Thread loop = RaceCanvas.gameThread;
        RaceCanvas.stopGame();
        loop.join();
    }

    // Polls until the condition holds, failing after a generous time-out.
    static void await(String what, Condition c)
    {
        final long end = System.currentTimeMillis() + 60000;

        while (!c.holds())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);

            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException ex)
            {
            }
        }
    }

    // Presses the key and holds it until the condition holds; a press that a state change
    // swallowed is repeated.
    static void press(int key, String what, Condition c)
    {
        final long end = System.currentTimeMillis() + 60000;

        while (true)
        {
            RaceCanvas.instance.keyPressed(key);
            final long give = System.currentTimeMillis() + 2000;

            while (!c.holds() && System.currentTimeMillis() < give)
            {
                Thread.yield();
            }

            RaceCanvas.instance.keyReleased(key);

            if (c.holds())
            {
                return;
            }

            assertTrue("timed out pressing for " + what, System.currentTimeMillis() < end);
        }
    }

    // Boots and waits until the title menu takes input.
    static void toTitle()
    {
        boot();
        press(FIRE, "the menu", () -> RaceCanvas.screenState == 2 && RaceCanvas.stateStep != 0);
        press(FIRE, "the logo split", () -> !RaceCanvas.showingIntro);
        await("the title menu", () -> !RaceCanvas.overlayOpen);
    }

    // Moves the menu cursor to 'target', one step a press.
    static void moveCursor(int target, int prev, int next)
    {
        while (RaceCanvas.menuCursor != target)
        {
            final int step = target > RaceCanvas.menuCursor ? 1 : -1;
            final int c = RaceCanvas.menuCursor + step;
            press(step > 0 ? next : prev, "cursor " + c, () -> RaceCanvas.menuCursor == c);
        }
    }

    // Moves the title cursor to 'item' and opens its page.
    static void openTitleItem(int item)
    {
        moveCursor(item, UP, DOWN);
        press(FIRE, "page " + (item + 1), () -> RaceCanvas.menuPage == item + 1);
    }

    // Waits for 'units' of game time (1/1024 s) in the current state.
    static void waitGameTime(int units)
    {
        final long start = RaceCanvas.stateTime;
        await(units + " units of game time", () -> RaceCanvas.stateTime - start >= units || RaceCanvas.stateTime < start);
    }

    // From the title menu, starts a race in mode 'slot' on 'track' with car 'car', all of them
    // open, and waits for the countdown.
    static void startRace(int slot, int track, int car)
    {
        openTitleItem(0);

        moveCursor(slot, UP, DOWN);

        press(FIRE, "track list", () -> RaceCanvas.menuPage == 9);

        moveCursor(track, LEFT, RIGHT);

        press(FIRE, "car list", () -> RaceCanvas.menuPage == 10);

        moveCursor(car, LEFT, RIGHT);

        press(FIRE, "the race", () -> RaceCanvas.screenState == 3);
        await("the countdown", () -> RaceCanvas.stateStep != 0 && RaceCanvas.raceTrack != null);
    }

    // Runs 'change' while the quit question holds the race still.
    static void whilePaused(Runnable change)
    {
        press(BACK, "the quit question", () -> RaceCanvas.overlayOpen);
        change.run();
        press(BACK, "the race again", () -> !RaceCanvas.overlayOpen);
    }
}
