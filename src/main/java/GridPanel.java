import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.util.BitSet;
import java.util.Vector;

// The drawing canvas of a TablePanel: sizes, scrolling, painting and mouse input of the cells and headers.
class GridPanel extends Panel
{
  // Table this canvas draws for.
  TablePanel table;

  /**
   * Kept equal to the lengths of rowSizes, columnSizes and the style vectors by setRowCount and
   * setColumnCount.
   */
  int rowCount, columnCount;

  // Option bits of the table.
  int styleFlags;

  /**
   * Pixels taken by the column header band at the top and the row header band at the left; 0 hides
   * a band.
   */
  int columnHeaderHeight, rowHeaderWidth;
  /**
   * True when the column header height follows the header font, after a negative top margin.
   */
  boolean autoHeaderHeight;

  // Row height in use, and the one asked for (negative: from the fonts).
  int defaultRowHeight, initialRowHeight;

  // Column whose right edge is under the mouse, 0 if none.
  int hoverIndex;

  /**
   * True for a press with clickCount above 1 inside the cell area, once an earlier press has been
   * recorded in lastEvent.
   */
  boolean clickIsDouble;
  Event lastEvent;

  // Selection marks, one per cell at (col-1)*rowCount+row-1; row heights; column widths.
  RunList cellMarks, rowSizes, columnSizes;

  // Per row style and object, per column style and enabled flag.
  Vector rowStyles, rowData, columnStyles, columnEnabled;

  /**
   * rowHeaderStyle and columnHeaderStyle may be null; the table then falls back to headerStyle.
   */
  TextStyle cellStyle, headerStyle, rowHeaderStyle, columnHeaderStyle;

  /**
   * lastPressCell is the shift-click anchor, where 0 in x or y means none; editCell is null while
   * no edit is open.
   */
  Point cellPadding, scrollOffset, lastPressCell, anchorPoint, editCell;

  // Width and height of all cells.
  Dimension contentSize;

  // Fill and text of selected cells, and grid lines.
  Color backgroundColor, foregroundColor, lineColor;

  /**
   * editor is the component shown while editing; inputField is the one TextField the table creates
   * for it and reuses.
   */
  Component editor;
  TextField inputField;

  Scrollbar hScrollbar, vScrollbar;

  // Column being resized by a drag, where the drag started and the width it started with.
  private int dragColumn, dragX, dragWidth;

  // How near a column edge the mouse must be to resize it.
  private final static int EDGE_SLOP = 3;

  GridPanel(TablePanel table, int rows, int cols, int rowHeight, int leftMargin, int topMargin, int[] columnWidths,
            TextStyle cellStyle, TextStyle headerStyle, Color color, int options) {
    this.table = table;
    // Registered at once, because the table reaches this canvas only through table.canvas.
    table.canvas = this;
    setLayout(null);
    styleFlags = options;
    String fontName = TablePanel.sansSerifAvailable.booleanValue() ? "SansSerif" : "Helvetica";
    this.cellStyle = cellStyle != null ? cellStyle : new TextStyle(this, new Font(fontName, Font.PLAIN, 12), Color.black, Color.white, 1);
    this.headerStyle = headerStyle != null ? headerStyle : new TextStyle(this, new Font(fontName, Font.BOLD, 12), Color.black, color, 2);
    cellPadding = new Point(2, 2);
    scrollOffset = new Point(0, 0);
    lastPressCell = new Point(0, 0);
    backgroundColor = new Color(0, 0, 128);
    foregroundColor = Color.white;
    lineColor = Color.gray;
    initialRowHeight = rowHeight;
    // A negative rowHeight takes the taller of the cell and header text heights, e.g. a 15-pixel
    // font with padding 2 gives 19.
    defaultRowHeight = rowHeight >= 0 ? rowHeight : Math.max(textHeight(this.cellStyle), textHeight(this.headerStyle));
    rowHeaderWidth = leftMargin;
    autoHeaderHeight = topMargin < 0;
    columnHeaderHeight = autoHeaderHeight ? textHeight(this.headerStyle) : topMargin;
    rowSizes = new RunList(0, defaultRowHeight);
    columnSizes = new RunList(0, 100);
    rowStyles = new Vector();
    rowData = new Vector();
    columnStyles = new Vector();
    columnEnabled = new Vector();
    // Counts are set before the widths below, so every column index written already exists.
    setRowCount(rows);
    setColumnCount(cols);
    // Widths beyond cols are ignored; columns without one keep the default 100.
    for (int i = 0; columnWidths != null && i < columnWidths.length && i < cols; i++) {
      columnSizes.setValueAt(i, columnWidths[i]);
    }
    // One mark per cell, all 0, so nothing starts selected.
    cellMarks = new RunList(rows*cols, 0);
    contentSize = new Dimension(0, 0);
    updateContentSize(true, true);
  }

