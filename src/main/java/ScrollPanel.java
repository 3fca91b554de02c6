/*
 * Base panel with its own vertical and horizontal scrollbars, placed by hand along the right and
 * bottom edges. Subclasses report scrollable ranges through getVerticalExtent and
 * getHorizontalExtent, may veto positions through acceptVerticalPosition and
 * acceptHorizontalPosition, and react in onVerticalScroll and onHorizontalScroll. reshape calls
 * updateScrollbars, which resets the ranges and steps, hides or disables bars with nothing to
 * scroll, then calls layout and repaint. Painting goes through paintClipped, which draws paint
 * into an offscreen image kept at the panel's size and copies it to the screen.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Scrollbar;

public class ScrollPanel extends Panel
{	protected Scrollbar verticalBar, horizontalBar;
    /**
     * The last positions accepted from the bars; each is reset to 0 when its extent is 0.
     */
    protected int verticalPosition, horizontalPosition;
    // true: a bar with nothing to scroll is disabled instead of hidden
    protected boolean disableIdleBars = false;
    /**
     * Height of the horizontal bar and the space it takes at the bottom in layout.
     */
    protected int barThickness = 15;
    /**
     * Width of the vertical bar and the space it takes on the right in layout.
     */
    protected int scrollbarWidth = 15;
    /**
     * When true, update and paintClipped draw through the offscreen image; when false,
     * paintClipped only requests a repaint.
     */
    protected boolean offscreenEnabled = true;
    /**
     * Read once in the constructor and used to pick the scrollbar values for each platform.
     */
    protected String osName;
    protected Image offscreenImage;

    /**
     * Paints the whole panel at once through getGraphics, and does nothing if no graphics context
     * exists yet.
     */
    public void paintAll() 
    {	Dimension dim = size();
        int width = dim.width;
        int height = dim.height;
        Graphics g = getGraphics();
        if (g != null) {
            paintClipped(g, 0, 0, width, height);
            g.dispose();
        }
    }

    public Dimension minimumSize() 
    {	return new Dimension(20, 20);
    }

    protected void onHorizontalScroll(int i) 
    {	repaint();
    }

    public ScrollPanel(boolean disableIdleBars) 
    { 
        this.disableIdleBars = disableIdleBars;
        verticalBar = new Scrollbar(Scrollbar.VERTICAL);
        horizontalBar = new Scrollbar(Scrollbar.HORIZONTAL);
        // With a null layout, the bars are placed only by the layout method here.
        setLayout(null);
        add(verticalBar);
        add(horizontalBar);
        osName = System.getProperty("os.name");		
    }

    public ScrollPanel() {
        this(false);
    }

    protected void onVerticalScroll(int i) 
    {	repaint();
    }

    /**
     * A result of 0 means there is nothing to scroll horizontally; subclasses override this to
     * give the range.
     */
    protected int getHorizontalExtent() 
    { 
        return 0;
    }

    public void hideVerticalBar() {
        getVerticalBar().hide();
    }

    public void hideHorizontalBar() {
        getHorizontalBar().hide();
    }

    protected void updateScrollbars() {
        int extent = getVerticalExtent();

        int hExtent = getHorizontalExtent();

        Scrollbar vBar = getVerticalBar();
        Scrollbar hBar = getHorizontalBar();

        // With an extent of 0, the bar is hidden, or disabled if disableIdleBars is set; the steps
        // below still run with a range of 0.
        if (extent == 0) {
            verticalPosition = 0;
            if (disableIdleBars) {
                vBar.disable();
            } else {
                vBar.hide();
            }
        }

        // The page step is a tenth of the extent, with a floor of 5: an extent of 200 gives 20,
        // and 30 gives 5.
        int pageIncrement = extent / 10;
        if (pageIncrement < 5) pageIncrement = 5;
        int i;
        if (osName.equals("Windows NT") || osName.equals("Windows 95")) {
            // On Windows the visible amount is set to 0.
            vBar.setValues(vBar.getValue(), 0, 0, extent);
        } else {
            // Elsewhere the current value is clamped into the range with a visible amount of 1: a
            // value of 80 with an extent of 50 becomes 50.
            i = vBar.getValue();
            if (i > extent) i = extent;
            vBar.setValues(i, 1, 0, extent);
        }
        vBar.setPageIncrement(pageIncrement);
        vBar.setLineIncrement(1);
        // Only a positive extent re-enables and re-shows a bar that was hidden or disabled above.
        if (extent > 0) vBar.enable();
        if (extent > 0) vBar.show();

        if (hExtent == 0) {
            horizontalPosition = 0;
            if (disableIdleBars) {
                hBar.disable();
            } else {
                hBar.hide();
            }
        }
        // Same steps as for the vertical bar, using the horizontal extent.
        pageIncrement = hExtent / 10;
        if (pageIncrement < 5) pageIncrement = 5;

        if (osName.equals("Windows NT") || osName.equals("Windows 95")) {
            hBar.setValues(hBar.getValue(), 0, 0, hExtent);
        } else {
            i = hBar.getValue();
            if (i > hExtent) i = hExtent;
            hBar.setValues(i, 1, 0, hExtent);
        }
        hBar.setPageIncrement(pageIncrement);
        hBar.setLineIncrement(1);
        if (hExtent > 0) hBar.enable();
        if (hExtent > 0) hBar.show();

        layout();
        repaint();
    }

    public boolean handleEvent(Event e) {
        switch (e.id) {
            case Event.SCROLL_LINE_UP:
            case Event.SCROLL_LINE_DOWN:
            case Event.SCROLL_PAGE_UP:
            case Event.SCROLL_PAGE_DOWN:
            case Event.SCROLL_ABSOLUTE:
                int i;
                // Scroll events from a non-vertical bar, or from any target that is not a
                // Scrollbar, are treated as horizontal.
                if (e.target instanceof Scrollbar
                        && ((Scrollbar) e.target).getOrientation() ==
                        Scrollbar.VERTICAL) {
                    i = getVerticalBar().getValue();
                    // The position is stored and the hook called only when accepted; the event is
                    // consumed either way.
                    if (acceptVerticalPosition(i)) {
                        verticalPosition = i;
                        onVerticalScroll(i);
                    }
                } else {
                    i = getHorizontalBar().getValue();
                    if (acceptHorizontalPosition(i)) {
                        horizontalPosition = i;
                        onHorizontalScroll(i);
                    }
                }
                return true;
            default:
                return super.handleEvent(e);
        }
    }

    public Scrollbar getHorizontalBar() {
        return horizontalBar;
    }

    public Scrollbar getVerticalBar() {
        return verticalBar;
    }

    public void setDisableIdleBars(boolean flag) {
        disableIdleBars = flag;
    }

    protected boolean acceptVerticalPosition(int i) {
        return true;
    }

    public void paintClipped(Graphics g, int x, int y, int width, int height) {
        Graphics offscreenGraphics;
        Dimension dim = size();
        if (osName.equalsIgnoreCase("macos")
                || osName.equalsIgnoreCase("mac os")) {
            System.out.println("");  
        }

        // An empty panel is skipped before createImage is asked for a zero-sized image.
        if (dim.width <= 0 || dim.height <= 0) {
            return;
        }

        try {
            if (offscreenEnabled && width > 0 && height > 0) {
                // The offscreen image is created when missing and rebuilt whenever its size no
                // longer matches the panel.
                if (offscreenImage == null) {
                    offscreenImage = createImage(dim.width, dim.height);
                } else {
                    int w = offscreenImage.getWidth(this);
                    int h = offscreenImage.getHeight(this);
                    if (w != dim.width || h != dim.height) {
                        offscreenImage = createImage(dim.width, dim.height);
                    }
                }
                offscreenGraphics = offscreenImage.getGraphics();
                offscreenGraphics.clipRect(x, y, width, height);
                offscreenGraphics.setFont(g.getFont());
                offscreenGraphics.setColor(getBackground());
                // The whole image is cleared to the background before paint draws; the clip limits
                // what is copied to g.
                offscreenGraphics.fillRect(0, 0, dim.width, dim.height);
                offscreenGraphics.setColor(g.getColor());
                paint(offscreenGraphics);
                g.clipRect(x, y, width, height);
                g.drawImage(offscreenImage, 0, 0, this);
                offscreenGraphics.dispose();
            } else if (!offscreenEnabled && width > 0 && height > 0) {
                repaint(x, y, width, height);
            }
        } catch (Exception e) {
            // Painting errors are ignored.
        }
    }

    protected boolean acceptHorizontalPosition(int i) {
        return true;
    }

    /**
     * Returns the current size once the panel has one, otherwise the 20 by 20 from minimumSize.
     */
    public Dimension preferredSize() {
        Dimension dim = size();
        if (dim.width > 0 && dim.height > 0) {
            return dim;
        } else {
            // Do not compute preferred size from sub-views.
            return minimumSize();
        }
    }

    protected int getVerticalExtent() {
        return 0;
    }

    public int getScrollbarWidth() {
        return scrollbarWidth;
    }

    public void reshape(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            // Empty sizes are ignored.
        } else {
            // A successful reshape recomputes the scrollbars, which in turn lays out and repaints
            // the panel.
            super.reshape(x, y, width, height);
            updateScrollbars();
        }
    }

    public int getBarThickness() {
        return barThickness;
    }

    public synchronized void layout() {
        Dimension dim = size();
        int width = dim.width;
        int height = dim.height;
        Component vBar = getVerticalBar();
        Component hBar = getHorizontalBar();

        // The horizontal bar spans the full width only when the vertical bar is hidden (idle, with
        // disableIdleBars off), and otherwise stops scrollbarWidth short; the vertical bar follows
        // the same rule. Example: a 300 by 200 panel with both bars gets the horizontal bar at y
        // 185 with width 285, and the vertical bar at x 285 with height 185.
        if (!disableIdleBars && getVerticalExtent() == 0) {
            hBar.reshape(0, height - barThickness, width, barThickness);
        } else {
            hBar.reshape(0, height - barThickness, width - scrollbarWidth,
                    barThickness);
        }
        if (!disableIdleBars && getHorizontalExtent() == 0) {
            vBar.reshape(width - scrollbarWidth, 0, scrollbarWidth, height);
        } else {
            vBar.reshape(width - scrollbarWidth, 0, scrollbarWidth,
                    height - barThickness);
        }
    }

    /**
     * Skips the default background clear while buffering, so the frame is drawn in one copy from
     * the offscreen image.
     */
    public void update(Graphics g) 
    {	if (offscreenEnabled) 
        { Dimension dim = size();
            int height = dim.height;
            paintClipped(g, 0, 0, dim.width, height);
        } 
        else 
        {	super.update(g);
        }
    }
}
