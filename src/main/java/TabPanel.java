import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Hashtable;
import java.util.Vector;

public class TabPanel extends ScrollPanel {

  // Visual display options
  public final static int PLACEMENT_TOP      = 1;
  public final static int PLACEMENT_SLANTED  = 2;
  public final static int PLACEMENT_RIGHT    = 3;
  public final static int PLACEMENT_LEFT     = 4;
  public final static int PLACEMENT_BOTTOM   = 5;
  public final static int PLACEMENT_MULTIROW = 6;
  protected int placement = PLACEMENT_TOP;

  // Layout options and variables
  public int sideMargin = 10;              // Pixels free around the sides
  public int topMargin = 10;               // Pixels free around the top
  public int tabHeight = 20;               // Height of a tab (used on top anyway)
  public int startOffset = 25;             // Starting horizontal offset for tabs
  public int tabGap = 10;                  // Width of slant between tabs (in pixels)
  public int textPadding = 5;              // Free space around tab text (in pixels)
  int textHeight = 20;                     // Height of risen letters in text
  boolean dragging = false;                // Is the mouse dragging scroll box?
  int dragStartX;                          // Mouse x position when a drag began
  int[] tabRows;                           // Rows of current multi-row tabs

  // Slanted tab layout options and variables
  Polygon tabPolygon;                      // Polygon for slanted tabs
  int[] polyX;                             // Polygon x points
  int[] polyY;                             // Polygon y points
  protected Vector tabs = new Vector();    // All the current tabs
  Panel contentPanel;                      // Panel for layout of scrolling panel
  public int controlWidth = 80;            // Width of area to the left of scrollbars
  /**
   * Starts at 240 with the default controlWidth.
   */
  int sliderX = 3*controlWidth;            // Current absolute x position of grabber
  boolean scrollable = false;              // Currently can we scroll the tabs?
  int selectedIndex;                       // Which index is in front?
  int tabCount;                            // How many tabs do we have?
  int firstVisible;                        // What tab is at the left of the tabs
  int lastVisible;                         // What tab is currently visible
  int lastRow = 1;                         // What row number of tabs is the last (0-n)
  int lastNotified;                        // Most recent int sent via an Event
  boolean fireEvents = true;               // Not sure if we should be talking right now
  boolean hoverCursor = false;             // Is the mouse over the slider?
  boolean needsLayout = true;              // Widths computed yet?
  boolean compactLabels = false;           // Smush labels for vertical display?
  boolean sizeValid = false;               // Cached sizes ok?
  boolean hasOverflow = false;             // Do we have an overflow tab
  String osName = System.getProperty("os.name");    // What OS are we using?

  // The currently displayed panel
  Component currentPanel;

  // General font information
  Font tabFont = new Font("Dialog",Font.PLAIN,12);
  FontMetrics fontMetrics;
  Hashtable imageCache;
  Hashtable labelCache;

  public TabPanel(boolean topTabs) {
    // placement is already TOP here, and setPlacement ignores an unchanged value. Only false has
    // any effect, switching to slanted.
    this(PLACEMENT_TOP);
    if (topTabs)
      setPlacement(PLACEMENT_TOP);
    else
      setPlacement(PLACEMENT_SLANTED);
  }

  public TabPanel(int place) {
    placement = place;
    setLayout(new BorderLayout());
    // This runs before contentPanel exists, and the override returns early on a null contentPanel.
    setBackground(Color.lightGray);

    // Create a container panel to hold each tab panel
    contentPanel = new Panel();
    contentPanel.setLayout(null);
    contentPanel.setBackground(Color.white);
    add("Center",contentPanel);

    polyX = new int[4];
    polyY = new int[4];
    fontMetrics = getFontMetrics(tabFont);
    textHeight = fontMetrics.getHeight();
    setFont(tabFont);
    imageCache = new Hashtable(10);
    labelCache = new Hashtable(10);
  }

  // Apply a tab's saved vertical slider info to the bar
  protected boolean restoreVerticalBar(Scrollbar bar, int tabIndex) {
    TabItem tab = (TabItem)tabs.elementAt(tabIndex);
    return tab.applyVertical(bar);
  }

  // Apply a tab's saved horizontal slider info to the bar
  protected boolean restoreHorizontalBar(Scrollbar bar, int tabIndex) {
    TabItem tab = (TabItem)tabs.elementAt(tabIndex);
    return tab.applyHorizontal(bar);
  }

  // Save horizontal state for a tab
  protected void updateHScroll(int value, int visible, int minimum, int maximum, int index) {
    TabItem tab = (TabItem)tabs.elementAt(index);
    tab.setHorizontalValues(value, visible, minimum, maximum);
  }
  
  // Save vertical slider for a tab
  protected void updateVScroll(int value, int visible, int minimum, int maximum, int index) {
    TabItem tab = (TabItem)tabs.elementAt(index);
    tab.setVerticalValues(value, visible, minimum, maximum);
  }

  // Event handling
  public boolean handleEvent(Event e) {
    Rectangle bbox;
    size();

    switch (e.id) {
      case Event.MOUSE_DRAG: {
        if (dragging && e.x > controlWidth && Math.abs(e.x-dragStartX) > 1) {
          bbox = bounds();
          // The slider is kept between 41 and width-30. For example, with width 400, sliderX 240
          // and a drag of +50, it moves to 290.
          if (sliderX + e.x-dragStartX > 40 && sliderX + e.x-dragStartX <= bbox.width-30) {
            sliderX += e.x-dragStartX;
            // Resetting the start point makes each later delta incremental rather than measured
            // from the press.
            dragStartX = e.x;
            layoutScrollbars();
            int barHeight = getBarThickness();
            // Only the bottom strip right of controlWidth, the bar height plus 2, is repainted.
            Rectangle barRegion = new Rectangle(controlWidth,bbox.height-barHeight-2,bbox.width-controlWidth,barHeight+2);
            Graphics g = getGraphics();
            paintClipped(g,barRegion.x,barRegion.y,barRegion.width,barRegion.height);
            g.dispose();
          }
        }
        return true;
      }

      case Event.MOUSE_DOWN: {
        bbox = super.bounds();
        dragStartX = e.x;
        // The grabber hit box is 5 wide and 21 tall, starting 23 above the bottom. It must match
        // the box tested in MOUSE_MOVE.
        dragging = new Rectangle(sliderX,bbox.height-23,5,21).inside(e.x,e.y);
        return true;
      }

      case Event.MOUSE_MOVE: {
        bbox = super.bounds();
        Rectangle grab = new Rectangle(sliderX,bbox.height-23,5,21);
        if (grab.inside(e.x,e.y)) {
          if (!hoverCursor) {
            setFrameCursor(Frame.W_RESIZE_CURSOR);
            hoverCursor = true;
          }
        }
        if (!grab.inside(e.x,e.y)) {
          if (hoverCursor) {
            setFrameCursor(Frame.DEFAULT_CURSOR);
            hoverCursor = false;
          }
        }
        return true;
      }

      case Event.MOUSE_EXIT: {
        // The resize cursor stays while dragging even if the pointer leaves the panel.
        if (hoverCursor && !dragging) {
          setFrameCursor(Frame.DEFAULT_CURSOR);
          hoverCursor = false;
        }
        return true;
      }

      case Event.MOUSE_UP: {
        // Ignore releases over either scrollbar
        if (getVerticalBar().bounds().inside(e.x,e.y))
          return true;
        if (getHorizontalBar().bounds().inside(e.x,e.y))
          return true;

        // findTabAt has already changed selectedIndex when it returns a hit. The panel switch and
        // event happen only if that differs from the last index announced.
        if (!dragging && findTabAt(e.x,e.y) != -1) {
          if (lastNotified != selectedIndex) {
            scrollToSelected();
            repaint();
          }
        }
        // A release over either scrollbar returns above, so dragging is only cleared by a release
        // elsewhere.
        dragging = false;
        return true;
      }

      case Event.ACTION_EVENT:
        // Returning false lets the posted selection event travel on to the parent.
        return false;

      default: {
        return super.handleEvent(e);
      }
    }
  }