  private int textHeight(TextStyle style) {
    // Missing font metrics count as 0, which leaves only the top and bottom padding.
    return (style.fontMetrics != null ? style.fontMetrics.getHeight() : 0) + cellPadding.y*2;
  }

  void setRowCount(int count) {
    rowCount = count;
    // New rows get defaultRowHeight; Vector.setSize pads rowStyles and rowData with null or cuts
    // them.
    rowSizes.setTotal(count, defaultRowHeight);
    rowStyles.setSize(count);
    rowData.setSize(count);
  }

  void setColumnCount(int count) {
    columnCount = count;
    // New columns start 100 pixels wide.
    columnSizes.setTotal(count, 100);
    columnStyles.setSize(count);
    columnEnabled.setSize(count);
  }

  void updateContentSize(boolean widths, boolean heights) {
    if (widths) {
      contentSize.width = columnSizes.weightedSum();
    }
    if (heights) {
      contentSize.height = rowSizes.weightedSum();
    }
  }

  // A scrollbar the table shows (hidden ones are given no size).
  private boolean isShown(Scrollbar bar) {
    return bar != null && bar.isVisible() && bar.size().width > 0 && bar.size().height > 0;
  }

  void updateScrollbars(int width, int height) {
    // The view excludes the header bands and is clamped at 0 for very small panels.
    int viewWidth = Math.max(0, width-rowHeaderWidth);
    int viewHeight = Math.max(0, height-columnHeaderHeight);
    // The offset stays within 0..content-view, e.g. content 500 and view 200 allow 0..300; a
    // hidden bar forces 0.
    scrollOffset.x = isShown(hScrollbar) ? Math.max(0, Math.min(scrollOffset.x, contentSize.width-viewWidth)) : 0;
    scrollOffset.y = isShown(vScrollbar) ? Math.max(0, Math.min(scrollOffset.y, contentSize.height-viewHeight)) : 0;
    if (hScrollbar != null) {
      // The maximum is at least the view length, so content that fits still gives the bar a valid
      // range.
      hScrollbar.setValues(scrollOffset.x, viewWidth, 0, Math.max(contentSize.width, viewWidth));
      hScrollbar.setLineIncrement(10);
      hScrollbar.setPageIncrement(Math.max(1, viewWidth));
    }
    if (vScrollbar != null) {
      vScrollbar.setValues(scrollOffset.y, viewHeight, 0, Math.max(contentSize.height, viewHeight));
      vScrollbar.setLineIncrement(Math.max(1, defaultRowHeight));
      updateVerticalPageIncrement();
    }
  }

  void updateVerticalPageIncrement() {
    if (vScrollbar != null) {
      // A page moves by the view height less one row, so one row stays in sight across the jump.
      vScrollbar.setPageIncrement(Math.max(1, size().height-columnHeaderHeight-defaultRowHeight));
    }
  }

