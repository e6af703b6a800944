import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// Hiding the canvas: the game stands still until fire; showing it restarts the menu music.
public class HideShowTest
{
    @Test
    public void hiddenGameWaitsForFire()
    {
        Game.toTitle();
        RaceCanvas.instance.hideNotify();
        assertNull(RaceCanvas.musicPlayer);

        // Frames go on, game time does not.
        final long time = RaceCanvas.stateTime;
        final long frame = RaceCanvas.lastFrameTime;
        Game.await("frames", () -> RaceCanvas.lastFrameTime > frame + 500);
        assertEquals(time, RaceCanvas.stateTime);

        Game.press(Game.FIRE, "the game again", () -> !RaceCanvas.hidden);

        RaceCanvas.instance.showNotify();
        assertNotNull(RaceCanvas.musicPlayer);
    }
}