  synchronized void notifySelection() {
    // With no tabs nothing is repainted or announced. This covers removing the last tab, where
    // selectedIndex drops to -1.
    if (tabs.size() < 1)
      return;
    paintAll();
    if (fireEvents) {
      // Order matters: showPanel returns early while currentPanel is set, so the old panel must be
      // released first. Releasing also stores that tab's scrollbar state, in slanted mode only.
      synchronized (this) {
        releaseCurrentPanel(lastNotified);
        showPanel(((TabItem)tabs.elementAt(selectedIndex)).panel);
      }
      lastNotified = selectedIndex;
      Event event = new Event(this,Event.ACTION_EVENT,new Integer(selectedIndex));
      // Posts an ACTION_EVENT whose arg is the Integer index. This needs a parent, so it must run
      // only after the panel has been added to a container.
      getParent().postEvent(event);
    }
  }

  void scrollToSelected() {
    if (placement == PLACEMENT_TOP || placement == PLACEMENT_SLANTED) {
      // lastVisibleIndex is computed again after each step. Slanted mode scrolls even when
      // scrollable is false.
      while ((scrollable || placement == PLACEMENT_SLANTED) && selectedIndex >= lastVisibleIndex()) {
        firstVisible++;
      }
    }
    notifySelection();
  }

  // Walks back from the last tab to find the first index whose trailing tabs fill the tab area
  private int computeFirstVisible(int width) {

    tabCount = tabs.size();
    int gap = placement == PLACEMENT_SLANTED ? tabGap : 0;
    int maxLoc = placement == PLACEMENT_TOP ? width-controlWidth-2*sideMargin-startOffset : sliderX-controlWidth-5;
    int i = tabCount;
    int curX = 0;

    while (i > 0 && curX <= maxLoc) {
      i--;
      curX += ((TabItem)tabs.elementAt(i)).width+gap;
    }

    // The lower limit for first tab has been reached
    if (curX > maxLoc) {
      // If we have a valid tab index, use it
      if (i+1 < tabCount)
        return i+1;
      else
        return tabCount-1;
      
    } else {
      // All tabs fit
      return 0;
    }
  }

  // The lastVisibleIndex() and firstVisible indices are indices, 0>n,
  // of visible tabs... they are literally the first and last
  // complete tabs visible in the screen real estate currently given.
  int lastVisibleIndex() {
    Dimension dim = size();
    int lastIndex = tabs.size();
    int offset = placement == PLACEMENT_SLANTED ? tabGap : 0;
    int curX = 0;
    int maxLoc;

    if (placement == PLACEMENT_TOP) {
      maxLoc = dim.width-controlWidth-2*sideMargin-startOffset;
    } else {
      maxLoc = sliderX-controlWidth-5;
    }

    int i;
    // Returns one less than the first tab that does not fit. This is firstVisible-1 when the first
    // tab is too wide, and tabs.size(), not size-1, when all tabs fit. For example, with maxLoc
    // 100 and widths 40, 40, 40 it returns 1.
    for (i = firstVisible; i < lastIndex; i++) {
      int itemSize = ((TabItem)tabs.elementAt(i)).width;
      if (curX+itemSize > maxLoc)
        return i-1;
      else
        curX = curX+itemSize+offset;
    }

    return i;
  }

  public Dimension minimumSize() {
    return new Dimension(200,100);
  }

  // Add a panel with the specified tab title to the interface
  public void addTab(String title, Panel panel) {
    addTab(title,-1,panel);
  }

  public void addTab(String title, int imageSlot, Panel panel) {

    Graphics g = getGraphics();
    Image image = getImage(imageSlot);
    int width = 0;

    if (g != null) {
      fontMetrics = getFontMetrics(g.getFont());
      // For example, text 60 wide with padding 5 gives 70, and a 16-pixel image adds 19 for 89.
      // Without a Graphics the width stays 0 until computeTabWidths runs.
      width = fontMetrics.stringWidth(title) + 2*textPadding;
      if (image != null)
        width += image.getWidth(this) + 3;
      g.dispose();
    }

    tabs.addElement(new TabItem(panel,title,width,imageSlot));
    sizeValid = false;
    // Only the first panel added becomes visible. Later ones are parented and hidden.
    showPanel(panel);
  }

  // Remove the tab at the given index
  public synchronized void removeTab(int index) {
    if (index < 0 || index >= tabs.size())
      return;
    tabs.removeElement(tabs.elementAt(index));
    // Tabs after the removed one shift down, so both indices follow them.
    if (index < selectedIndex) {
      selectedIndex--;
      lastNotified--;
    } else if (index == selectedIndex) {
      // Removing the selected last tab selects the new last tab. The list may also be empty.
      if (selectedIndex >= tabs.size())
        selectedIndex = tabs.size()-1;
      notifySelection();
    }
    repaint();
  }

  public void onHorizontalScroll(int scrollType) {
    offsetPanelHorizontal();
  }

  public void onVerticalScroll(int scrollType) {
    offsetPanelVertical();
  }

  public void layout() {
    if (placement == PLACEMENT_SLANTED)
      layoutScrollbars();
  }

  // Scrollbars are only managed in slanted mode
  protected void updateScrollbars() {
    if (placement == PLACEMENT_SLANTED)
      super.updateScrollbars();
  }