  void onScrollbarChanged(Object target) {
    // Events from other components leave the offsets and the screen untouched.
    if (target == hScrollbar && hScrollbar != null) {
      scrollOffset.x = hScrollbar.getValue();
    } else if (target == vScrollbar && vScrollbar != null) {
      scrollOffset.y = vScrollbar.getValue();
    } else {
      return;
    }
    repaint();
  }

  void scrollVertically() {
    onScrollbarChanged(vScrollbar);
  }

  // Scroll the least needed to show the whole row (or column) of the cell.
  void scrollToCell(Point cell, boolean horizontal) {
    if (horizontal) {
      // Indexes outside 1..columnCount, and tables without a shown bar, are left unscrolled.
      if (cell.x < 1 || cell.x > columnCount || !isShown(hScrollbar)) {
        return;
      }
      scrollOffset.x = offsetShowing(columnSizes, cell.x, scrollOffset.x, size().width-rowHeaderWidth, contentSize.width);
      hScrollbar.setValue(scrollOffset.x);
    } else {
      if (cell.y < 1 || cell.y > rowCount || !isShown(vScrollbar)) {
        return;
      }
      scrollOffset.y = offsetShowing(rowSizes, cell.y, scrollOffset.y, size().height-columnHeaderHeight, contentSize.height);
      vScrollbar.setValue(scrollOffset.y);
    }
    repaint();
  }

  private int offsetShowing(RunList sizes, int index, int offset, int length, int total) {
    int start = startOf(sizes, index);
    // positionOf(index-1) is the pixel just past the item; startOf gives its first pixel.
    int end = sizes.positionOf(index-1);
    // Scroll so the end touches the far edge, then back to the start if that is now hidden, so the
    // start wins for items longer than the view. E.g. 20-pixel rows, view 50, offset 0, row 4
    // (60..80): offset becomes 30.
    if (end > offset+length) {
      offset = end-length;
    }
    if (start < offset) {
      offset = start;
    }
    return Math.max(0, Math.min(offset, total-length));
  }

  // Position of the first pixel of a row (or column), counted from the first one.
  private int startOf(RunList sizes, int index) {
    // E.g. widths 100 and 80: column 3 starts at 180, column 1 at 0.
    return index > 1 ? sizes.positionOf(index-2) : 0;
  }

  // First and last row (or column) inside the view of length pixels from offset, 0 if there are none.
  private int firstShown(RunList sizes, int count, int offset) {
    // A rowAt result of 0 is raised to 1, so a view over the empty start still begins at the first
    // item.
    return count > 0 ? Math.max(1, sizes.rowAt(offset)) : 0;
  }

  private int lastShown(RunList sizes, int count, int offset, int length) {
    if (count == 0) {
      return 0;
    }
    int last = sizes.rowAt(offset+length-1);
    // A rowAt result of 0 is taken as past the last item, so every remaining item counts as shown.
    return last == 0 ? count : last;
  }

  boolean isColumnVisible(int col) {
    int start = startOf(columnSizes, col)-scrollOffset.x;
    // True only when the whole column lies inside the horizontal view.
    return start >= 0 && start+columnSizes.getValue(col-1) <= size().width-rowHeaderWidth;
  }

  boolean isCellFullyVisible(Point cell) {
    int start = startOf(rowSizes, cell.y)-scrollOffset.y;
    return isColumnVisible(cell.x) && start >= 0 && start+rowSizes.getValue(cell.y-1) <= size().height-columnHeaderHeight;
  }

  // Area of the cells, from cell (1,1) on, before scrolling; with the column header and/or the row header.
  Rectangle getContentArea(boolean withColumnHeader, boolean withRowHeader) {
    Rectangle area = new Rectangle(rowHeaderWidth, columnHeaderHeight, contentSize.width, contentSize.height);
    if (withColumnHeader) {
      area.y = 0;
      area.height += columnHeaderHeight;
    }
    if (withRowHeader) {
      area.x = 0;
      area.width += rowHeaderWidth;
    }
    return area;
  }

