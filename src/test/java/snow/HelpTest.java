/*
 * Opens the help page from the title with key 3 and checks that its six text lines fit within 20
 * px of the screen width, that the bar's text scrolls on its own, and that held keys scroll the
 * lines to both ends before fire goes back to the title.
 */
package snow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvevo.meat.DrawableGroup;
import com.zenvevo.meat.Sprite;

import org.junit.Test;

public class HelpTest {

    @Test
    public void keyThreeShowsTheHelpLinesThatScrollAndFireReturnsToTheTitle() throws Exception {
        final SnowMenuCanvas canvas = Phone.start();
        Phone.tap('3');
        Phone.waitFor("the help page", new Phone.Condition() {
            public boolean holds() throws Exception {
                Object page = Phone.get(canvas, "menuScreen");
                // The page counts as shown once it is built and the canvas has made it the current
                // screen.
                return page != null && page == Phone.get(canvas, "currentScreen");
            }
        });
        DrawableGroup page = (DrawableGroup) Phone.get(canvas, "menuScreen");
        final DrawableGroup lines = (DrawableGroup) Phone.get(canvas, "scrollArea");
        int count = 0;
        for (Sprite s = (Sprite) Phone.get(lines, "firstChild"); s != null; s = s.nextSibling) {
            assertTrue("wrapped to the screen", s.getWorldBounds()[2] <= canvas.getGameWidth() - 20);
            count++;
        }
        assertEquals("lines p1 to p6", 6, count);

        // The bar is the page's second child, and its own first child is the text that moves.
        Sprite bar = ((Sprite) Phone.get(page, "firstChild")).nextSibling;
        final Sprite text = (Sprite) Phone.get(bar, "firstChild");
        final int x = text.position[0];
        Phone.waitFor("the bar to scroll", new Phone.Condition() {
            public boolean holds() { return text.position[0] != x; }
        });

        Phone.hold(Phone.DOWN, 3000);
        // Scrolled fully down, the bottom of the lines rests 20 px above the game height.
        assertEquals("scrolled down to the last line", canvas.getGameHeight() - 20, lines.getBottom());
        Phone.hold(Phone.UP, 3000);
        assertEquals("scrolled back to the first line", 0, lines.position[1]);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the title", new Phone.Condition() {
            public boolean holds() throws Exception { return Phone.get(canvas, "titleScreen") != null; }
        });
    }
}