  // Moves the panel according to the current position of the vertical scrollbar.
  private void offsetPanelVertical() {
    Scrollbar bar = getVerticalBar();
    Point panelLoc = currentPanel.location();
    int vval = bar.getValue();
    currentPanel.move(panelLoc.x,-vval);
  }

  // Moves the panel according to the current position of the horizontal scrollbar.
  private void offsetPanelHorizontal() {
    Scrollbar bar = getHorizontalBar();
    Point panelLoc = currentPanel.location();
    int hval = bar.getValue();
    currentPanel.move(-hval,panelLoc.y);
  }

  // Return the horizontal scroll extent needed by the current panel
  public int getHorizontalExtent() {
    if (currentPanel == null)
      return 0;
    // For example, a panel 600 wide in a 400-wide tab panel gives an extent of 250. The result is
    // never negative.
    int val = currentPanel.size().width-size().width+50;
    if (val > 0)
      return val;
    else
      return 0;
  }

  // Return the vertical scroll extent needed by the current panel
  public int getVerticalExtent() {
    if (currentPanel == null)
      return 0;
    int val = currentPanel.size().height-size().height+50;
    if (val > 0)
      return val;
    else
      return 0;
  }

  /**
   * Without a Graphics, meaning no peer yet, widths are left as they are. The reshape re-places
   * the current panel and, in multi-row mode, redoes the rows with the new widths.
   */
  public void computeTabWidths() {
    Graphics g = getGraphics();
    if (g == null)
      return;
    int count = tabs.size();
    for (int i = 0; i < count; i++) {
      // Get the label
      String label = ((TabItem)tabs.elementAt(i)).label;
      Image image = getImage(((TabItem)tabs.elementAt(i)).imageSlot);

      // Compute tab size
      fontMetrics = getFontMetrics(g.getFont());
      int width = fontMetrics.stringWidth(label) + 2*textPadding;
      if (image != null)
        width += image.getWidth(this) + 3;

      // Save the widths
      ((TabItem)tabs.elementAt(i)).width = width;
    }
    g.dispose();
    Rectangle box = bounds();
    reshape(box.x,box.y,box.width,box.height);
    sizeValid = true;
  }

  // Main paint method: card panel tabs (top, left, right, bottom)
  public void paint(Graphics g) {
    g.setColor(getBackground());
    g.fillRect(0,0,size().width,size().height);

    if (needsLayout) {
      // The flag is cleared before measuring because measureTabs may set it again for images still
      // loading.
      needsLayout = false;
      measureTabs();
    }

    switch (placement) {
      case PLACEMENT_TOP: {
        paintTopTabs(g);
        break;
      }
      case PLACEMENT_SLANTED: {
        paintSlantedTabs(g);
        break;
      }
      case PLACEMENT_MULTIROW: {
        paintMultiRowTabs(g);
        break;
      }
      case PLACEMENT_RIGHT: {
        paintRightTabs(g);
        break;
      }
      case PLACEMENT_LEFT: {
        paintLeftTabs(g);
        break;
      }
      case PLACEMENT_BOTTOM: {
        paintBottomTabs(g);
      }
    }
  }

  // Resize the panel and place the current tab panel for the placement
  public void reshape(int x, int y, int width, int height) {
    super.reshape(x,y,width,height);

    switch (placement) {
      case PLACEMENT_TOP: {
        if (currentPanel != null)
          currentPanel.reshape(sideMargin+1,topMargin+tabHeight+2,width-2*sideMargin-2,height-2*topMargin-tabHeight-4);
        break;
      }

      case PLACEMENT_SLANTED: {
        getBarThickness();
        break;
      }

      case PLACEMENT_RIGHT: {
        measureTabs();
        if (currentPanel != null)
          currentPanel.reshape(sideMargin+1,topMargin+1,width-2*sideMargin-tabHeight-2,height-2*topMargin-2);
        break;
      }

      case PLACEMENT_LEFT: {
        measureTabs();
        if (currentPanel != null)
          currentPanel.reshape(sideMargin+tabHeight+1,topMargin+1,width-2*sideMargin-tabHeight-2,height-2*topMargin-2);
        break;
      }

      case PLACEMENT_BOTTOM: {
        measureTabs();
        if (currentPanel != null)
          currentPanel.reshape(sideMargin+1,topMargin+1,width-2*sideMargin-2,height-2*topMargin-tabHeight-2);
        break;
      }

      case PLACEMENT_MULTIROW: {
        // Assign rows from the last tab backwards
        lastRow = 0;
        int rowX = startOffset;
        tabCount = tabs.size();
        tabRows = new int[tabCount];
        for (int i = tabCount-1; i >= 0; i--) {
          int w = ((TabItem)tabs.elementAt(i)).width;
          if (rowX+w > width-startOffset) {
            rowX = startOffset;
            lastRow++;
          }
          tabRows[i] = lastRow;
          // The +1 gap matches the x+w+1 step used when painting multi-row tabs.
          rowX = rowX+w+1;
        }
        if (currentPanel != null)
          currentPanel.reshape(sideMargin+1,topMargin+(lastRow+1)*tabHeight+2,width-2*sideMargin-2,height-2*topMargin-(lastRow+1)*tabHeight-6);
        break;
      }

      default:
        break;
    }

    // Only slanted mode shows and manages the scrollbars.
    if (placement == PLACEMENT_SLANTED) {
      setDisableIdleBars(true);
      getHorizontalBar().show();
      getVerticalBar().show();
    } else {
      setDisableIdleBars(false);
      getHorizontalBar().hide();
      getVerticalBar().hide();
    }
    repaint();
  }

  // A method to draw a slanted tab with the given info
  private void drawSlantedTab(Graphics g, Color color, int x, int w, int y, int h, TabItem tabItem) {

    // Fill the tab polygon
    polyX[0] = x;
    polyY[0] = y;
    polyX[1] = x+w+2*tabGap;
    polyY[1] = y;
    polyX[2] = x+w+tabGap;
    polyY[2] = y+h-1;
    polyX[3] = x+tabGap;
    polyY[3] = y+h-1;
    tabPolygon = new Polygon(polyX,polyY,4);
    g.setColor(color);
    g.fillPolygon(tabPolygon);
    g.setColor(Color.black);

    // Actually draw the plain tab text
    g.drawString(tabItem.label,x+tabGap,y+textHeight-3);

    // Outline the tab
    g.drawLine(x,y,x+tabGap,y+h);
    g.drawLine(x+tabGap,y+h,x+w+tabGap,y+h);
    g.drawLine(x+w+tabGap,y+h,x+w+2*tabGap,y);
  }

