/*
 * Checks the tab panel and progress bar on their own, painting into off-screen images and handing
 * old-style AWT events straight to handleEvent. An owner panel counts the action events the tab
 * panel passes up, so a test can check how many selections a click posted.
 */
import java.awt.Event;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.*;

// Needs a display (xvfb-run). The tab panel is the one of the composer, preferences and find windows;
// the progress bar is the one of the loading window.
class ControlsTest {

    /**
     * Counts the action events that reach the owner panel.
     */
    private int actions;

    private TabPanel tabs(Panel... pages) {
        Panel owner = new Panel() {
            public boolean action(Event e, Object arg) {
                actions++;
                // Returning true marks the action as handled.
                return true;
            }
        };
        TabPanel tabs = new TabPanel(true);
        owner.add(tabs);
        tabs.resize(400, 300);
        for (int i = 0; i < pages.length; i++) {
            tabs.addTab("Tab " + i, pages[i]);
        }
        return tabs;
    }

    @Test
    void clickingATabPostsOneSelection() {
        TabPanel tabs = tabs(new Panel(), new Panel());
        tabs.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
        Rectangle second = tabs.getTabBounds(1, TabPanel.PLACEMENT_TOP);
        // The click lands 2 pixels inside the second tab's corner, whose bounds are read after a
        // paint.
        tabs.handleEvent(new Event(tabs, 0, Event.MOUSE_UP, second.x + 2, second.y + 2, 0, 0));
        assertEquals(1, tabs.getSelectedIndex());
        assertEquals(1, actions);
    }

    @Test
    void removingATabKeepsTheSelectionOnTheShownPage() {
        Panel first = new Panel(), second = new Panel(), third = new Panel();
        TabPanel tabs = tabs(first, second, third);
        tabs.setSelectedIndex(1);
        tabs.removeTab(0);
        // Removing the tab before the shown one moves the index down to 0 and keeps the same page
        // visible.
        assertEquals(0, tabs.getSelectedIndex());
        assertTrue(second.isVisible());
        tabs.removeTab(0);
        assertEquals(0, tabs.getSelectedIndex());
        assertFalse(second.isVisible());
        // Removing the shown page makes the next one, third, visible at index 0.
        assertTrue(third.isVisible());
    }

    @Test
    void progressBarPaintsAtItsPreferredWidth() {
        ProgressBar bar = new ProgressBar(0, 10);
        // Sized to its preferred size, which the paint call then draws at.
        bar.reshape(0, 0, bar.preferredSize().width, bar.preferredSize().height);
        bar.setValue(5);
        bar.paint(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).getGraphics());
    }
}