  // Area of this canvas that shows cells; with the column header and/or the row header.
  Rectangle getVisibleArea(boolean withColumnHeader, boolean withRowHeader) {
    Dimension d = size();
    int x = withRowHeader ? 0 : rowHeaderWidth;
    int y = withColumnHeader ? 0 : columnHeaderHeight;
    return new Rectangle(x, y, d.width-x, d.height-y);
  }

  Rectangle getRowHeaderArea() {
    return new Rectangle(0, columnHeaderHeight, rowHeaderWidth, size().height-columnHeaderHeight);
  }

  Rectangle getColumnHeaderArea() {
    return new Rectangle(rowHeaderWidth, 0, size().width-rowHeaderWidth, columnHeaderHeight);
  }

  Rectangle getCornerArea() {
    return new Rectangle(0, 0, rowHeaderWidth, columnHeaderHeight);
  }

  // Where a column (or row) starts on this canvas.
  private int columnX(int col) {
    return rowHeaderWidth-scrollOffset.x+startOf(columnSizes, col);
  }

  private int rowY(int row) {
    return columnHeaderHeight-scrollOffset.y+startOf(rowSizes, row);
  }

  private Rectangle cellRect(int col, int row) {
    return new Rectangle(columnX(col), rowY(row), columnSizes.getValue(col-1), rowSizes.getValue(row-1));
  }

  boolean isCellEditable(int col, int row) {
    // Follows option bit 0x4000000, set by setCellsEditable, for all cells alike.
    return (styleFlags & 0x4000000) != 0;
  }

  boolean isWebLinkCell(int col, int row) {
    // Link type 3 marks a web link cell, 4 a mail link cell.
    return table.getCellStyle(col, row).linkType == 3;
  }

  boolean isMailLinkCell(int col, int row) {
    return table.getCellStyle(col, row).linkType == 4;
  }

  // The selected cells among the visible ones.
  BitSet visibleCellMask() {
    BitSet mask = new BitSet(cellMarks.getTotal());
    Rectangle view = getVisibleArea(false, false);
    int lastCol = lastShown(columnSizes, columnCount, scrollOffset.x, view.width);
    int lastRow = lastShown(rowSizes, rowCount, scrollOffset.y, view.height);
    // The loops end at once when firstShown returns 0, i.e. with no rows or no columns.
    for (int col = firstShown(columnSizes, columnCount, scrollOffset.x); col >= 1 && col <= lastCol; col++) {
      for (int row = firstShown(rowSizes, rowCount, scrollOffset.y); row >= 1 && row <= lastRow; row++) {
        // Marks are column-major, e.g. with 10 rows cell (2,3) is index 12.
        int index = (col-1)*rowCount+row-1;
        // Indexes past the end of the marks are skipped.
        if (index < cellMarks.getTotal() && cellMarks.getValue(index) == 1) {
          mask.set(index);
        }
      }
    }
    return mask;
  }

  // Repaint the cells whose bits are set.
  void paintSelectedCells(BitSet mask) {
    Graphics g = getGraphics();
    if (g == null || rowCount == 0) {
      return;
    }
    Graphics cells = clipped(g, getVisibleArea(false, false));
    // Bits at or beyond rowCount*columnCount are ignored; bit i is cell (i/rowCount+1,
    // i%rowCount+1).
    for (int i = mask.nextSetBit(0); i >= 0 && i < rowCount*columnCount; i = mask.nextSetBit(i+1)) {
      paintCell(cells, i/rowCount+1, i%rowCount+1);
    }
    cells.dispose();
    g.dispose();
  }

  // cellMarks holds the selection; no other record of it is kept.
  void extendSelection(int col, int row, int width, int height) {
  }

  void deselectRegion(int col, int row, int width, int height) {
  }

  void setSelectionRect(int col, int row, int width, int height) {
  }