  // Draw the default slanted tabs
  protected void paintSlantedTabs(Graphics g) {
    Dimension d = size();
    int firstLoc = 0;
    int theWidth = 0;

    // Skip if no tabs are installed yet
    tabCount = tabs.size();
    if (tabCount == 0)
      return;

    // Compute the initial tab locations, etc.
    int x = controlWidth;

    // Compute rest of tab locations and paint their slats & locations
    hasOverflow = false;
    Component vertical = getVerticalBar();
    Component horizontal = getHorizontalBar();
    int lineLoc = size().height-horizontal.size().height-2;
    for (int i = firstVisible; i < tabCount; i++) {
      TabItem tabItem = (TabItem)tabs.elementAt(i);
      int w = tabItem.width;

      // If the tab isn't visible, don't draw it
      if (x+w+2*tabGap > size().width-vertical.size().width)
        break;

      // Is this the last tab we can fully see?
      if (x < size().width-horizontal.size().width-vertical.size().width && x+w+2*tabGap > size().width-horizontal.size().width-vertical.size().width) {
        lastVisible = i;
        hasOverflow = true;
      }

      // Draw the tab as white or gray
      if (i != selectedIndex) {
        drawSlantedTab(g,Color.lightGray,x,w,lineLoc,horizontal.size().height-1,tabItem);
      } else {
        firstLoc = x;
        theWidth = w;
      }
      // Tabs step by w+tabGap, so neighbouring slants overlap by one gap.
      x = x+w+tabGap;
    }

    // The horizontal line under the tabs
    g.setColor(Color.black);
    g.drawLine(2,lineLoc,size().width-4,lineLoc);

    // Now draw the selected panel last so it's in front
    if (firstLoc > 0 && firstLoc+theWidth+2*tabGap <= size().width-vertical.size().width)
      drawSlantedTab(g,Color.white,firstLoc,theWidth,lineLoc,horizontal.size().height-1,(TabItem)tabs.elementAt(selectedIndex));

    // The frame around the whole bit
    g.setColor(Color.lightGray);
    g.draw3DRect(0,0,d.width-1,d.height-1,false);
    g.drawRect(1,1,d.width-3,d.height-3);
    g.setColor(Color.black);
    g.drawLine(1,1,d.width-2,1);
    g.drawLine(1,1,1,d.height-3);

    // The grabber box
    g.setColor(getBackground());
    int barHeight = getBarThickness();
    g.fillRect(sliderX,d.height-barHeight-2,5,barHeight);
    g.setColor(Color.black);
    g.drawRect(sliderX,d.height-barHeight-2,5,barHeight-1);
  }

  protected void drawTabFrame(Graphics g, TabItem tabItem, int x, int y, int w, int h, int cutSide, boolean front) {

    // Clear the canvas first
    g.setColor(Color.lightGray);
    g.fillRect(x,y,w,h);

    g.setColor(Color.white);
    // cutSide leaves one edge open so the tab joins the frame. SLANTED drops the top highlight,
    // RIGHT the left one, TOP the bottom shadow and LEFT the right shadow, while -1 draws every
    // edge.
    if (cutSide != PLACEMENT_SLANTED)
      g.drawLine(x+1,y,x+w-2,y);
    if (cutSide != PLACEMENT_RIGHT)
      g.drawLine(x,y+1,x,y+h-2);
    g.setColor(Color.gray);
    if (cutSide != PLACEMENT_TOP)
      g.drawLine(x+1,y+h-1,x+w-1,y+h-1);
    if (cutSide != PLACEMENT_LEFT)
      g.drawLine(x+w-1,y+1,x+w-1,y+h-1);
    g.setColor(Color.black);
    if (cutSide != PLACEMENT_TOP)
      g.drawLine(x+2,y+h,x+w-1,y+h);
    if (cutSide != PLACEMENT_LEFT)
      g.drawLine(x+w,y+2,x+w,y+h-1);

    // Now paint your tab label and icon
    if (tabItem != null)
      drawTabContent(g,tabItem,x,y,w,h,cutSide,front);
  }

  private void drawTabContent(Graphics g, TabItem tabItem, int x, int y, int w, int h, int cutSide, boolean front) {
    String label = tabItem.label;
    Image image = getImage(tabItem.imageSlot);
    int imageHeight = 0;
    int imageWidth = 0;

    // If we have an image for this tab, draw it in place
    if (image != null) {
      // Side tabs stack the image above the label, with 3 pixels after it. Other tabs put the
      // image left of the label.
      if (cutSide == PLACEMENT_LEFT || cutSide == PLACEMENT_RIGHT) {
        imageHeight = image.getHeight(this)+3;
        imageWidth = image.getWidth(this);
        g.drawImage(image,x+w/2-imageWidth/2,y+textPadding,this);
      } else {
        imageHeight = image.getHeight(this);
        imageWidth = image.getWidth(this)+3;
        g.drawImage(image,x+textPadding,y+h/2-imageHeight/2,this);
      }
    }

    // Compact tabs show only the image.
    if (compactLabels)
      return;

    // Rotate the label for side tabs
    if (cutSide == PLACEMENT_LEFT || cutSide == PLACEMENT_RIGHT) {
      drawRotatedLabel(g,label,x+2,y+textPadding+imageHeight,w-4,h-2*textPadding-imageHeight,front);
    } else {
      int fontHeight = getFontMetrics(g.getFont()).getHeight();
      g.drawString(label,x+textPadding+imageWidth,y+h/2+fontHeight/2-3);
    }
  }

  protected boolean showPanel(Panel panel) {
    Dimension dim = size();
    if (panel == null)
      return false;

    if (placement != PLACEMENT_SLANTED) {
      // Non-slanted panels go into this container's BorderLayout center. Slanted panels go into
      // contentPanel, which has a null layout and is positioned by reshape.
      if (panel.getParent() != this) {
        add("Center",panel);
        panel.hide();
      }
    } else {
      if (panel.getParent() != contentPanel) {
        contentPanel.add("Center",panel);
        panel.hide();
      }
    }

    // Only the first panel shown becomes current. Any panel offered while one is current is just
    // parented and hidden, and false is returned.
    if (currentPanel != null)
      return false;
    currentPanel = panel;

    switch (placement) {
      case PLACEMENT_MULTIROW: {
        currentPanel.reshape(sideMargin+1,topMargin+(lastRow+1)*tabHeight+2,dim.width-2*sideMargin-2,dim.height-2*topMargin-(lastRow+1)*tabHeight-6);
        break;
      }

      case PLACEMENT_TOP: {
        currentPanel.reshape(sideMargin+1,topMargin+tabHeight,dim.width-2*sideMargin-1,dim.height-2*topMargin-tabHeight-2);
        break;
      }

      case PLACEMENT_RIGHT: {
        currentPanel.reshape(sideMargin+1,topMargin+1,dim.width-2*sideMargin-tabHeight-2,dim.height-2*topMargin-2);
        break;
      }

      case PLACEMENT_LEFT: {
        currentPanel.reshape(sideMargin+tabHeight+1,topMargin+1,dim.width-2*sideMargin-tabHeight-2,dim.height-2*topMargin-2);
        break;
      }

      case PLACEMENT_BOTTOM: {
        if (currentPanel != null)
          currentPanel.reshape(sideMargin+1,topMargin+1,dim.width-2*sideMargin-2,dim.height-2*topMargin-tabHeight-2);
        break;
      }

      default:
        break;
    }

    panel.validate();
    panel.show();
    panel.requestFocus();

    // The tab's saved scrollbar values are used first. Fresh ones are computed only if restoring
    // fails.
    if (!restoreScrollbars(getSelectedIndex()))
      updateScrollbars();

    return true;
  }

