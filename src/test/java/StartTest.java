import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

// The start: the splash, then the menu after its wait.
public class StartTest
{
    @Test
    public void splashThenMenu()
    {
        Game.boot();
        assertEquals(1, RaceCanvas.screenState);
        assertNotNull(RaceCanvas.splashImage);
        Game.await("the menu", () -> RaceCanvas.screenState == 2 && RaceCanvas.stateStep != 0);
        assertEquals(0, RaceCanvas.menuPage);
    }
}
