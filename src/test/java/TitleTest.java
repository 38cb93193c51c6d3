/*
 * Opens the title menu's third entry (state 3), backs out with the right soft key and checks the
 * cursor stays on row 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class TitleTest {
    @Test
    public void splashLeadsToTitleMenuAndAboutGoesBack() {
        Client.toTitle();
        Client.press(Client.DOWN, 2);
        Client.press(Client.FIRE);
        Client.waitState(3);
        Client.press(Client.RIGHT_SOFT);
        Client.waitState(1);
        assertEquals(2, ((Number) Client.get(Client.screen(), "menuIndex")).intValue());
    }
}