  /**
   * Returns false when no panel is current. The scroll state is saved only in slanted mode and for
   * an index in range.
   */
  protected boolean releaseCurrentPanel(int tabIndex) {
    if (currentPanel == null)
      return false;
    currentPanel.hide();
    currentPanel = null;

    // For the index in question, save updated values
    if (tabIndex >= 0 && tabIndex < tabs.size() && placement == PLACEMENT_SLANTED) {
      Scrollbar bar = getHorizontalBar();
      updateHScroll(bar.getValue(),bar.getVisible(),bar.getMinimum(),bar.getMaximum(),tabIndex);
      bar = getVerticalBar();
      updateVScroll(bar.getValue(),bar.getVisible(),bar.getMinimum(),bar.getMaximum(),tabIndex);
    }
    return true;
  }

  // Paint method for top tabs
  protected void paintTopTabs(Graphics g) {
    Dimension d = size();
    int firstLoc = 0;

    // Compute the initial tab locations, etc.
    int x = startOffset;
    int y = topMargin;

    // Skip if no tabs are installed yet
    tabCount = tabs.size();
    if (tabCount == 0)
      return;

    // Empty out the image area for the card panels
    g.setColor(getBackground());
    g.fillRect(sideMargin,topMargin-2,d.width-2*sideMargin,tabHeight+5);

    // Compute the first tab location and paint it
    lastVisible = 0;
    for (int i = firstVisible; i < tabCount; i++) {
      int w = ((TabItem)tabs.elementAt(i)).width;

      // When scrollable, controlWidth is kept free to the right of the tabs.
      if ((scrollable && x+w > d.width-controlWidth-2*sideMargin) || (!scrollable && x+w > d.width-2*sideMargin)) {
        // A first tab that does not fit leaves lastVisible at firstVisible-1, so the selected tab
        // is not brought to the front.
        if (i == firstVisible)
          lastVisible = i-1;
        break;
      }

      // Paint the tab
      drawTab(g,(TabItem)tabs.elementAt(i),x,topMargin,w,tabHeight-3,PLACEMENT_TOP,false);

      if (i == selectedIndex) {
        firstLoc = x;
      }
      lastVisible = i;
      x = x+w+1;
    }

    // Now draw an overflow tab if it exists
    if (scrollable && firstVisible < computeFirstVisible(d.width) && tabs.size() > lastVisible+1) {
      hasOverflow = true;
      drawOverflowTab(g,(TabItem)tabs.elementAt(lastVisible+1),x,topMargin,d.width-controlWidth-2*sideMargin-x,tabHeight-1,PLACEMENT_TOP);
    } else {
      hasOverflow = false;
    }

    // Compute and draw the frame around the whole bit
    drawTabFrame(g,null,sideMargin-1,y+tabHeight-2,d.width-2*sideMargin+2,d.height-2*topMargin-tabHeight+1,-1,false);

    // Now paint the front-most tab
    int w = ((TabItem)tabs.elementAt(selectedIndex)).width;
    if (selectedIndex >= firstVisible && selectedIndex <= lastVisible)
      drawTab(g,(TabItem)tabs.elementAt(selectedIndex),firstLoc-2,y-2,w+2,tabHeight-1,PLACEMENT_TOP,true);
  }

  protected void paintLeftTabs(Graphics g) {
    Dimension d = size();
    int firstLoc = 0;

    // Compute the initial tab locations, etc.
    int x = sideMargin;
    int y = startOffset;

    // Skip if no tabs are installed yet
    tabCount = tabs.size();
    if (tabCount == 0)
      return;

    // Compute the first tab location and paint it
    lastVisible = 0;
    for (int i = firstVisible; i < tabCount; i++) {
      int h = ((TabItem)tabs.elementAt(i)).width;
      if (topMargin+y+h > d.height-topMargin)
        break;

      drawTab(g,(TabItem)tabs.elementAt(i),x,topMargin+y,tabHeight,h,PLACEMENT_LEFT,false);
      if (i == selectedIndex) {
        firstLoc = y;
      }
      lastVisible = i;
      y = y+h+1;
    }

    // Compute and draw the frame around the whole bit
    drawTabFrame(g,null,sideMargin+tabHeight-1,topMargin,d.width-2*sideMargin-tabHeight+2,d.height-2*topMargin,-1,false);

    // Now paint the front-most tab
    int w = ((TabItem)tabs.elementAt(selectedIndex)).width;
    if (selectedIndex >= firstVisible && selectedIndex <= lastVisible)
      drawTab(g,(TabItem)tabs.elementAt(selectedIndex),sideMargin-2,topMargin+firstLoc-2,tabHeight+2,w+3,PLACEMENT_LEFT,true);
  }

  protected void paintMultiRowTabs(Graphics g) {

    if (!sizeValid)
      computeTabWidths();

    Dimension d = size();
    int firstLoc = 0;

    // Compute the initial tab locations, etc.
    int x = startOffset;
    int y = topMargin;

    // Skip if no tabs are installed yet
    tabCount = tabs.size();
    if (tabCount == 0)
      return;

    // Empty out the image area for the card panels
    g.setColor(getBackground());
    g.fillRect(sideMargin,topMargin-2,d.width-2*sideMargin,tabHeight+5);

    for (int row = 0; row <= lastRow; row++) {
      for (int i = 0; i < tabCount; i++) {
        int w = ((TabItem)tabs.elementAt(i)).width;
        y = topMargin+row*tabHeight;

        // Is this tab on the current row?
        if (tabRows[i] == row) {

          // Last tab in this row needs to be extended to fill the full width
          if (i == tabCount-1 || tabRows[i+1] != row) {
            // The last tab of each row is stretched to the right edge, minus startOffset. For
            // example, x 227 on a width of 300 gives w 48.
            w = d.width-x-startOffset;
          }

          // Paint the tab
          if (i != selectedIndex)
            drawTab(g,(TabItem)tabs.elementAt(i),x,y,w,tabHeight-2,PLACEMENT_TOP,false);

          if (i == selectedIndex) {
            firstLoc = x;
          }

          x = x+w+1;
        }
      }
      x = startOffset;
    }

    // Compute and draw the frame around the whole bit
    drawTabFrame(g,null,sideMargin-1,y+tabHeight-2,d.width-2*sideMargin+2,d.height-topMargin-y-tabHeight+2,-1,false);

    // Now paint the front-most tab
    int w = ((TabItem)tabs.elementAt(selectedIndex)).width;
    if (selectedIndex == tabCount-1 || tabRows[selectedIndex+1] != tabRows[selectedIndex]) {
      w = d.width-firstLoc-startOffset;
    }
    if (selectedIndex >= firstVisible)
      drawTab(g,(TabItem)tabs.elementAt(selectedIndex),firstLoc-2,topMargin+tabRows[selectedIndex]*tabHeight-2,w+2,tabHeight-1,PLACEMENT_TOP,true);
  }