  void clearSelectionRect() {
  }

  void addSelectedCell(int col, int row) {
  }

  void deselectCell(int col, int row) {
  }

  private Graphics clipped(Graphics g, Rectangle area) {
    // Works on a copy so the clip does not narrow the caller's Graphics; the caller disposes the
    // copy.
    Graphics result = g.create();
    result.clipRect(area.x, area.y, area.width, area.height);
    return result;
  }

  private void paintCell(Graphics g, int col, int row) {
    Rectangle cell = cellRect(col, row);
    // The table paints the content first; grid lines then go over the cell's last pixel row and
    // column.
    table.renderCell(g, new Point(col, row), new Rectangle(cell.x, cell.y, cell.width, cell.height), table.isCellSelected(col, row));
    g.setColor(lineColor);
    // Bit 0x100 (setHorizontalLines) draws the bottom line, bit 0x200 (setVerticalLines) the right
    // line.
    if ((styleFlags & 0x100) != 0) {
      g.drawLine(cell.x, cell.y+cell.height-1, cell.x+cell.width-1, cell.y+cell.height-1);
    }
    if ((styleFlags & 0x200) != 0) {
      g.drawLine(cell.x+cell.width-1, cell.y, cell.x+cell.width-1, cell.y+cell.height-1);
    }
  }

  public void update(Graphics g) {
    // No clearing first: paintTo covers every pixel of the area itself, cells and fills alike.
    paint(g);
  }

  public void paint(Graphics g) {
    // Painting holds table.lock, the lock the table's repaint and layout methods also take.
    synchronized(table.lock) {
      Rectangle r = g.getClipBounds();
      // Without a clip the whole canvas is painted.
      paintTo(g, r != null ? r : new Rectangle(0, 0, size().width, size().height));
    }
  }

  // Paint the headers and cells that lie in r; the room after the last row and column gets the plain fill.
  void paintTo(Graphics g, Rectangle r) {
    if (g == null) {
      return;
    }
    Graphics area = clipped(g, r);
    Rectangle view = getVisibleArea(false, false);
    int firstCol = firstShown(columnSizes, columnCount, scrollOffset.x);
    int lastCol = lastShown(columnSizes, columnCount, scrollOffset.x, view.width);
    int firstRow = firstShown(rowSizes, rowCount, scrollOffset.y);
    int lastRow = lastShown(rowSizes, rowCount, scrollOffset.y, view.height);
    // Where the content ends on screen; the strips right of and below it get the plain cell
    // background.
    int right = rowHeaderWidth-scrollOffset.x+contentSize.width;
    int bottom = columnHeaderHeight-scrollOffset.y+contentSize.height;

    Graphics cells = clipped(area, view);
    for (int col = firstCol; col >= 1 && col <= lastCol; col++) {
      for (int row = firstRow; row >= 1 && row <= lastRow; row++) {
        // Only cells touching r are repainted; the rest of the canvas is left as it is.
        if (cellRect(col, row).intersects(r)) {
          paintCell(cells, col, row);
        }
      }
    }
    cells.setColor(cellStyle.background);
    // When the content fills the view these widths are zero or negative and fillRect draws
    // nothing.
    cells.fillRect(right, view.y, view.x+view.width-right, view.height);
    cells.fillRect(view.x, bottom, view.width, view.y+view.height-bottom);
    cells.dispose();

    if (columnHeaderHeight > 0) {
      Graphics header = clipped(area, getColumnHeaderArea());
      for (int col = firstCol; col >= 1 && col <= lastCol; col++) {
        // Every visible header is drawn, not only those in r; the clip keeps the drawing within r.
        table.paintColumnHeader(header, col, new Rectangle(columnX(col), 0, columnSizes.getValue(col-1), columnHeaderHeight));
      }
      header.setColor(table.getColumnHeaderStyle().background);
      header.fillRect(right, 0, view.x+view.width-right, columnHeaderHeight);
      header.dispose();
    }
    if (rowHeaderWidth > 0) {
      Graphics header = clipped(area, getRowHeaderArea());
      for (int row = firstRow; row >= 1 && row <= lastRow; row++) {
        table.paintRowHeader(header, row, new Rectangle(0, rowY(row), rowHeaderWidth, rowSizes.getValue(row-1)));
      }
      header.setColor(table.getRowHeaderStyle().background);
      header.fillRect(0, bottom, rowHeaderWidth, view.y+view.height-bottom);
      header.dispose();
      // The corner exists only when both header bands do.
      if (columnHeaderHeight > 0) {
        Graphics corner = clipped(area, getCornerArea());
        table.paintCorner(corner, getCornerArea());
        corner.dispose();
      }
    }
    area.dispose();
  }