  protected void paintRightTabs(Graphics g) {
    Dimension d = size();
    int firstLoc = 0;

    // Compute the initial tab locations, etc.
    int y = startOffset;

    // Skip if no tabs are installed yet
    tabCount = tabs.size();
    if (tabCount == 0)
      return;

    // Compute the first tab location and paint it
    lastVisible = 0;
    for (int i = firstVisible; i < tabCount; i++) {
      int h = ((TabItem)tabs.elementAt(i)).width;
      if (topMargin+y+h > d.height-topMargin)
        break;

      drawTab(g,(TabItem)tabs.elementAt(i),d.width-tabHeight-sideMargin-1,topMargin+y,tabHeight,h,PLACEMENT_RIGHT,false);
      if (i == selectedIndex) {
        firstLoc = y;
      }
      lastVisible = i;
      y = y+h+1;
    }

    // Compute and draw the frame around the whole bit
    drawTabFrame(g,null,sideMargin-1,topMargin,d.width-2*sideMargin-tabHeight+1,d.height-2*topMargin,-1,false);

    // Now paint the front-most tab
    int w = ((TabItem)tabs.elementAt(selectedIndex)).width;
    if (selectedIndex >= firstVisible && selectedIndex <= lastVisible)
      drawTab(g,(TabItem)tabs.elementAt(selectedIndex),d.width-tabHeight-sideMargin-1,topMargin+firstLoc-2,tabHeight+2,w+3,PLACEMENT_RIGHT,true);
  }

  protected void paintBottomTabs(Graphics g) {
    Dimension d = size();
    int firstLoc = 0;

    // Compute the initial tab locations, etc.
    int x = startOffset;
    int y = d.height-tabHeight-topMargin;

    // Skip if no tabs are installed yet
    tabCount = tabs.size();
    if (tabCount == 0)
      return;

    // Compute the first tab location and paint it
    lastVisible = 0;
    for (int i = firstVisible; i < tabCount; i++) {
      int w = ((TabItem)tabs.elementAt(i)).width;

      if (x+w > d.width-2*sideMargin) {
        if (i == firstVisible)
          lastVisible = i-1;
        break;
      }

      // The slanted cut side draws a tab hanging below the frame
      drawTab(g,(TabItem)tabs.elementAt(i),x,y,w,tabHeight-3,PLACEMENT_SLANTED,false);
      if (i == selectedIndex) {
        firstLoc = x;
      }
      lastVisible = i;
      x = x+w+1;
    }

    // Compute and draw the frame around the whole bit
    drawTabFrame(g,null,sideMargin-1,topMargin-1,d.width-2*sideMargin+2,d.height-2*topMargin-tabHeight+2,-1,false);

    // Now paint the front-most tab
    int w = ((TabItem)tabs.elementAt(selectedIndex)).width;
    if (selectedIndex >= firstVisible && selectedIndex <= lastVisible)
      drawTab(g,(TabItem)tabs.elementAt(selectedIndex),firstLoc-2,y+1,w+2,tabHeight-1,PLACEMENT_SLANTED,true);
  }

  // Compute the sizes of all the tabs in the interface
  private void measureTabs() {

    fontMetrics = getFontMetrics(getFont());
    int tabWidth = 0;
    compactLabels = false;

    // For every tab having these display attributes, compute
    // its innards
    for (int i = 0; i < tabs.size(); i++) {
      TabItem tabItem = (TabItem)tabs.elementAt(i);
      String label = tabItem.label;
      Image image = getImage(tabItem.imageSlot);

      // Compute tab size
      int width = fontMetrics.stringWidth(label) + 2*textPadding;
      if (image != null) {
        width += image.getWidth(this) + 3;
        // An image that is not loaded yet reports width 0 or less. Setting needsLayout makes the
        // next paint measure again once the width is known.
        if (image.getWidth(this) <= 0)
          needsLayout = true;
      }

      // Save the widths
      tabItem.width = width;
      tabWidth += width;
    }

    // Compact text if necessary
    if ((placement == PLACEMENT_LEFT || placement == PLACEMENT_RIGHT) && tabWidth > size().height-3*topMargin-startOffset ||
          placement == PLACEMENT_BOTTOM && tabWidth > size().width-3*sideMargin-startOffset) {
      for (int i = 0; i < tabs.size(); i++) {
        TabItem tabItem = (TabItem)tabs.elementAt(i);
        Image image = getImage(tabItem.imageSlot);
        // In compact mode a tab is only the padding plus the image extent along the tab axis, so
        // it is 10 pixels when there is no image.
        int width = 2*textPadding;
        if (image != null) {
          if (placement == PLACEMENT_BOTTOM)
            width += image.getWidth(this);
          else
            width += image.getHeight(this);
        }
        tabItem.width = width;
      }
      compactLabels = true;
    }
  }

  // Draw the outline of a tab at the appropriate spot
  protected void drawTab(Graphics g, TabItem tabItem, int x, int y, int w, int h, int cutSide, boolean front) {

    // Bottom tabs pass PLACEMENT_SLANTED as their cut side. Any other value draws nothing.
    switch (cutSide) {
      case PLACEMENT_TOP:
        // The extra 2 pixels of height let the tab overlap the frame's top line.
        drawTabFrame(g,tabItem,x,y,w,h+2,PLACEMENT_TOP,front);
        break;

      case PLACEMENT_SLANTED:
        drawTabFrame(g,tabItem,x,y-2,w,h+2,PLACEMENT_SLANTED,front);
        break;

      case PLACEMENT_RIGHT:
        drawTabFrame(g,tabItem,x-2,y,w+2,h,PLACEMENT_RIGHT,front);
        break;

      case PLACEMENT_LEFT:
        drawTabFrame(g,tabItem,x-2,y,w+2,h,PLACEMENT_LEFT,front);
        break;

      default:
        break;
    }
  }

  // Draw the overflow tab at the appropriate spot
  protected void drawOverflowTab(Graphics g, TabItem tabItem, int x, int y, int w, int h, int cutSide) {
    g.setColor(Color.lightGray);
    g.fillRect(x,y,w,h+2);

    // The frame
    g.setColor(Color.white);
    g.drawLine(x,y,x+w,y);
    g.drawLine(x,y,x,y+h);
    g.setColor(Color.black);
    g.drawArc(x+w-1,y,5,h-1,-45,150);

    // Image and string for tab
    Image image = getImage(tabItem.imageSlot);
    int imageHeight = 0;
    int imageWidth = 0;
    String label = tabItem.label;

    if (image != null) {
      imageWidth = image.getWidth(this);
      imageHeight = image.getHeight(this);
      if (imageWidth < w-2*textPadding)
        g.drawImage(image,x+textPadding,y+h/2-imageHeight/2,this);
    }

    // Figure out how many chars can be stuck in the rectangle
    int maxIndex = 0;
    // Finds the first prefix that is too wide, then steps back one character so the text fits. If
    // no prefix is too wide, the whole label is drawn.
    for (maxIndex = 0; maxIndex < label.length(); maxIndex++) {
      if (fontMetrics.stringWidth(label.substring(0,maxIndex)) > w-2*textPadding-imageWidth-3)
        break;
    }

    // Now draw it
    if (maxIndex > 0 && maxIndex < label.length())
      maxIndex--;
    if (image != null)
      x += imageWidth+3;
    g.drawString(label.substring(0,maxIndex),x+textPadding,y+h/2+textHeight/2-3);
  }

  void setFrameCursor(int cursor) {

    // Outside those two OS names, any non-default cursor is replaced by MOVE_CURSOR.
    if (!osName.equals("Windows NT") && !osName.equals("Windows 95") && cursor != Frame.DEFAULT_CURSOR) {
      cursor = Frame.MOVE_CURSOR;
    }

    Component parent = getParent();
    if (parent == null)
      return;
    Container theFrame = null;
    // Walks to the topmost container. If that is not a Frame, the cursor change is silently
    // skipped.
    while (parent != null) {
      theFrame = (Container)parent;
      parent = parent.getParent();
    }
    try {
      ((Frame)theFrame).setCursor(cursor);
    } catch (ClassCastException e) {
    }
  }

  // Current index of the selected panel
  public int getSelectedIndex() {
    return selectedIndex;
  }

  // Force a new tab to be selected
  public void setSelectedIndex(int index) {
    // Out-of-range or unchanged indices are ignored. This does not scroll the tab strip.
    if (index < 0 || index >= tabs.size() || index == selectedIndex)
      return;
    selectedIndex = index;
    notifySelection();
  }

  // Change where the tabs are placed
  public void setPlacement(int place) {
    Rectangle box = bounds();
    if (place != placement) {
      placement = place;
      // A new placement starts scrolled to the first tab and measures again on the next paint.
      firstVisible = 0;
      needsLayout = true;
      reshape(box.x,box.y,box.width,box.height);
    }
  }

  // Set the font for this panel
  public void setFont(Font newFont) {
    if (newFont != null) {
      super.setFont(newFont);
      needsLayout = true;
    }
  }

  // Measure the tabs once a peer exists
  public void addNotify() {
    super.addNotify();
    // Once the peer exists getGraphics works, so tabs added earlier with width 0 get real widths.
    computeTabWidths();
  }

  protected boolean restoreScrollbars(int index) {
    boolean returnVal = restoreHorizontalBar(getHorizontalBar(),index);
    Scrollbar bar = getVerticalBar();
    // The vertical bar is restored only when the horizontal one succeeded.
    return returnVal && restoreVerticalBar(bar,index);
  }

  // Find a tab at the given point (return -1 if not found)
  protected int findTabAt(int x, int y) {
    if (tabs.size() == 0)
      return -1;

    // Find out if this (x,y) is inside any tab's bounds
    for (int i = firstVisible; i < tabCount; i++) {
      if (getTabBounds(i,placement).inside(x,y)) {
        // Sets selectedIndex as a side effect of the hit test. The new panel is only swapped in
        // later, when the caller compares it with lastNotified.
        selectedIndex = i;
        // Clicking a tab on another row swaps that row number with lastRow. Row lastRow is painted
        // lowest, next to the content, so the clicked row moves down to touch the content panel
        // while the other rows keep their order.
        if (placement == PLACEMENT_MULTIROW && tabRows[i] != lastRow) {
          int newLast = tabRows[i];
          for (int j = firstVisible; j < tabCount; j++) {
            if (tabRows[j] == newLast)
              tabRows[j] = lastRow;
            else if (tabRows[j] == lastRow)
              tabRows[j] = newLast;
          }
        }
        return selectedIndex;
      }
    }
    return -1;
  }