  // Column whose right edge is at x in the column header, 0 if none.
  private int columnEdgeAt(int x, int y) {
    // Only presses in the header band count; the first column whose right edge is within EDGE_SLOP
    // wins, e.g. an edge at 150 catches x 147..153.
    if (y >= 0 && y < columnHeaderHeight) {
      for (int col = 1; col <= columnCount; col++) {
        int edge = columnX(col)+columnSizes.getValue(col-1);
        if (x >= edge-EDGE_SLOP && x <= edge+EDGE_SLOP) {
          return col;
        }
      }
    }
    return 0;
  }

  void setHoverState(int state) {
    setCursor(Cursor.getPredefinedCursor(state != 0 ? Cursor.E_RESIZE_CURSOR : Cursor.DEFAULT_CURSOR));
  }

  // The table passes a press in its own coordinates: a column edge starts a resize,
  // anything else selects, and a click on the header of an enabled column asks for a sort.
  boolean handleMouseDown(Event event, int x, int y) {
    // The table passes its own coordinates; this turns them into the canvas's.
    x -= location().x;
    y -= location().y;
    requestFocus();
    // Tested before lastEvent is replaced, so a double click needs an earlier press still on
    // record.
    clickIsDouble = event.clickCount > 1 && lastEvent != null && getVisibleArea(false, false).inside(x, y);
    lastEvent = event;
    int edge = columnEdgeAt(x, y);
    // A press on a column edge starts a resize and skips selection and sorting.
    if (edge != 0) {
      dragColumn = edge;
      dragX = x;
      dragWidth = table.getColumnWidth(edge);
      return true;
    }
    // Selection runs first, so a header click updates the selection before event 58 is posted.
    boolean handled = table.handleMouseSelect(event, x, y);
    int col = table.getColumnAt(x);
    if (col != 0 && getColumnHeaderArea().inside(x, y) && table.isColumnEnabled(col)) {
      table.postTableEvent(58, event.modifiers, col, 0);
      return true;
    }
    return handled;
  }

  public boolean mouseMove(Event event, int x, int y) {
    int edge = columnEdgeAt(x, y);
    // The cursor changes only when the hovered edge changes, not on every move.
    if (edge != hoverIndex) {
      hoverIndex = edge;
      setHoverState(edge);
    }
    return true;
  }

  public boolean mouseDrag(Event event, int x, int y) {
    // Drags that did not start on a column edge are not handled here.
    if (dragColumn == 0) {
      return false;
    }
    // The width follows the drag distance with a floor of 2*EDGE_SLOP, e.g. start width 100
    // dragged 25 right gives 125.
    table.setColumnWidth(dragColumn, Math.max(EDGE_SLOP*2, dragWidth+x-dragX), true, true);
    return true;
  }

  public boolean mouseUp(Event event, int x, int y) {
    if (dragColumn == 0) {
      return false;
    }
    int col = dragColumn;
    // Cleared before posting, so a handler of event 57 already sees no drag in progress.
    dragColumn = 0;
    table.postTableEvent(57, event.modifiers, col, 0);
    return true;
  }
}