  // Find the bounds for a specific tab index
  protected Rectangle getTabBounds(int tabIndex, int cutSide) {
    Rectangle rect = new Rectangle();
    // An index before firstVisible gives an empty rectangle, which no point is inside.
    if (tabIndex < firstVisible || tabIndex > tabCount)
      return rect;

    switch (cutSide) {
      case PLACEMENT_TOP: {
        rect.y = topMargin;
        rect.x = startOffset;
        for (int i = firstVisible; i < tabIndex; i++)
          rect.x += ((TabItem)tabs.elementAt(i)).width;
        int maxX = (scrollable ? size().width-controlWidth-2*sideMargin-rect.x : size().width-2*sideMargin-rect.x);
        rect.width = Math.min(((TabItem)tabs.elementAt(tabIndex)).width,maxX);
        rect.height = tabHeight;
        break;
      }

      case PLACEMENT_SLANTED: {
        rect.y = size().height-getBarThickness();
        // The slanted hit area starts half a gap in and is a gap wider than the label, so it spans
        // to the middle of each slant.
        rect.x = controlWidth+tabGap/2;
        for (int i = firstVisible; i < tabIndex; i++)
          rect.x += ((TabItem)tabs.elementAt(i)).width+tabGap;
        rect.width = ((TabItem)tabs.elementAt(tabIndex)).width+tabGap;
        rect.height = tabHeight;
        break;
      }

      case PLACEMENT_MULTIROW: {
        Dimension d = size();
        rect.y = (tabRows[tabIndex])*tabHeight+topMargin;
        rect.x = startOffset;
        for (int i = firstVisible; i < tabIndex; i++) {
          if (tabRows[tabIndex] == tabRows[i])
            rect.x += ((TabItem)tabs.elementAt(i)).width;
        }
        rect.width = ((TabItem)tabs.elementAt(tabIndex)).width;
        // This uses the same last-in-row stretch as paint, so hits match what is drawn.
        if (tabIndex == tabCount-1 || tabRows[tabIndex+1] != tabRows[tabIndex])
          rect.width = d.width-rect.x-startOffset;
        rect.height = tabHeight;
        break;
      }

      case PLACEMENT_RIGHT: {
        Dimension d = size();
        rect.y = topMargin+startOffset;
        rect.x = d.width-tabHeight-sideMargin;
        for (int i = firstVisible; i < tabIndex; i++)
          rect.y += ((TabItem)tabs.elementAt(i)).width;
        rect.width = tabHeight;
        rect.height = ((TabItem)tabs.elementAt(tabIndex)).width;
        break;
      }

      case PLACEMENT_LEFT: {
        rect.y = topMargin+startOffset;
        rect.x = sideMargin;
        for (int i = firstVisible; i < tabIndex; i++)
          rect.y += ((TabItem)tabs.elementAt(i)).width;
        rect.width = tabHeight;
        rect.height = ((TabItem)tabs.elementAt(tabIndex)).width;
        break;
      }

      case PLACEMENT_BOTTOM: {
        rect.y = size().height-tabHeight-topMargin;
        rect.x = startOffset;
        for (int i = firstVisible; i < tabIndex; i++)
          rect.x += ((TabItem)tabs.elementAt(i)).width;
        rect.width = ((TabItem)tabs.elementAt(tabIndex)).width;
        rect.height = tabHeight;
        break;
      }
    }
    return rect;
  }

  public Image getImage(int slotNumber) {
    return (Image)imageCache.get(new Integer(slotNumber));
  }

  // Lay out the content panel and scrollbars for slanted tabs
  protected void layoutScrollbars() {
    if (placement != PLACEMENT_SLANTED)
      return;

    Dimension d = size();
    int width = d.width;
    int height = d.height;
    // The horizontal bar starts just right of the 5-pixel grabber. For example, with width 400, a
    // bar width of 16 and sliderX 240, it runs from x 245 for 137 pixels.
    int barWidth = getScrollbarWidth();
    int barHeight = getBarThickness();

    // Adjust panel
    contentPanel.reshape(2,2,width-barWidth-4,height-barHeight-4);

    // Vertical scrollbar
    getVerticalBar().reshape(width-barWidth-2,2,barWidth,height-barHeight-4);

    // Horizontal scrollbar
    getHorizontalBar().reshape(sliderX+5,height-barHeight-2,width-sliderX-barWidth-7,barHeight);
  }

  // Draw a label rotated for side tabs, caching the rotated images
  private void drawRotatedLabel(Graphics g, String label, int x, int y, int w, int h, boolean selected) {
    // The cache key is the label joined with the boolean, so each label has a plain and a bold
    // entry. Both are rendered on the first miss.
    Image rotatedImage = (Image)labelCache.get(label+selected);

    if (rotatedImage == null) {
      // Render the label into an off-screen image
      int labelHeight = h;
      int labelWidth = w;
      // The off-screen image is h wide and w tall because the rotation swaps the axes back to the
      // tab's w by h.
      Image onScreen = createImage(labelHeight,labelWidth);
      Graphics gImage = onScreen.getGraphics();

      // Draw the text on-screen so we can rotate it
      Font f = g.getFont();

      // Paint the plain label
      gImage.setFont(f);
      gImage.setColor(Color.lightGray);
      gImage.fillRect(0,0,labelHeight,labelWidth);
      gImage.setColor(Color.black);
      gImage.drawString(label,0,labelWidth/2+textHeight/4);

      // Rotate and save the image
      Image plainImage = rotateImage(onScreen,labelHeight,labelWidth,placement);
      if (plainImage != null)
        labelCache.put(label+false,plainImage);

      // Same thing for the bold version
      gImage.setFont(new Font(f.getName(),Font.BOLD,f.getSize()));
      gImage.setColor(Color.lightGray);
      gImage.fillRect(0,0,labelHeight,labelWidth);
      gImage.setColor(Color.black);
      gImage.drawString(label,0,labelWidth/2+textHeight/4);
      gImage.dispose();

      // Rotate the image
      Image boldImage = rotateImage(onScreen,labelHeight,labelWidth,placement);
      if (boldImage != null)
        labelCache.put(label+true,boldImage);

      // Fetch the rotated version
      rotatedImage = (Image)labelCache.get(label+selected);
    }

    // Paint the image
    if (selected)
      g.drawImage(rotatedImage,x+1,y,this);
    else
      g.drawImage(rotatedImage,x,y,this);
  }

  // Rotate this image...
  private Image rotateImage(Image orig, int labelWidth, int labelHeight, int cutSide) {
    // Get the pixels from the raw image
    int[] imagePixels = new int[labelWidth*labelHeight];

    // labelWidth and labelHeight are the source sizes. The result is labelHeight wide and
    // labelWidth tall.
    int pixelsLength = labelWidth*labelHeight;
    PixelGrabber pGrabber = new PixelGrabber(orig,0,0,labelWidth,labelHeight,imagePixels,0,labelWidth);
    try {
      if (pGrabber.grabPixels()) {
        int[] scanPixels = new int[pixelsLength];
        for (int i = 0; i < pixelsLength; i++) {
          int destX = i%labelWidth;
          int destY = i/labelWidth;
          // For right tabs source (x,y) goes to row x, column H-1-y, which is a quarter turn
          // clockwise. Other placements go to row W-1-x, column y, which is counter-clockwise.
          if (cutSide == PLACEMENT_RIGHT)
            scanPixels[destX*labelHeight+labelHeight-destY-1] = imagePixels[destY*labelWidth+destX];
          else
            scanPixels[(labelWidth-destX-1)*labelHeight+destY] = imagePixels[destY*labelWidth+destX];
        }

        // Create a new image from the rotated pixels
        return createImage(new MemoryImageSource(labelHeight,labelWidth,scanPixels,0,labelHeight));
      }
    }
    catch(Exception e) {
      // On an interrupted grab, and also when grabPixels returns false, null is returned and that
      // variant is not cached.
      System.out.println("rotate image error.");
    }
    return null;
  }

  // Also color the scrolling content panel in slanted mode
  public void setBackground(Color c) {
    super.setBackground(c);
    try {
      if (contentPanel == null || placement != PLACEMENT_SLANTED) {
        return;
      }
      contentPanel.setBackground(c);
    }
    catch(NullPointerException e) {
      return;
    }
  }

}
