/*
 * Keeps a table on screen inside an AWT panel that hosts a GridPanel canvas and up to two
 * scrollbars. Cell and header text live in a HeaderedGrid model, while the canvas holds the
 * counts, row and column sizes, styles, selection marks and edit state. Structural setters change
 * the model and the canvas together and then run layoutScrollbars, canvas.updateScrollbars and a
 * repaint gated by platform, in that order. Selection changes snapshot the visible cells before
 * and after, XOR the two and repaint only the cells that differ, then post event 59. Indexes are
 * 1-based, and cellMarks is column-major: cell (col,row) sits at (col-1)*rowCount + row-1.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.Toolkit;
import java.net.URL;
import java.util.BitSet;
import java.util.StringTokenizer;
import java.util.Vector;

// Panel that displays a table with headers, scrollbars, cell selection and editing.
public class TablePanel extends Panel
{
  // Scrollbar objects.
  Scrollbar vScrollbar, hScrollbar;
  
  // Scroll metrics.
  private int vScrollWidth, hScrollHeight;
  /**
   * Visibility found by the previous layoutScrollbars pass, so that only a real change calls
   * show() and is reported back; vScrollWidth and hScrollHeight hold 0 or SCROLLBAR_SIZE from that
   * same pass, and reshape uses them to widen its repaint strips.
   */
  private boolean hScrollVisible, vScrollVisible;
  
  // The actual panel for the table.
  GridPanel canvas;
  
  // Applet loaded into.
  Applet applet;
  
  // Whether to underline link text, and the color to highlight the sorted column with.
  boolean underline;
  Color highlightColor;

  // Whether the panel has the focus, which enables the navigation keys.
  private boolean navKeysEnabled;

  /**
   * Width of the vertical bar and height of the horizontal one, in pixels; layoutScrollbars
   * reserves it for each visible bar, and reshape always subtracts it when fitting columns to the
   * panel.
   */
  private final static int SCROLLBAR_SIZE = 16;

  /**
   * Uppercased system properties, read once by the first constructor and shared by every instance;
   * the repaint workarounds test their prefixes.
   */
  static String osName = null;
  static String javaVendor = null;
  static String javaVersion = null;   

  // 1 = Mac, 2 = Windows, 3 = any other system.
  static int platform;
  
  // Resizing behavior.
  private int resizeMode;
  
  /**
   * Set true once the constructor has built the canvas and the scrollbars.
   */
  private boolean initialized = false;
    
  /**
   * Raised by distributeColumnWidths for the length of its bulk resize; setColumnWidth compensates
   * other columns only while this is false.
   */
  private boolean adjustingWidths;
  
  /**
   * Each column's share of the summed column widths, as a Float, rebuilt by computeColumnWeights;
   * fit mode uses it to split a resize and to scale widths to a new panel width.
   */
  private Vector columnWeights;
  
  /**
   * Starts false; when true, paint draws a notice string at the top left before the frame.
   */
  private boolean expired;
  
  /**
   * Monitor for repaint, editing and scrollbar layout; the constructor sets it to this panel.
   */
  protected Object lock;
  
  /**
   * Holds the table text; while it is null, most content accessors return empty strings or null
   * and the content setters do nothing.
   */
  private HeaderedGrid model;

  // Sort column.
  int sortColumn;
  
  // Sort direction.
  int sortDirection;
    
  /**
   * Three-state cache: null until the first constructor probes the font list, then true or false
   * for every later instance.
   */
  static Boolean sansSerifAvailable = null;

  public TablePanel(){
    // Delegates to the two-int constructor, which supplies its fixed default option mask.
    this(0,0);
  }
  
  public TablePanel(int options)  {
    // An empty table with the caller's option bits.
    this(0,0,options);
  }

  public TablePanel(int rows, int cols, int options) {
    // Passes -1 for row height and top margin, no column widths or styles, and light gray as the
    // color, leaving those defaults to GridPanel.
    this(rows, cols, -1, 0, -1, null, null, null, Color.lightGray, options);
  }

  public TablePanel(int rows, int cols, int rowHeight, int leftMargin, int topMargin, int[] columnWidths,
                    TextStyle cellStyle, TextStyle headerStyle, Color color, int options) {
    // Instance defaults: not focused, no scrollbar shown yet, resize mode 1 (a width change is
    // taken from the next column), no underline, sort direction 1.
    navKeysEnabled = false;
    hScrollVisible = false;
    vScrollVisible = false;
    expired = false;
    adjustingWidths = false;
    resizeMode = 1;
    underline = false;
    sortDirection = 1;
    lock = this;
    
    // Only the first instance classifies the OS. For example "Mac OS X" uppercases to a MAC prefix
    // and gives platform 1, any WINDOWS prefix gives 2, and everything else gives 3.
    if (osName == null) {
      osName = System.getProperty("os.name").toUpperCase();
      if (osName.startsWith("MAC")) {
        platform = 1;
      } else if (osName.startsWith("WINDOWS")) {
        platform = 2;
      } else {
        platform = 3;
      }
    }
    if (javaVendor == null) {
      javaVendor = System.getProperty("java.vendor").toUpperCase();
    }
    
    if (javaVersion == null) {
      javaVersion = System.getProperty("java.version").toUpperCase();
    }

    // Looks for a font named SansSerif, ignoring case; the result is cached statically, and any
    // exception from the toolkit records false.
    if (sansSerifAvailable == null) {
      try {
        String[] fontList = Toolkit.getDefaultToolkit().getFontList();
        for (int i = 0; i < fontList.length; i++) {
          if (fontList[i].equalsIgnoreCase("SansSerif")) {
            sansSerifAvailable = new Boolean(true);
            break;
          }
        }
        if (sansSerifAvailable == null) {
          sansSerifAvailable = new Boolean(false);
        }
      } catch (Exception e) {
        sansSerifAvailable = new Boolean(false);
      }
    }

    if (!expired) {
      // No layout manager is used: layoutScrollbars places the canvas and both scrollbars by hand
      // on every resize.
      setLayout(null);
      // The grid panel registers itself as this panel's canvas.
      new GridPanel(this, rows, cols, rowHeight, leftMargin, topMargin, columnWidths, cellStyle, headerStyle, color, options);
      add(canvas);
      Scrollbar vertical = null;
      Scrollbar horizontal = null;
      // Option bit 0x1000 asks for a horizontal scrollbar and 0x2000 for a vertical one; a field
      // left null means that direction never scrolls, and later code checks for null before using
      // it.
      if ((options & 0x1000) != 0) {
        // Platform 2 with a Java version starting "1.0" gets the PageScrollbar subclass instead of
        // the plain AWT scrollbar.
        if (platform == 2 && javaVersion.startsWith("1.0")) {
          horizontal = new PageScrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 0);
        } else {
          horizontal = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 0);
        }
      }
      if ((options & 0x2000) != 0) {
        if (platform == 2 && javaVersion.startsWith("1.0")) {
          vertical = new PageScrollbar(Scrollbar.VERTICAL, 0, 1, 0, 0);
        } else {
          vertical = new Scrollbar(Scrollbar.VERTICAL, 0, 1, 0, 0);
        }
      }
      vScrollbar = vertical;
      hScrollbar = horizontal;
      if (vScrollbar != null) {
        add(vScrollbar);
      }
      if (hScrollbar != null) {
        add(hScrollbar);
      }
      // The canvas gets the same scrollbar references so it can read and set their values when
      // scrolling.
      canvas.hScrollbar = hScrollbar;
      canvas.vScrollbar = vScrollbar;
      // resize goes through reshape, which needs canvas to be set and runs the first
      // layoutScrollbars; the starting size is 150 by 100.
      resize(new Dimension(150, 100));
      initialized = true;
      // The model is created last, sized from the counts the canvas ended up with.
      createTableModel();
    }
  }
  
  /**
   * Get the number of columns.
   */
  public int getColumnCount() {
    return canvas.columnCount;
  }
  
  public int getRowCount() {
    return canvas.rowCount;
  }
  
  /**
   * Open a link indicated by mailto.
   */
  public boolean openMailLink(Event event, int column, int row) {
    // The link target is the text between the first '<' and the first '>', or else the whole cell
    // text, so "ab<cd>" gives "cd". A missing mailto: scheme is added before the applet context
    // shows the address.
    try {
      String url = extractLinkTarget(getCellText(column, row));
      if(url.length() > 0) {
        if (!url.startsWith("mailto:")) 
          url = "mailto:" + url;
        URL location = new URL(url);
        getApplet().getAppletContext().showDocument(location);
      }
      // Returns true even for an empty target, and false only when an exception occurs, for
      // example when no enclosing applet is found or the URL is malformed.
      return true;
    } catch (Exception e) {
      System.out.println("Error: " + e);
      return false;
    }
  }
  
  /**
   * Open a link indicated by HTML anchors.
   */
  public boolean openWebLink(Event event, int column, int row) {
    try {
      // Extracts the target the same way as openMailLink; openUrl adds the scheme and catches its
      // own errors, so this returns false only if reading the cell text throws.
      String url = extractLinkTarget(getCellText(column, row));
      if(url.length() > 0) {
        openUrl(url);
      }
      return true;
    } catch(Exception e) {
      System.out.println("Error: " + e);
      return false;
    }
  }

  /**
   * Show a web address in a new browser window.
   */
  public void openUrl(String url) {
    try {
      if (!url.startsWith("http://") && !url.startsWith("https://")) {
        url = "http://" + url;
      }
      URL location = new URL(url);
      getApplet().getAppletContext().showDocument(location, "_blank");
    } catch (Exception e) {
      System.out.println("Error: " + e);
    }
  }

  public Applet getApplet() {
    // An applet assigned to the field wins. Otherwise the code walks up the container chain to the
    // first Applet ancestor, and returns null when the panel is detached or no ancestor is an
    // applet.
    Applet result = applet;
    if (result == null) {
      Container parent = getParent();
      if (parent != null) {
        while (parent != null && !(parent instanceof Applet)) {
          parent = parent.getParent();
        }
        if (parent instanceof Applet) {
          result = (Applet)parent;
        }
        return result;
      }
    }
    return result;
  }
  
  /**
   * Marks whole rows startRow..endRow and records that rectangle on the canvas; with isAppending
   * false the old selection is cleared first. Nothing happens at all while cellMarks.getTotal() is
   * zero.
   */
  void selectRows(int startRow, int endRow, boolean isAppending, boolean shouldRepaint) {
    if(canvas.cellMarks.getTotal() > 0) {
      BitSet cellsAtBeginning = null;
      // Snapshot of the visible cells' selected state. Its XOR with the snapshot taken afterwards
      // leaves exactly the cells whose state changed, so only those are repainted.
      if(shouldRepaint && this.isShowing()) {
        cellsAtBeginning = canvas.visibleCellMask();
      }
      if(!isAppending)
        canvas.cellMarks.setUniformValue(0);
      for(int row=startRow; row<=endRow; row++) {
        // Row r starts at index r-1 in column 1; RunList.setRange gets that offset plus the row
        // and column counts so it marks the row in every column of the column-major list.
        int fromPos = (row-1);
        canvas.cellMarks.setRange(fromPos, canvas.rowCount, canvas.columnCount, 1);
      }
      // The rectangle starts at column 1, spans every column and covers endRow-startRow+1 rows.
      canvas.extendSelection(1,startRow, canvas.columnCount, endRow-startRow+1);
      
      // Alert listeners that the selection changed.
      postTableEvent(59, 0, 0, 0);
      // Paint the canvas.
      if(shouldRepaint && this.isShowing()) {
        BitSet cellsAtEnd = canvas.visibleCellMask();
        BitSet paintMask = (BitSet)cellsAtBeginning.clone();
        paintMask.xor(cellsAtEnd);
        canvas.paintSelectedCells(paintMask);
      }
    }
  }

  /**
   * In the column-major layout column c owns indices (c-1)*rowCount up to c*rowCount-1, so with 5
   * rows column 2 is indices 5 through 9.
   */
  void selectColumns(int startCol, int endCol, boolean isAppending, boolean shouldRepaint) {
    if(canvas.cellMarks.getTotal() > 0) {
      BitSet cellsAtBeginning = null;
      if(shouldRepaint && this.isShowing()) {
        cellsAtBeginning = canvas.visibleCellMask();
      }
      if(!isAppending)
        canvas.cellMarks.setUniformValue(0);
      for(int col=startCol; col<=endCol; col++) {
        for(int i=(col-1)*canvas.rowCount; i<col*canvas.rowCount; i++) {
          canvas.cellMarks.setValueAt(i, 1);
        }
      }
      canvas.extendSelection(startCol, 1, endCol-startCol+1, canvas.rowCount);
      postTableEvent(59, 0, 0, 0);
      if(shouldRepaint && this.isShowing()) {
        BitSet cellsAtEnd = canvas.visibleCellMask();
        BitSet paintMask = (BitSet)cellsAtBeginning.clone();
        paintMask.xor(cellsAtEnd);
        canvas.paintSelectedCells(paintMask);
      }
    }
  }
  
  /**
   * Selects the rectangle between two 1-based corner cells. Both points are changed in place, so
   * callers pass copies.
   */
  public void selectRange(Point startPoint, Point endPoint, boolean isAppending, boolean shouldRepaint) {
    if(canvas.cellMarks.getTotal() > 0) {
      BitSet cellsAtBeginning = null;
      if(shouldRepaint && this.isShowing()) {
        cellsAtBeginning = canvas.visibleCellMask();
      }
      // A zero start coordinate collapses to the end coordinate; otherwise the pair is put in
      // order. For start (3,0) and end (1,4), x swaps to 1..3 and y becomes 4..4, selecting
      // columns 1 to 3 of row 4.
      if(startPoint.x == 0) {
        startPoint.x = endPoint.x;
      } else if(startPoint.x > endPoint.x) {
        int swap = startPoint.x;
        startPoint.x = endPoint.x;
        endPoint.x = swap;
      }
      if(startPoint.y == 0) {
        startPoint.y = endPoint.y;
      } else if(startPoint.y > endPoint.y) {
        int swap = startPoint.y;
        startPoint.y = endPoint.y;
        endPoint.y = swap;
      }
      
      if(!isAppending)
        canvas.cellMarks.setUniformValue(0);
      for(int col=startPoint.x; col<=endPoint.x; col++) {
        for(int row=startPoint.y; row<=endPoint.y; row++) {
          // Column-major index: with 10 rows, column 2 row 4 is 10+4-1 = 13.
          int fromPos = ((col-1)*canvas.rowCount)+row-1;
          canvas.cellMarks.setValueAt(fromPos, 1);
        }
      }
      canvas.extendSelection(startPoint.x,startPoint.y, (endPoint.x-startPoint.x)+1, (endPoint.y-startPoint.y)+1);
      
      postTableEvent(59, 0, 0, 0);
      
      if(shouldRepaint && this.isShowing()) {
        BitSet cellsAtEnd = canvas.visibleCellMask();
        BitSet paintMask = (BitSet)cellsAtBeginning.clone();
        paintMask.xor(cellsAtEnd);
        canvas.paintSelectedCells(paintMask);
      }
    }
  }
  
  // Create a new editor component if the actual editor object is null and returns it.
  public Component getEditorField(int col, int row) {
    // One TextField is shared by all cells. It is created lazily, hidden and given zero size until
    // beginEdit places it.
    if(canvas.inputField == null) {
      canvas.inputField = new TextField();
      canvas.inputField.setBackground(Color.white);
      canvas.inputField.reshape(0,0,0,0);
      canvas.inputField.hide();
    }
    return canvas.inputField;
  }
  
  public void insertRows(int row, int howManyRows) {
    if(row > 0 && howManyRows > 0) {
      // A pending edit is committed before the row indexes shift, so its text lands in the cell
      // where it began; the cast assumes the editor is the TextField from getEditorField.
      if(canvas.editCell != null) {
        commitEdit(validateEdit(((TextField)canvas.editor).getText(),canvas.editCell));
      }
      // Any position past the end appends: with 5 rows, inserting at row 9 becomes inserting at
      // row 6.
      if(row > this.canvas.rowCount) {
        row = this.canvas.rowCount+1;
      }
      
      // The model shifts its cell text first; the loops below move only the per-row data that the
      // canvas owns.
      if (model != null) {
        model.insertRows(row, howManyRows);
      }
      
      int oldRowCount = canvas.rowCount;
      canvas.setRowCount(canvas.rowCount+howManyRows);
      // The selection is dropped and cellMarks rebuilt at the new size, because every column-major
      // index changes when the row count does.
      clearSelection(false);
      canvas.cellMarks = new RunList(canvas.rowCount*canvas.columnCount,0);
      if(row <= oldRowCount) {
        // Walks from the new last row downward, so no source is overwritten before it is copied.
        // With 5 rows and 2 inserted at row 3 there are 7 rows, and rows 7, 6 and 5 take their
        // height, style and row object from rows 5, 4 and 3.
        for(int i=canvas.rowCount; i>=row+howManyRows; i--) {
          setRowHeight(i, getRowHeight(i-howManyRows), false, false);
          TextStyle rowStyle = (TextStyle)canvas.rowStyles.elementAt(i-howManyRows-1);
          canvas.rowStyles.setElementAt(rowStyle,i-1);
          canvas.rowStyles.setElementAt(null,i-howManyRows-1);
          
          Object rowObject = canvas.rowData.elementAt(i-howManyRows-1);
          canvas.rowData.setElementAt(rowObject, i-1);
          canvas.rowData.setElementAt(null, i-howManyRows-1);
        }
      }
      // The freed rows get the default height and no style or row object.
      for(int i=row; i<row+howManyRows; i++) {
        setRowHeight(i, canvas.defaultRowHeight, false, false);
        canvas.rowStyles.setElementAt(null,i-1);
        canvas.rowData.setElementAt(null,i-1);
      }
      
      // Geometry is refreshed in a fixed order: content size, then scrollbar visibility and
      // placement, then scrollbar values from the new canvas size.
      canvas.updateContentSize(false, true);
      boolean handleRepaintBug = layoutScrollbars(this.size().width, this.size().height);
      canvas.updateScrollbars(canvas.size().width, canvas.size().height);
      // Repaints in every case except platform 1 after layoutScrollbars showed or hid a scrollbar,
      // and even then repaints when the VM vendor and version match one specific pair. The same
      // test recurs in the other structural setters.
      if(isShowing() && (!handleRepaintBug || platform != 1 ||
          (platform == 1 && 
          javaVendor.startsWith("METROWERKS") && javaVersion.startsWith("3.0")))) {
      	this.repaint();
      }
    }
  }

  public void insertColumns(int column, int howManyColumns) {
    if(column > 0 && howManyColumns > 0) {
      if(canvas.editCell != null) {
       commitEdit(validateEdit(((TextField)canvas.editor).getText(),canvas.editCell));
      }
      // A position past the end appends, as it does for rows.
      if(column > this.canvas.columnCount) {
        column = this.canvas.columnCount+1;
      }
      
      if (model != null) {
        model.insertColumns(column, howManyColumns);
      }
      
      int oldColumnCount = canvas.columnCount;
      canvas.setColumnCount(canvas.columnCount+howManyColumns);
      clearSelection(false);
      canvas.cellMarks = new RunList(canvas.rowCount*canvas.columnCount,0);
      if(column <= oldColumnCount) {
        // Copies widths and styles from the end downward, as insertRows does, and the new columns
        // then get width 100. applyColumnWidth is told to relayout wrapped rows, since a width
        // change can change line counts.
        for(int i=canvas.columnCount; i>=column+howManyColumns; i--) {
          applyColumnWidth(i, getColumnWidth(i-howManyColumns), false, false, true);
          TextStyle columnStyle = (TextStyle)canvas.columnStyles.elementAt(i-howManyColumns-1);
          canvas.columnStyles.setElementAt(columnStyle,i-1);
          canvas.columnStyles.setElementAt(null,i-howManyColumns-1);
        }
      }
      for(int i=column; i<column+howManyColumns; i++) {
        applyColumnWidth(i, 100, false, false, true);
        canvas.columnStyles.setElementAt(null,i-1);
      }
      
      canvas.updateContentSize(true, false);
      boolean handleRepaintBug = layoutScrollbars(this.size().width, this.size().height);
      canvas.updateScrollbars(canvas.size().width, canvas.size().height);
      // The sorted column moves right with its data. A sortColumn of 0 means no sort and is never
      // shifted, because column is at least 1 here.
      if(this.sortColumn >= column) {
        sortColumn += howManyColumns;
      }
      if(isShowing() && (!handleRepaintBug || platform != 1 ||
          	   (platform == 1 && 
               javaVendor.startsWith("METROWERKS") && javaVersion.startsWith("3.0")))) {
        this.repaint();
      }
    }
  }

  public void deleteRows(int row, int howManyRows) {
    if(row > 0 && row <= canvas.rowCount && howManyRows > 0) {
      if(canvas.editCell != null) {
        commitEdit(validateEdit(((TextField)canvas.editor).getText(),canvas.editCell));
      }
      // The count is clamped to rows that exist: with 10 rows, deleting 5 from row 8 deletes 3.
      if(row+howManyRows-1 > canvas.rowCount) {
        howManyRows = canvas.rowCount-row+1;
      }
			
      if (model != null) {
        model.removeRows(row, howManyRows);
      }
			
      // Rows after the deleted block move up by howManyRows, walking upward so each target slot is
      // already free, and their old slots are set to null.
      if(row+howManyRows <= canvas.rowCount) {
        for(int i=row+howManyRows; i<=canvas.rowCount; i++) {
          setRowHeight(i-howManyRows, getRowHeight(i), false, false);
          TextStyle rowStyle = (TextStyle)canvas.rowStyles.elementAt(i-1);
          canvas.rowStyles.setElementAt(rowStyle, i-howManyRows-1);
          canvas.rowStyles.setElementAt(null, i-1);
          
          Object rowObject = canvas.rowData.elementAt(i-1);
          canvas.rowData.setElementAt(rowObject, i-howManyRows-1);
          canvas.rowData.setElementAt(null, i-1);
        }
      }
      
      // The count shrinks only after the shift, because the loop reads rows up to the old
      // rowCount.
      canvas.setRowCount(canvas.rowCount-howManyRows);
      clearSelection(false);
      canvas.cellMarks = new RunList(canvas.rowCount*canvas.columnCount,0);
      canvas.updateContentSize(false, true);
      boolean handleRepaintBug = layoutScrollbars(this.size().width, this.size().height);
      canvas.updateScrollbars(canvas.size().width, canvas.size().height);
      if(isShowing() && (!handleRepaintBug || platform != 1 ||
          (platform == 1 && 
          javaVendor.startsWith("METROWERKS") && javaVersion.startsWith("3.0")))) {
      	this.repaint();
      }
    }
  }

  public void deleteColumns(int column, int howManyColumns) {
    if(column > 0 && column <= canvas.columnCount && howManyColumns > 0) {
      if(canvas.editCell != null) {
        commitEdit(validateEdit(((TextField)canvas.editor).getText(),canvas.editCell));
      }
      if(column+howManyColumns-1 > canvas.columnCount) {
        howManyColumns = canvas.columnCount-column+1;
      }
			
      if (model != null) {
        model.removeColumns(column, howManyColumns);
      }
			
      if(column+howManyColumns <= canvas.columnCount) {
        for(int i=column+howManyColumns; i<=canvas.columnCount; i++) {
          applyColumnWidth(i-howManyColumns, getColumnWidth(i), false, false, true);
          TextStyle columnStyle = (TextStyle)canvas.columnStyles.elementAt(i-1);
          canvas.columnStyles.setElementAt(columnStyle, i-howManyColumns-1);
          canvas.columnStyles.setElementAt(null, i-1);
        }
      }
      canvas.setColumnCount(canvas.columnCount-howManyColumns);
      clearSelection(false);
      canvas.cellMarks = new RunList(canvas.rowCount*canvas.columnCount,0);
      canvas.updateContentSize( true, false);
      boolean handleRepaintBug = layoutScrollbars(this.size().width, this.size().height);
      canvas.updateScrollbars(canvas.size().width, canvas.size().height);
      
      // Deleting the sorted column clears the sort; a sorted column outside the deleted range
      // keeps its number.
      if(this.sortColumn >= column && this.sortColumn <= column+howManyColumns-1) {
        this.sortColumn = 0;
      }
      
      if(isShowing() && (!handleRepaintBug || platform != 1 ||
          (platform == 1 && 
          javaVendor.startsWith("METROWERKS") && javaVersion.startsWith("3.0")))) {
      	this.repaint();
      }
    }
  }

  /**
   * Resizes the model and the canvas, then rebuilds the selection marks at the new size; unlike
   * insertRows it moves no per-row data.
   */
  public void setRowCount(int count, boolean isRedrawing) {
    if (model != null) {
      model.setRowCount(count);
    }
    canvas.setRowCount(count);
    clearSelection(false);
    canvas.cellMarks = new RunList(canvas.rowCount*canvas.columnCount,0);
    canvas.updateContentSize(false, true);
    boolean handleRepaintBug = layoutScrollbars(this.size().width, this.size().height);
    canvas.updateScrollbars(canvas.size().width, canvas.size().height);
    if(isRedrawing && isShowing() && (!handleRepaintBug || platform != 1 ||
        (platform == 1 && 
        javaVendor.startsWith("METROWERKS") && javaVersion.startsWith("3.0")))) {
      this.repaint();
    }
  }

  public void setColumnCount(int count, int width, boolean isRedrawing) {
    int oldColumnCount = canvas.columnCount;
    if (model != null) {
      model.setColumnCount(count);
    }
    canvas.setColumnCount(count);
    clearSelection(false);
    canvas.cellMarks = new RunList(canvas.rowCount*canvas.columnCount,0);
    // Only columns added beyond the old count get the given width; existing widths stay as they
    // are.
    if(count > oldColumnCount) {
      for(int i=oldColumnCount+1; i<=count; i++) {
        applyColumnWidth(i, width, false, false, true);
      }
    }
    canvas.updateContentSize(true, false);
    boolean handleRepaintBug = layoutScrollbars(this.size().width, this.size().height);
    canvas.updateScrollbars(canvas.size().width, canvas.size().height);
    if(isRedrawing && isShowing() && (!handleRepaintBug || platform != 1 ||
        (platform == 1 && 
        javaVendor.startsWith("METROWERKS") && javaVersion.startsWith("3.0")))) {
      this.repaint();
    }
  }

  public Rectangle getColumnBounds(int column) {
    // The offset is the summed width of all earlier columns, so widths 80 and 60 put column 3 at
    // area.x + 140. The height is that of the whole content area.
    Rectangle area = canvas.getContentArea(true, false);
    int columnOffset = 0;
    if(column > 1) {
      columnOffset = getColumnWidthSpan(1,column-1);
    }
    Rectangle columnRect = new Rectangle(
					 area.x + columnOffset, 
					 area.y, 
					 getColumnWidth(column), 
					 area.height);
    return columnRect;
  }

  public Rectangle getRowBounds(int row) {
    // Row counterpart of getColumnBounds: the offset is the summed height of earlier rows, and the
    // width spans the content area.
    Rectangle area = canvas.getContentArea(false, true);
    int rowOffset = 0;
    if(row > 1) {
      rowOffset = getRowHeightSpan(1,row-1);
    }
    Rectangle rowRect = new Rectangle(
				      area.x, 
				      area.y + rowOffset, 
				      area.width, 
				      getRowHeight(row));
    return rowRect;
  }

  public void setModel(HeaderedGrid data, boolean isRedrawing) {
    // Swaps the reference only; the canvas counts, sizes and styles are not matched to the new
    // model's dimensions.
    if (model != null) {
      model = null;
    }
    model = data;
    if (isRedrawing && this.isShowing()) {
      this.canvas.repaint();
    }
  }

  public HeaderedGrid getModel() {
    return model;
  }

  /**
   * Create the model object if there is none yet.
   */
  public void createTableModel() {
    if (model == null) {
      // Called from the constructor; an existing model is kept.
      model = new HeaderedGrid(canvas.rowCount, canvas.columnCount);
    }
  }
  
  /**
   * Gets the string for a column's label.
   */
  public String getColumnLabel(int column) {
    String value = null;
    if (model != null) {
      value = model.getColumnHeaderText(column);
    }
    // Style bit 0x1000000 puts a placeholder such as "Col: 3" in place of a missing or empty
    // label. Otherwise the result is never null, at worst an empty string.
    if((canvas.styleFlags & 0x1000000) != 0 && (value==null || value.equals(""))) {
      return new String("Col: " + column);
    }
    if(value != null) {
      return value;
    }
    return new String("");
  }

	
  /**
   * Gets the string for a row's label.
   */
  public String getRowLabel(int row) {
    String value = null;
    // The numbered-rows bit 0x2000000 overrides any model text and returns the 1-based row number.
    if((canvas.styleFlags & 0x2000000) != 0) {
      return String.valueOf(row);
    }
    if (model != null) {
      value = model.getRowHeaderText(row);
    }
    
    if((canvas.styleFlags & 0x1000000) != 0 && (value==null || value.equals(""))) {
      return new String("Row: " + row);
    }
    if(value != null) {
      return value;
    }
    return new String("");
  }

  public String getCellText(int col, int row) {
    String value = null;
    if (model != null) {
      value = model.getCellText(col, row);
    }
		
    // With placeholder bit 0x1000000, an empty cell at column 2, row 3 reads "Col: 2, Row: 3".
    if((canvas.styleFlags & 0x1000000) != 0 && (value==null || value.equals(""))) {
      return new String("Col: " + col + ", Row: " + row);
    }
    if(value != null) {
      return value;
    }
    return new String("");
  }

  public Object getCellValue(int column, int row) {
    Object value = null;
    if (model != null) {
      // The raw model object, or null without a model; getCellText gives the string form used for
      // painting.
      value = model.getCell(column, row);
    }
    return value;
  }

  public void setColumnLabel(int col, String value, boolean isRedrawing) {
    // Does nothing without a model, and repaints only that column's header rectangle.
    if (model != null) {
      model.setColumnHeaderText(col, value);
      if(isRedrawing && this.isShowing()) {
        this.repaintColumn(col);
      }
    }
  }
    
  public void setCellText(int col, int row, String value, boolean isRedrawing) {
    if (model != null) {
      model.setCellText(col, row, value);
      // Wrapped cells may need a taller row.
      if((canvas.styleFlags & 0x8000000) != 0 && (getCellStyle(col,row).alignFlags & 0x800) != 0) {
        // updateRowHeight repaints the whole panel when asked, so the per-cell repaint below is
        // switched off. Bit 0x8000000 turns on automatic row heights, and style bit 0x800 marks
        // wrapping text.
        updateRowHeight(row, isRedrawing);
        isRedrawing = false;
      }
      if(isRedrawing && this.isShowing()) {
        this.repaintCell(new Point(col, row));
      }
    }
  }

  public void setCellValue(int col, int row, Object value, boolean isRedrawing) {
    if (model != null) {
      model.setCell(col, row, value);
      // Same height handling as setCellText: automatic heights (0x8000000) plus a wrapping style
      // (0x800) recompute the row, and that replaces the single-cell repaint.
      if((canvas.styleFlags & 0x8000000) != 0 && (getCellStyle(col,row).alignFlags & 0x800) != 0) {
        updateRowHeight(row, isRedrawing);
        isRedrawing = false;
      }
      if(isRedrawing && this.isShowing()) {
        this.repaintCell(new Point(col, row));
      }
    }
  }

  /**
   * Find the end of the line that starts at startPos and fits into availableWidth.
   */
  private final int findLineBreak(FontMetrics fm, String s, int startPos, int availableWidth) {
    // Returns the end index of the line that starts at startPos. The scan stops at the first hard
    // break, or at the first character whose inclusion makes the line at least availableWidth
    // wide.
    int endPos = startPos;
    int sLen = s.length();
    // First find the first hard carriage return or the point where the text gets too wide.
    while(endPos < sLen) {
      if((s.charAt(endPos) == '\n') || (s.charAt(endPos) == '\r'))
        break;
      if((fm.stringWidth(s.substring(startPos,endPos+1)) >= availableWidth))
        break;
      endPos++;
    }
    // Now break on a space, if necessary.
    if(endPos < sLen) {
      // After a hard break the returned index points just past the break character, and callers
      // leave that character out of the drawn text.
      if((s.charAt(endPos) == '\n') || (s.charAt(endPos) == '\r')) { // Hit a carriage return?
        endPos++;
      } else {
        // A single character wider than the cell still forms a line, so callers always advance.
        if(endPos == startPos) // Make sure we advance each time.
          endPos++;
        if(endPos < sLen) {
          // Backs up to the last space inside the line. For "ab cd" where the whole string is too
          // wide, the scan stops at index 4; the last space of "ab c" is at 2, so the line is "ab"
          // and the caller skips the space.
          int subStrIndex = s.substring(startPos,endPos).lastIndexOf(' '); // Find a space character.
          if(subStrIndex >= 0) { // Did we find one?
            endPos = startPos+subStrIndex;
          }
        }
      }
    }
    return endPos;
  }
  
  /**
   * Get the number of lines needed to display text in the given width.
   */
  private final int countLines(FontMetrics fontMetrics, String text, int availableWidth) {
    // Counts lines with the same break rules that drawWrappedText uses, so computed row heights
    // match what is painted.
    int lineCount = 0;
    int lastIndex = 0;
    // Fast path: text that fits and has no CR or LF takes one line, and so does empty text.
    if((fontMetrics.stringWidth(text) > availableWidth) || (text.indexOf('\n') != -1) || (text.indexOf('\r') != -1)) {
      while(lastIndex < text.length()) {
        int thisIndex = findLineBreak(fontMetrics, text, lastIndex, availableWidth);
        String thisText = null;
        if((text.charAt(thisIndex-1) == '\n') || (text.charAt(thisIndex-1) == '\r')) {
          // Get rid of the trailing hard break.
          thisText = text.substring(lastIndex,thisIndex-1);
        } else {
          thisText = text.substring(lastIndex,thisIndex);
        }
        // A soft break leaves the index on the space, which is skipped so the next line does not
        // start with it.
        if((thisIndex < text.length()) && (text.charAt(thisIndex) == ' ')) { // Advance past soft break.
          lastIndex = thisIndex + 1;
        } else {
          lastIndex = thisIndex;
        }
        lineCount++;
      }
    } else {
      return 1;
    }
    if(lineCount > 0) {
      return lineCount;
    }
    return 1;
  }

	// Strip the markup that follows the text of a link.
	private String stripLinkMarkup(String text) {
	  // Keeps only the text before the first '<': "ab<cd>" displays as "ab".
	  int st = text.indexOf('<',0);
	  if(st >= 0) {
	    return text.substring(0,st);
	  }
	  return text;
	}
	
  // Extract the address of a link.
  private String extractLinkTarget(String text) {
    // The target lies between the first '<' and the first '>' when that '>' comes later; otherwise
    // the whole text is the target, so a plain cell is its own link.
    int st = text.indexOf('<',0);
    int en = text.indexOf('>');
    if((st >= 0) && (en > st))
      return text.substring(st+1,en);
    return text;
  }
  
  /**
   * Recompute the height of a row that holds wrapped text.
   */
  public void updateRowHeight(int row, boolean shouldRepaint) {
    // Writes the height only when it differs; setRowHeight with isRedrawing true also lays out the
    // scrollbars again.
    int maxHeight = computeRowHeight(row);
    if(maxHeight != getRowHeight(row)) {
      setRowHeight(row, maxHeight, true, false);
    }
    if(shouldRepaint && this.isShowing())
      this.repaint();
  }

	/**
	 * Compute the height a row needs for its wrapped cells.
	 */
	private final int computeRowHeight(int row) {
	  // Never returns less than the default row height, even for rows with no wrapping cells.
	  int maxHeight = canvas.defaultRowHeight;
	  for(int col=1; col<=this.getColumnCount(); col++) {
	    TextStyle cellStyle = getCellStyle(col, row);
			String val = getCellText(col, row);
			if((cellStyle.linkType == 3) || (cellStyle.linkType == 4)) { // Link cells show only the text.
			  val = stripLinkMarkup(val);
			}
	    if(!val.equals("") && (cellStyle.alignFlags & 0x800) != 0) {
	      // Lines are measured in the column width minus the horizontal padding on both sides.
	      int lineCount = countLines(cellStyle.fontMetrics,val,this.getColumnWidth(col) - (canvas.cellPadding.x*2));
	      // Each line costs one default row height, but the vertical padding is counted once
	      // rather than per line: default 20, padding 2 and 3 lines give 60 - 2*4 = 52.
	      maxHeight = Math.max(maxHeight, (lineCount*canvas.defaultRowHeight)-((lineCount-1)*(canvas.cellPadding.y*2)));
	    }
	    if(cellStyle != this.getDefaultStyle()) {
	      cellStyle = null;
	    }
	  }
	  return maxHeight;
  }
	
  public void setRowObject(int row, Object value) {
    // 1-based. A row beyond rowData's size is ignored, while row 0 or below reaches the Vector
    // with a negative index and throws.
    if(row <= canvas.rowData.size()) {
      canvas.rowData.setElementAt(value,row-1);
    }
  }

  public Object getRowObject(int row) {
    // Returns null for rows beyond rowData's size.
    if(row <= canvas.rowData.size()) {
      return canvas.rowData.elementAt(row-1);
    }
    return null;
  }

  public boolean isCellSelected(int col, int row) {
    // Only the upper bounds are checked; a stored value of 1 means the cell is selected.
    if(col <= canvas.columnCount && row <= canvas.rowCount) {
      int thisIndex = ((col-1)*canvas.rowCount)+row-1;
      if(canvas.cellMarks.getValue(thisIndex) != 1) {
        return false;
      }
      return true;
    }
    return false;
  }

  public boolean isRowSelected(int row) {
    // True only if the cell in every column is marked; with no columns the loop never runs and the
    // answer is true.
    for(int i=1; i<=canvas.columnCount; i++) {
      if(!isCellSelected(i,row))
        return false;
    }
    return true;
  }

  public boolean isColumnSelected(int col) {
    for(int i=1; i<=canvas.rowCount; i++) {
      if(!isCellSelected(col,i))
        return false;
    }
    return true;
  }

  void clearSelection(boolean isRedrawing, boolean isNotifying) {
    // Also clears the canvas's selection rectangle. With isNotifying false, callers that make a
    // new selection right away post only the single event 59 that follows.
    if(canvas.cellMarks.getTotal() > 0) {
      BitSet cellsAtBeginning = null;
      if(isRedrawing && this.isShowing()) {
        cellsAtBeginning = canvas.visibleCellMask();
      }
      canvas.cellMarks.setUniformValue(0);
      canvas.clearSelectionRect();
      if(isNotifying)
          postTableEvent(59, 0, 0, 0);
      if(isRedrawing && this.isShowing()) {
        BitSet cellsAtEnd = canvas.visibleCellMask();
        BitSet paintMask = (BitSet)cellsAtBeginning.clone();
        paintMask.xor(cellsAtEnd);
        canvas.paintSelectedCells(paintMask);
      }
    }
  }
    
  public void clearSelection(boolean isRedrawing) {
    // Always notifies listeners.
    clearSelection(isRedrawing, true);
  }
 
  public void selectRow(int row, boolean isRedrawing) {
    // Adds to the current selection rather than replacing it.
    selectRows(row, row, true, isRedrawing);
  }

  public void selectColumn(int col, boolean isRedrawing) {
    selectColumns(col, col, true, isRedrawing);
  }

  public void deselectRow(int row, boolean isRedrawing) {
    if(canvas.cellMarks.getTotal() > 0) {
      BitSet cellsAtBeginning = null;
      if(isRedrawing && this.isShowing()) {
        cellsAtBeginning = canvas.visibleCellMask();
      }
      // Clears the row in every column through the same RunList.setRange call that selectRows
      // uses, then removes the row from the canvas's selection region.
      canvas.cellMarks.setRange(row-1,canvas.rowCount,canvas.columnCount,0);
      canvas.deselectRegion(1,row,this.canvas.columnCount,1);
      postTableEvent(59, 0, 0, 0);
      if(isRedrawing && this.isShowing()) {
        BitSet cellsAtEnd = canvas.visibleCellMask();
        BitSet paintMask = (BitSet)cellsAtBeginning.clone();
        paintMask.xor(cellsAtEnd);
        canvas.paintSelectedCells(paintMask);
      }
    }
  }

  public void deselectColumn(int column, boolean isRedrawing) {
    if(canvas.cellMarks.getTotal() > 0) {
      BitSet cellsAtBeginning = null;
      if(isRedrawing && this.isShowing()) {
        cellsAtBeginning = canvas.visibleCellMask();
      }
      // Column-major: clears the contiguous block of indexes that belongs to this column.
      for(int i=(column-1)*canvas.rowCount; i<column*canvas.rowCount; i++) {
        canvas.cellMarks.setValueAt(i, 0);
      }
      canvas.deselectRegion(column,1,1,this.canvas.rowCount);
      postTableEvent(59, 0, 0, 0);
      if(isRedrawing && this.isShowing()) {
        BitSet cellsAtEnd = canvas.visibleCellMask();
        BitSet paintMask = (BitSet)cellsAtBeginning.clone();
        paintMask.xor(cellsAtEnd);
        canvas.paintSelectedCells(paintMask);
      }
    }
  }
  
  public void setAllColumnsEnabled(boolean val) {
    // Stores a Boolean per column; in handleMouseSelect, enabled columns take header clicks
    // without changing the selection.
    for(int i=0; i<canvas.columnCount; i++) {
      canvas.columnEnabled.setElementAt(new Boolean(val),i);
    }
  }

  public boolean isColumnEnabled(int col) {
    if(col <= canvas.columnCount) {
      // An entry that was never set counts as disabled.
      if(canvas.columnEnabled.elementAt(col-1) == null) {
        return false;
      }
      return ((Boolean)canvas.columnEnabled.elementAt(col-1)).booleanValue();
    }
    return false;
  }

  public void selectCell(int col, int row, boolean isRedrawing) {
    // Adds one cell to the selection; nothing happens while cellMarks.getTotal() is zero.
    if(canvas.cellMarks.getTotal() > 0) {
      BitSet cellsAtBeginning = null;
      if(isRedrawing && this.isShowing()) {
        cellsAtBeginning = canvas.visibleCellMask();
      }
      int index = (col-1)*canvas.rowCount + row-1;
      canvas.cellMarks.setValueAt(index, 1);
      canvas.addSelectedCell(col, row);
      postTableEvent(59,0,0,0);
      if(isRedrawing && this.isShowing()) {
        BitSet cellsAtEnd = canvas.visibleCellMask();
        BitSet paintMask = (BitSet)cellsAtBeginning.clone();
        paintMask.xor(cellsAtEnd);
        canvas.paintSelectedCells(paintMask);
      }
    }
  }

  public void deselectCell(int col, int row, boolean isRedrawing) {
    if(canvas.cellMarks.getTotal() > 0) {
      BitSet cellsAtBeginning = null;
      if(isRedrawing && this.isShowing()) {
        cellsAtBeginning = canvas.visibleCellMask();
      }
      int index = (col-1)*canvas.rowCount + row-1;
      canvas.cellMarks.setValueAt(index, 0);
      canvas.deselectCell(col, row);
      postTableEvent(59,0,0,0);
      if(isRedrawing && this.isShowing()) {
        BitSet cellsAtEnd = canvas.visibleCellMask();
        BitSet paintMask = (BitSet)cellsAtBeginning.clone();
        paintMask.xor(cellsAtEnd);
        canvas.paintSelectedCells(paintMask);
      }
    }
  }

  public int findFirstSelectedColumn() {
    // A column counts only when every row's cell in it is selected; the result is 0 when no column
    // qualifies or the table has no rows or columns.
    int foundCol = 0;
    if((canvas.rowCount > 0) && (canvas.columnCount > 0)) {
      for(int i=1; i<=canvas.columnCount; i++) {
        if(isColumnSelected(i)) {
          foundCol = i;
          break;
        }
      }
    }
    return foundCol;
  }

  public int findLastSelectedColumn() {
    int foundCol = 0;
    if((canvas.rowCount > 0) && (canvas.columnCount > 0)) {
      for(int i=canvas.columnCount; i>=1; i--) {
        if(isColumnSelected(i)) {
          foundCol = i;
          break;
        }
      }
    }
    return foundCol;
  }

  public int findLastSelectedRow() {
    // Scans from the bottom; 0 means no row is fully selected.
    int foundRow = 0;
    if((canvas.rowCount > 0) && (canvas.columnCount > 0)) {
      for(int i=canvas.rowCount; i>=1; i--) {
        if(isRowSelected(i)) {
          foundRow = i;
          break;
        }
      }
    }
    return foundRow;
  }
	
  public int findFirstSelectedRow() {
    int foundRow = 0;
    if((canvas.rowCount > 0) && (canvas.columnCount > 0)) {
      for(int i=1; i<=canvas.rowCount; i++) {
        if(isRowSelected(i)) {
          foundRow = i;
          break;
        }
      }
    }
    return foundRow;
  }

  public Point findFirstSelectedCell() {
    if(canvas.rowCount > 0 && canvas.columnCount > 0) {
      // The first marked index, decoded column-major: with 5 rows, index 13 is column 13/5+1 = 3
      // and row 13%5+1 = 4.
      int index = canvas.cellMarks.startOfValue(1);
      if(index >= 0) {
        return new Point(index/canvas.rowCount+1,index%canvas.rowCount+1);
      }
    }
    // (0,0) stands for no selection, and callers test for a zero coordinate rather than for null.
    return new Point(0,0);
  }

  public Point getSelectedCell() {
    if(canvas.rowCount > 0 && canvas.columnCount > 0) {
      // The index comes from cellMarks.lastRowOfValue(1) and is decoded as in
      // findFirstSelectedCell; the down and right arrow moves start from this cell.
      int index = canvas.cellMarks.lastRowOfValue(1);
      if(index >= 0) {
        return new Point(index/canvas.rowCount+1,index%canvas.rowCount+1);
      }
    }
    return new Point(0,0);
  }

  public Vector getSelectedRows() {
    // Null, not an empty Vector, when no row is fully selected; otherwise an Integer for each
    // fully selected row between the first and the last.
    Vector v = null;
    int first = findFirstSelectedRow();
    int last = findLastSelectedRow();
    if(first > 0) {
      v = new Vector(0,10);
      for(int i=first; i<=last; i++){
        if(isRowSelected(i))
	  v.addElement(Integer.valueOf(i));
      }
      return v;
    }
    return v;
  }

  public void selectAll(boolean isRedrawing) {
    if(canvas.cellMarks.getTotal() > 0) {
      BitSet cellsAtBeginning = null;
      if(isRedrawing && this.isShowing()) {
        cellsAtBeginning = canvas.visibleCellMask();
      }
      // Marks every cell and sets the canvas rectangle to the whole table.
      canvas.cellMarks.setUniformValue(1);
      canvas.setSelectionRect(1,1,this.canvas.columnCount,this.canvas.rowCount);
      postTableEvent(59,0,0,0);
      if(isRedrawing && this.isShowing()) {
        BitSet cellsAtEnd = canvas.visibleCellMask();
        BitSet paintMask = (BitSet)cellsAtBeginning.clone();
        paintMask.xor(cellsAtEnd);
        canvas.paintSelectedCells(paintMask);
      }
    }
  }

  public void setMultiSelectable(boolean val) {
    // Bit 8 lets Ctrl toggle and Shift extend a selection, and lets a corner click select
    // everything.
    setOptionBit(8,val);
  }

  /**
   * The mask may hold several bits: 0x11000 sets or clears both 0x10000 and 0x1000 in one call.
   * Nothing is redrawn here.
   */
  private void setOptionBit(int option, boolean val) {
    int flags = canvas.styleFlags;
    if(val) {
      flags = flags | option;
    } else {
      flags = flags & ~(option);
    }
    canvas.styleFlags = flags;
  }

  public void setCellSelectable(boolean val) {
    // Bit 1: clicks select single cells, and the arrow keys move a cell selection.
    setOptionBit(1,val);
  }

  public void setRowSelectable(boolean val) {
    // Bit 2: clicks in the row header or the body select whole rows.
    setOptionBit(2,val);
  }

  public void setHorizontalLines(boolean val) {
    // Bit 256 toggles horizontal grid lines and bit 512, in the next setter, vertical ones; both
    // are kept in the canvas's styleFlags.
    setOptionBit(256,val);
    if(this.isShowing())
      this.canvas.repaint();
  }

  public void setVerticalLines(boolean val) {
    setOptionBit(512,val);
    if(this.isShowing())
      this.canvas.repaint();
  }

  // Label rows with their numbers.
  public void setNumberedRows(boolean val) {
    setOptionBit(0x2000000,val);
    if(this.isShowing())
      this.canvas.repaint();
  }

  public void setCellsEditable(boolean val) {
    // Bit 0x4000000 is stored in the canvas's styleFlags, and nothing is redrawn.
    setOptionBit(0x4000000,val);
  }

  public void setSelectionColor(Color color) {
    // Stored as canvas.backgroundColor, which paintCell uses to fill selected cells.
    this.canvas.backgroundColor = color;
  }

  public void setCellPadding(Point padding) {
    // Horizontal padding narrows the text and the wrapping width; vertical padding goes into every
    // computed row and header height.
    this.canvas.cellPadding = padding;
  }

  public void setHeaderHeight(int val) {
    // Row index 0 in setRowHeight sets the default height and gives every row that height; it
    // redraws only while the panel is showing.
    setRowHeight(0,val,true, this.isShowing());
  }
  
  public void setDefaultStyle(TextStyle style, boolean isRedrawing) {
    // Only the set attributes are copied, so a partial style changes just those: null colors or
    // font, and zero align or link type, leave the current value.
    if(style.foreground != null) {
      canvas.cellStyle.foreground = style.foreground;
    }
    if(style.background != null) {
      canvas.cellStyle.background = style.background;
    }
    if(style.font != null) {
      canvas.cellStyle.setFont(style.font);
    }
    if(style.alignFlags != 0) {
      canvas.cellStyle.alignFlags = style.alignFlags;
    }
    if(style.linkType != 0) {
      canvas.cellStyle.linkType = style.linkType;
    }
    // Row heights follow the new font: wrapped tables relayout every row, and others reapply the
    // default height, which getRowHeight recomputes from font metrics while initialRowHeight is
    // negative.
    if(canvas.rowCount > 0) {
      if((this.canvas.styleFlags & 0x8000000) != 0) {
	relayout(false);
      } else {
      this.setRowHeight(0,this.canvas.initialRowHeight,true, false);
      }
    }
    if(isRedrawing && this.isShowing()) {
      this.canvas.repaint();
    }
  }

  public TextStyle getDefaultStyle() {
    return canvas.cellStyle;
  }

  public void setDefaultColor(Color color) {
    // Wraps the color in a TextStyle for setDefaultStyle, redrawing only while the panel is
    // showing.
    TextStyle style = new TextStyle(this, null, null, color, 0);
    setDefaultStyle(style, this.isShowing());
  }

  public void setColumnWidths(String widths, boolean recompute, boolean isRedrawing) {
    if(widths != null) {
      // Widths are separated by commas or spaces, and columns without a token get 100, so "80, 60"
      // on three columns gives 80, 60 and 100. A non-numeric token throws NumberFormatException.
      StringTokenizer widthTokens = new StringTokenizer(widths,", ");
      for(int i=1; i<=canvas.columnCount; i++) {
        if(widthTokens.hasMoreTokens()) {
          applyColumnWidth(i, 
		    Integer.parseInt(widthTokens.nextToken()), 
		    false, 
		    false, 
		    false);
        } else {
          applyColumnWidth(i, 100, false, false, false);
        }
      }
    }
    // The width changes above skip the per-column relayout; wrapped row heights are recomputed
    // once here, without redrawing.
    if((canvas.styleFlags & 0x8000000) != 0) {
      relayout(false, false);
    }
    boolean handleRepaintBug = false;
    // recompute controls scrollbar layout, and a repaint also needs isRedrawing.
    if(recompute) {
      handleRepaintBug = layoutScrollbars(this.size().width, this.size().height);
      canvas.updateScrollbars(canvas.size().width, canvas.size().height);
    }
    if(isRedrawing && this.isShowing() && (!handleRepaintBug || platform != 1 ||
          (platform == 1 && 
    	   javaVendor.startsWith("METROWERKS") && javaVersion.startsWith("3.0")))) {
      this.repaint();
    }
  }

  public void setColumnWidths(int[] colSizes, boolean recompute, boolean isRedrawing) {
  
    if(colSizes != null) {
      for(int i=1; i<=canvas.columnCount; i++) {
        // Array entries map to columns 1 onward in order; extra entries are ignored and missing
        // ones default to 100.
        if(i<=colSizes.length) {
          applyColumnWidth(i, colSizes[i-1], false, false, false);
        } else {
          applyColumnWidth(i, 100, false, false, false);
        }
      }
    }
    if((canvas.styleFlags & 0x8000000) != 0) {
      relayout(false, false);
    }
    boolean handleRepaintBug = false;
    if(recompute) {
      handleRepaintBug = layoutScrollbars(this.size().width, this.size().height);
      canvas.updateScrollbars(canvas.size().width, canvas.size().height);
    }
    if(isRedrawing && this.isShowing() && (!handleRepaintBug || platform != 1 ||
          (platform == 1 && 
           javaVendor.startsWith("METROWERKS") && javaVersion.startsWith("3.0")))) {
      this.repaint();
    }
  }

  public void setLineColor(Color color, boolean isRedrawing) {
    // Stored on the canvas; only a full canvas repaint shows the change.
    canvas.lineColor = color;
    if(isRedrawing && this.isShowing()) {
      this.canvas.repaint();
    }
  }

  public void setLeftMargin(int val, boolean isRedrawing) {
    // The left margin is the row header width; getColumnAt and mouseDown measure from it, but the
    // scrollbars are not laid out again here.
    canvas.rowHeaderWidth = val;
    if(isRedrawing && this.isShowing()) {
      this.canvas.repaint();
    }
  }

  public void setLeftMargin(int width) {
    setLeftMargin(width, this.isShowing());
  }

  // 0: no horizontal scrollbar, 1: horizontal scrollbar when needed, 2: horizontal scrollbar always.
  public void setScrollMode(int mode) {
    // Bit 0x1000 permits a horizontal scrollbar, and 0x10000 together with it forces one. Mode 0
    // clears both, mode 1 leaves only 0x1000, and mode 2 sets both. Other values change nothing
    // but still lay out again, and only a scrollbar created in the constructor can ever show.
    switch (mode) {
    case 0:
      setOptionBit(0x11000,false);
      setOptionBit(0x1000,false);
      break;
    case 1:
      setOptionBit(0x11000,false);
      setOptionBit(0x1000,true);
      break;
    case 2:
      setOptionBit(0x11000,true);
      break;
    default:
      break;
    }
		
    // Now that scroll mode has changed, update display.
    if (canvas != null) {
      layoutScrollbars(this.size().width, this.size().height);
      canvas.updateScrollbars(canvas.size().width, canvas.size().height);
      if(this.isShowing()) {
        this.repaint();
      }
    }
  }
  
  public void setBorderVisible(boolean val) {
    // Bit 0x400000 draws a one-pixel bevelled border; layoutScrollbars insets everything by it, so
    // the layout is redone.
    setOptionBit(0x400000,val);
    layoutScrollbars(this.size().width, this.size().height);
    canvas.updateScrollbars(canvas.size().width, canvas.size().height);
    if(this.isShowing())
      this.repaint();
  }

  public void setTopMargin(int val, boolean isRedrawing) {
    // A non-negative value fixes the header height. A negative one switches to automatic height:
    // the header font height plus twice the vertical padding, for example 15 + 2*2 = 19, or just
    // the padding when there are no font metrics.
    if(val >= 0) {
      this.canvas.autoHeaderHeight = false;
      canvas.columnHeaderHeight = val;
    } else if(val < 0) {
      this.canvas.autoHeaderHeight = true;
      TextStyle headerStyle = this.canvas.headerStyle;
      canvas.columnHeaderHeight = (headerStyle.fontMetrics != null ? headerStyle.fontMetrics.getHeight() : 0) + (canvas.cellPadding.y*2);
    }
    if(isRedrawing && this.isShowing()) {
      this.canvas.repaint();
    }
  }

  public void setTopMargin(int width) {
    setTopMargin(width, this.isShowing());
  }
    
  public void repaintColumn(int col) {
    synchronized(lock) {
      if(this.isShowing()) {
        // The column's header rectangle, shifted by the scroll offset from content to screen
        // coordinates; the four-int repaint goes through the AWT default to the synchronous
        // five-argument override below.
        Rectangle r = getColumnRect(col);
        r.translate(-this.canvas.scrollOffset.x,-this.canvas.scrollOffset.y);
        this.repaint(r.x,r.y,r.width,r.height);
      }
    }
  }

  public void repaintRow(int row) {
    synchronized(lock) {
      if(this.isShowing()) {
        Rectangle r = getRowRect(row);
        r.translate(-this.canvas.scrollOffset.x,-this.canvas.scrollOffset.y);
        this.repaint(r.x,r.y,r.width,r.height);
      }
    }
  }

  public void repaintCell(Point coords) {
    synchronized(lock) {
      if(this.isShowing()) {
        // Cell bounds are in unscrolled content coordinates, hence the translate.
        Rectangle r = getCellBounds(coords);
        r.translate(-this.canvas.scrollOffset.x,-this.canvas.scrollOffset.y);
        this.repaint(r.x,r.y,r.width,r.height);
      }
    }
  }

  /**
   * Overrides the AWT entry point that the other repaint forms call, and paints the given area
   * straight into the canvas's graphics under lock instead of scheduling an update.
   */
  public void repaint(long timeout, int x, int y, int width, int height) {
    synchronized(lock) {
      Graphics g = this.canvas.getGraphics();
      Rectangle r = new Rectangle(x,y,width,height);
      this.canvas.paintTo(g, r);
      // Force the whole canvas to be updated with this system and vendor.
      if(osName.startsWith("WINDOWS 95") && javaVendor.startsWith("MICROSOFT")) {
        this.canvas.update(g);
      }
      if(g != null) {
        g.dispose();
      }
    }
  }

  public void setRowHeight(int row, int val, boolean isRedrawing, boolean recompute) {
    // A negative val means automatic height: the larger of the cell and header font heights plus
    // twice the vertical padding, such as max(14,16)+4 = 20. Zero leaves the height at 0.
    int height = 0;
    if(val < 0) {
      TextStyle cellStyle = canvas.cellStyle;
      height = (cellStyle.fontMetrics != null ? cellStyle.fontMetrics.getHeight() : 0)+(canvas.cellPadding.y*2);
      TextStyle headerStyle = canvas.headerStyle;
      height = Math.max(height, (headerStyle.fontMetrics != null ? headerStyle.fontMetrics.getHeight() : 0)+(canvas.cellPadding.y*2));
    } else if (val > 0) {
      height = val;
    }
    // Rows past the end are ignored.
    if (row <= canvas.rowCount) {
      if(row == 0) {
        // Only an explicit height updates initialRowHeight; row 0 then sets the default and gives
        // every row that height.
        if(val >= 0) {
          canvas.initialRowHeight = height;
        }
        canvas.defaultRowHeight = height;
        canvas.rowSizes.setUniformValue(height);
        canvas.updateContentSize(false, true);
      } else {
				// Keeps contentSize.height equal to the sum of the row heights by applying the
				// difference: going from 20 to 32 adds 12.
				int oldHeight = canvas.rowSizes.getValue(row-1);
				this.canvas.contentSize.height -= oldHeight;
                canvas.rowSizes.setValueAt(row-1,height);
				this.canvas.contentSize.height += height;
			}
  	  // isRedrawing triggers scrollbar layout and a repaint, under the same platform test that
  	  // insertRows uses.
  	  if(isRedrawing) {
		    boolean handleRepaintBug = layoutScrollbars(this.size().width, this.size().height);
		    canvas.updateScrollbars(canvas.size().width, canvas.size().height);
		    if(this.isShowing() && (!handleRepaintBug || platform != 1 ||
		        (platform == 1 && 
		        javaVendor.startsWith("METROWERKS") && javaVersion.startsWith("3.0")))) {
			      this.repaint();
		    }
			}
  	}
	}
    
  public int getColumnWidth(int col) {
    int width = 0;
    // Returns 0 for columns out of range.
    if(col > 0 && col <= canvas.columnCount) {
      width = canvas.columnSizes.getValue(col-1);
    }
    return width;
  }

  public int getColumnWidthSpan(int start, int count) {
    int width = 0;
    // Sums the widths of count columns starting at start. Spans of several columns treat
    // positionOf(i) as the running total through index i: widths 80, 60 and 50 give span(2,2) =
    // 190 - 80 = 110. A span past getTotal() gives 0.
    if(start > 0 && canvas.columnCount > 0 && count > 0) {
      if(count == 1) {
        width = canvas.columnSizes.getValue(start-1);
      }else if(start > 0 && start+count-1 <= canvas.columnSizes.getTotal()) {
	width = canvas.columnSizes.positionOf(start+count-2);
	if(start > 1) {
          width -= canvas.columnSizes.positionOf(start-2);
	}
      }
    }
    return width;
  }

  public void setColumnWidth(int col, int val, boolean isRedrawing, boolean recompute) {
    // oldWidth is read before anything changes, so the delta val-oldWidth can be taken back from
    // other columns.
    int oldWidth = getColumnWidth(col);

    // When columns are fitted to the panel, the change is taken from other columns.
    if((canvas.styleFlags & 0x10000000) != 0 &&
       !adjustingWidths && 
       (col < this.getColumnCount())) {
      // Fit mode (bit 0x10000000) keeps the total width fixed, except while distributeColumnWidths
      // runs or when the last column itself is resized. Mode 1 takes the delta from the next
      // column: column 2 going from 100 to 130 shrinks column 3 by 30.
      if(resizeMode == 1) {
        applyColumnWidth(col+1, 
	  getColumnWidth(col+1)-(val-oldWidth), 
	  false, 
	  false, 
	  false);
      } else if(resizeMode == 2) {
        // Mode 2 takes the whole delta from the last column.
        applyColumnWidth(this.getColumnCount(), 
	  getColumnWidth(this.getColumnCount())-(val-oldWidth),
	  false,
	  false,
	  false);
      } else if(resizeMode == 3) {
        // Mode 3 spreads the delta over the other columns by weight, rounding each share, and
        // gives whatever is left to the last column, so no pixel is lost. Weights .25, .25 and .5
        // with column 1 growing by 20 take 5 from column 2 and 15 from column 3.
        int lastMove = val-oldWidth;
	for(int i=1; i<=this.getColumnCount(); i++) {
	  if(i != col) {
            int cmove = (i == this.getColumnCount() || (col == this.getColumnCount() && i == this.getColumnCount()-1)) ? lastMove : Math.round((val-oldWidth)*((Float)columnWeights.elementAt(i-1)).floatValue());
	    applyColumnWidth(i, getColumnWidth(i)-cmove, false, false, false);
	    lastMove -= cmove;
	  }
        }
      }
      // Weights are rebuilt from the resulting widths for the next fit.
      applyColumnWidth(col, val, isRedrawing, recompute, true);
      computeColumnWeights();
      return;
    }
    // Outside fit mode only this column changes.
    applyColumnWidth(col, val, isRedrawing, recompute, true);
  }

  private void applyColumnWidth(int col, int val, boolean isRedrawing, boolean recompute, boolean relayoutFlag) {
    // Columns past the end and unchanged widths are ignored without notice.
    if(col <= canvas.columnCount) {
      int oldWidth = canvas.columnSizes.getValue(col-1);
      if(oldWidth != val) {
        // Keeps contentSize.width equal to the summed widths by applying the difference.
        canvas.contentSize.width -= oldWidth;
        canvas.columnSizes.setValueAt(col-1,val);
        canvas.contentSize.width += val;
        // With relayoutFlag false, bulk width setters skip the per-column row-height relayout and
        // do it once at the end.
        if((canvas.styleFlags & 0x8000000) != 0 && relayoutFlag) {
          relayout(recompute);
        }
        if(isRedrawing) {
          boolean handleRepaintBug = layoutScrollbars(this.size().width, this.size().height);
          canvas.updateScrollbars(canvas.size().width, canvas.size().height);
          // isRedrawing lays out the scrollbars; the repaint also needs recompute.
          if(recompute && this.isShowing() && (!handleRepaintBug || platform != 1 ||
              (platform == 1 && 
              javaVendor.startsWith("METROWERKS") && javaVersion.startsWith("3.0")))) {
            this.repaint();
          }
        }
      }
    }
  }

  public int getRowHeight(int row) {
    if(row == 0) {
      // A negative initialRowHeight means automatic: the height comes from the current fonts and
      // padding, computed fresh on each call.
      if(canvas.initialRowHeight < 0) {
        TextStyle cellStyle = canvas.cellStyle;
        int height = (cellStyle.fontMetrics != null ? cellStyle.fontMetrics.getHeight() : 0)+(canvas.cellPadding.y*2);
        TextStyle headerStyle = canvas.headerStyle;
        return Math.max(height, (headerStyle.fontMetrics != null ? headerStyle.fontMetrics.getHeight() : 0)+(canvas.cellPadding.y*2));
      }
      return canvas.defaultRowHeight;
    } else if(row > 0 && row <= canvas.rowCount) {
      return canvas.rowSizes.getValue(row-1);
    }
    return 0;
  }

  public int getRowHeightSpan(int start, int count) {
    int height = 0;
    // Row counterpart of getColumnWidthSpan, using rowSizes in the same way.
    if(start > 0 && canvas.rowCount > 0 && count > 0) {
      if(count == 1) {
        height = canvas.rowSizes.getValue(start-1);
      } else if(start > 0 && start+count-1 <= canvas.rowSizes.getTotal()) {
        height = canvas.rowSizes.positionOf(start+count-2);
        if(start > 1) {
          height -= canvas.rowSizes.positionOf(start-2);
        }
      }
    }
    return height;
  }

  public Rectangle getColumnHeaderArea() {
    return canvas.getColumnHeaderArea();
  }

  public Rectangle getColumnRect(int column) {
    // The header strip of one column, offset by the widths of earlier columns; repaintColumn uses
    // it.
    Rectangle columnHeaderArea = canvas.getColumnHeaderArea();
    int columnOffset = 0;
    if(column > 1) {
      columnOffset = getColumnWidthSpan(1,column-1);
    }
    Rectangle columnRect = new Rectangle(
      columnHeaderArea.x + columnOffset, 
      columnHeaderArea.y, 
      getColumnWidthSpan(column,1), 
      columnHeaderArea.height);
    return columnRect;
  }

  public Rectangle getRowRect(int row) {
    // The row header cell for one row, offset by the heights of earlier rows.
    Rectangle rowHeaderArea = canvas.getRowHeaderArea();
    int rowOffset = 0;
    if(row > 1) {
      rowOffset = getRowHeightSpan(1,row-1);
    }
    Rectangle rowRect = new Rectangle(
      rowHeaderArea.x, 
      rowHeaderArea.y + rowOffset, 
      rowHeaderArea.width, 
      getRowHeight(row));
    return rowRect;
  }

  public Rectangle getCellBounds(Point cellCoords) {
    // In unscrolled content coordinates: the offsets are the summed widths and heights of the
    // earlier columns and rows.
    Rectangle area = canvas.getContentArea(false, false);
    int columnOffset = 0;
    if(cellCoords.x > 1) {
      columnOffset = getColumnWidthSpan(1, cellCoords.x-1);
    }
    int rowOffset = 0;
    if(cellCoords.y > 1) {
      rowOffset = getRowHeightSpan(1, cellCoords.y-1);
    }
    Rectangle cellRect = new Rectangle(
      area.x + columnOffset, 
      area.y + rowOffset, 
      getColumnWidth(cellCoords.x), 
      getRowHeight(cellCoords.y));
    return cellRect;
  }

  public Point getFirstVisibleCell() {
    Rectangle visibleArea = this.canvas.getVisibleArea(false, false);
    // The +1 puts the probe one pixel inside the visible area, so it lands in the first visible
    // cell rather than on an edge.
    return getCellAt(visibleArea.x+1, visibleArea.y+1);
  }

  public Point getLastVisibleCell() {
    Rectangle visibleArea = this.canvas.getVisibleArea(false, false);
    Point lastCell = getCellAt(visibleArea.x+visibleArea.width, visibleArea.y+visibleArea.height);
    // A corner outside the content area gives 0, which is clamped to the last column or row.
    if(lastCell.x == 0) {
      lastCell.x = this.canvas.columnCount;
    }
    if(lastCell.y == 0) {
      lastCell.y = this.canvas.rowCount;
    }
    return lastCell;
  }

  public Point getCellAt(int x, int y) {
    return new Point(getColumnAt(x), getRowAt(y));
  }

  public int getColumnAt(int x) {
    // The scroll offset counts only when that scrollbar exists.
    int xoff = hScrollbar != null ? -canvas.scrollOffset.x : 0;
    int col = 0;
    // Converts a panel x to a content x: with header width 40 and scroll 100, x = 60 becomes 120.
    // Returns 0 inside the row header or past the content width.
    if(x >= canvas.rowHeaderWidth && x-(xoff+canvas.rowHeaderWidth) <= this.canvas.contentSize.width) {
      col = canvas.columnSizes.rowAt(x-(xoff+canvas.rowHeaderWidth));
    }
    return col;
  }

  public int getRowAt(int y) {
    int yoff = vScrollbar != null ? -canvas.scrollOffset.y : 0;
    int row = 0;
    // The same conversion vertically; returns 0 inside the column header or below the content.
    if(y >= canvas.columnHeaderHeight && y-(yoff+canvas.columnHeaderHeight) <= this.canvas.contentSize.height) {
      row = canvas.rowSizes.rowAt(y-(yoff+canvas.columnHeaderHeight));
    }
    return row;
  }

  public Point getScrollOffset() {
    return canvas.scrollOffset;
  }

  public void beginEdit(int col, int row) {
    synchronized(lock) {
      // Records the edited cell and drops the canvas's anchor point.
      canvas.editCell = new Point(col,row);
      this.canvas.anchorPoint = null;
      TextStyle style = getCellStyle(col,row);
      Rectangle r = getCellBounds(canvas.editCell);
      // Moves the cell bounds into visible canvas coordinates.
      r.translate(-this.canvas.scrollOffset.x, -this.canvas.scrollOffset.y);
      int fontHeight = style.fontMetrics != null ? style.fontMetrics.getHeight() : 0;
      // On platform 3 the editor gets at least the font height plus 14 pixels; the field is then
      // grown by one pixel and moved one pixel up and left, over the cell's edges.
      if(platform == 3 && r.height < fontHeight+14) {
        r.height += (fontHeight+14)-r.height;
      }
      canvas.editor = getEditorField(col,row);
      canvas.editor.reshape(r.x-1,r.y-1,r.width+1,r.height+1);
      canvas.editor.setFont(style.font);
      ((TextField)canvas.editor).setText(new String(getCellText(col,row)));
      // The edit starts from the displayed cell text, all selected so typing replaces it; the
      // field is added to the canvas and takes the focus.
      canvas.add(canvas.editor);
      canvas.editor.show();
      ((TextField)canvas.editor).selectAll();
      canvas.editor.requestFocus();
      // Event 53 reports the start of editing at this cell.
      postTableEvent(53, 0, canvas.editCell.x, canvas.editCell.y);
    }
  }	

  public Component getEditor() {
    if(canvas.editCell != null) {
      return canvas.editor;
    }else{
      return null;
    }
  }

  public boolean validateEdit(String edit, Point cell) {
    // Accepts everything; commitEdit(true) calls it before storing text, so a subclass can reject
    // an edit and keep the editor open.
    return true;
  }

  public boolean commitEdit(boolean isRedrawing) {
    synchronized(lock) {
      // isRedrawing true means accept: validate, store the text and post 54. False means cancel:
      // the text is discarded, the cell is repainted from the model and 55 is posted. A rejected
      // edit returns false and leaves the editor open.
      Point coords = canvas.editCell;
      String text = ((TextField)canvas.editor).getText();
      // Cancelling skips validation.
      if(isRedrawing == false || validateEdit(text,coords)) {
        canvas.editCell = null;
        // The editor is hidden, emptied, shrunk to zero and detached from the canvas before the
        // text is stored.
        canvas.editor.hide();
        ((TextField)canvas.editor).setText("");
	canvas.editor.reshape(0,0,0,0);
	canvas.remove(canvas.editor);
        if(isRedrawing) {
          setCellText(coords.x, coords.y, new String(text), true);
          postTableEvent(54, 0, coords.x, coords.y);
        } else {
          repaintCell(coords);
          postTableEvent(55, 0, coords.x, coords.y);
        }
      }else{
          return false;
      }
    }
    return true;
  }
	
  public TextStyle getCellStyle(int column, int row) {
    // Start with the default style.
    TextStyle style = getDefaultStyle();

    // Merge style with column and row info.
    TextStyle colStyle;
    if(column > 0) {
      // Out-of-range indexes, and 0 for headers, add no override; TextStyle.merge combines the
      // default, column and row styles.
      colStyle = column <= canvas.columnStyles.size() ? (TextStyle)canvas.columnStyles.elementAt(column-1) : null;
    } else {
      colStyle = null;
    }
    TextStyle rowStyle;
    if(row > 0) {
      rowStyle = row <= canvas.rowStyles.size() ? (TextStyle)canvas.rowStyles.elementAt(row-1) : null;
    } else {
      rowStyle = null;
    }
    return style.merge(colStyle, rowStyle, null);
  }

  public void setColumnStyle(int column, TextStyle style, boolean isRedrawing) {
    // Grows the vector with nulls so any column index can hold a style.
    if(column > canvas.columnStyles.size()) {
      canvas.columnStyles.setSize(column);
    }
    canvas.columnStyles.setElementAt(style != null ? style.clone() : null, column-1);
    if((canvas.styleFlags & 0x8000000) != 0) {
      relayout(false);
    }
    if(isRedrawing && this.isShowing()) {
      this.canvas.repaint();
    }
  }
	
  public TextStyle getRowHeaderStyle() {
    // The row and column header styles fall back to the shared header style when unset.
    if(canvas.rowHeaderStyle != null) {
      return canvas.rowHeaderStyle;
    }
    return getHeaderStyle();
  }
	
  public TextStyle getColumnHeaderStyle() {
    if(canvas.columnHeaderStyle != null) {
      return canvas.columnHeaderStyle;
    }
    return getHeaderStyle();
  }

  public TextStyle getHeaderStyle() {
    return this.canvas.headerStyle;
  }

  public void setHeaderStyle(TextStyle style, boolean isRedrawing) {
    // A partial merge as in setDefaultStyle; then the default row height and the header height are
    // recomputed, and an automatic header height stays automatic.
    if(style.foreground != null) {
      canvas.headerStyle.foreground = style.foreground;
    }
    if(style.background != null) {
      canvas.headerStyle.background = style.background;
    }
    if(style.font != null) {
      canvas.headerStyle.setFont(style.font);
    }
    if(style.linkType != 0) {
      canvas.headerStyle.linkType = style.linkType;
    }
    if(style.alignFlags != 0) {
      canvas.headerStyle.alignFlags = style.alignFlags;
    }
    if(this.canvas.rowCount > 0) {
      this.setRowHeight(0,this.canvas.initialRowHeight,true, false);
    }
    this.setTopMargin(this.canvas.autoHeaderHeight ? -1 : this.canvas.columnHeaderHeight, false);
    if(isRedrawing && this.isShowing()) {
      this.canvas.repaint();
    }
  }

  public void sortByColumn(int columnIndex, boolean repaintOnFinish, int direction) {
    this.sortColumn = columnIndex;
    this.sortDirection = direction;
    if(columnIndex > 0) {
      // Rows will move, so the selection is cleared, and listeners hear of it only if something
      // was selected. A columnIndex of 0 leaves the rows in place and removes the sort highlight.
      this.clearSelection(false, !this.findFirstSelectedCell().equals(new Point(0,0)));
      if(this.getModel() != null) {
        // direction multiplies the result of compare, so 1 and -1 give opposite orders.
        this.sortRows(sortColumn, sortDirection);
      }
    }
    if(repaintOnFinish) {
      this.repaint();
    }
  }

  // Shell sort of the rows, moving row styles, row objects and row heights along.
  public void sortRows(int column, int direction) {
    if(this.getRowCount() > 0 && this.getColumnCount() > 0) {
      // Gap sequence 1, 4, 13, 40 and so on: the first loop grows h past rowCount, and the second
      // divides it by 3 before each pass. With 20 rows h reaches 40, then passes run with 13, 4
      // and 1.
      int h = 1;
      HeaderedGrid grid = this.getModel();
      // Row styles travel with their rows only while bit 0x800000 is set; row objects and heights
      // always do.
      boolean preserveRowStyles = (this.canvas.styleFlags & 0x800000) != 0;
      do {
        h = 3 * h + 1;
      }while(h <= grid.rowCount);
      do {
        h = h / 3;
	for(int i=h+1; i<=grid.rowCount; i++) {
          Vector thisRow = (Vector)grid.cells.elementAt(i-1);
          TextStyle rowStyle = preserveRowStyles ? i <= canvas.rowStyles.size() ? (TextStyle)canvas.rowStyles.elementAt(i-1) : null : null;
          Object rowObject = this.getRowObject(i);
          int rowHeight = this.canvas.rowSizes.getValue(i-1);
          Object thisCell = grid.getCell(column, i);
	  int j = i;
	  boolean done = false;
	  // An insertion sort with stride h on the model's whole row Vectors; done stops once j is at
	  // most h, so j-h never drops below 1.
	  while(done == false && (grid.compare(grid.getCell(column, j-h), thisCell, column) * direction) > 0 ) {
            Vector nextRow = (Vector)grid.cells.elementAt(j-h-1);
            TextStyle nextRowStyle = preserveRowStyles ? (j-h) <= canvas.rowStyles.size() ? (TextStyle)canvas.rowStyles.elementAt(j-h-1) : null : null;
            Object nextRowObject = this.getRowObject(j-h);
            int nextHeight = this.canvas.rowSizes.getValue(j-h-1);
            grid.cells.setElementAt(nextRow, j-1);
	    if(preserveRowStyles) {
	      if(j <= canvas.rowStyles.size()) {
                this.canvas.rowStyles.setElementAt(nextRowStyle, j-1);
	      }
            }
            this.setRowObject(j, nextRowObject);
            // Heights are permuted, not changed, so contentSize stays valid.
            this.canvas.rowSizes.setValueAt(j-1,nextHeight);
            j -= h;
            if(j <= h) {
	      done = true;
	    }
	  }
          // The held row and its attached data settle in the last gap.
          grid.cells.setElementAt(thisRow, j-1);
          if(preserveRowStyles) {
	    if(j <= canvas.rowStyles.size()) {
              this.canvas.rowStyles.setElementAt(rowStyle, j-1);
	    }
          }
          this.setRowObject(j, rowObject);
          this.canvas.rowSizes.setValueAt(j-1,rowHeight);
	}
      }while(h != 1);
      // Heights moved with the rows, so the scrollbars are refreshed.
      this.layoutScrollbars(this.size().width, this.size().height);
      this.canvas.updateScrollbars(this.canvas.size().width, this.canvas.size().height);
    }
  }

  private void computeColumnWeights() {
    if(this.columnWeights == null) {
      this.columnWeights = new Vector(0, 5);
    }
    // Each weight is the column's fraction of the total: widths 100 and 300 give 0.25 and 0.75.
    this.columnWeights.setSize(this.getColumnCount());
    int totalWidth = 0;
    for(int col = 1; col<=this.getColumnCount(); col++) {
      totalWidth += this.getColumnWidth(col);
    }
    for(int col = 1; col<=this.getColumnCount(); col++) {
      this.columnWeights.setElementAt(new Float((float)this.getColumnWidth(col)/totalWidth), col-1);
    }
  }

  private void relayout(boolean adjustHeight, boolean isRedrawing) {
    // Recomputes the wrapped heights of every row without redrawing each change.
    for(int i=1; i<=this.getRowCount(); i++) {
      int height = this.computeRowHeight(i);
      if(height != this.getRowHeight(i)) {
        this.setRowHeight(i,height,false, false);
      }
    }
    boolean handleRepaintBug = false;
    if(adjustHeight) {
		  handleRepaintBug = layoutScrollbars(this.size().width, this.size().height);
	    canvas.updateScrollbars(canvas.size().width, canvas.size().height);
		}
    // Repaints only when scrollbar layout reported a bar shown or hidden.
    if((isRedrawing || adjustHeight) && this.isShowing() && handleRepaintBug) {
      this.repaint();
    }
    // Requests garbage collection after the row-by-row text measuring.
    System.gc();
  }

  public void relayout(boolean isRedrawing) {
    this.relayout(true, isRedrawing);
  }

  private void distributeColumnWidths(int containerWidth, boolean isRedrawing, boolean adjustAll) {
    // Weights are rebuilt when missing, or when their count no longer matches the column count.
    if(this.columnWeights == null || this.columnWeights.size() != this.getColumnCount()) {
      this.computeColumnWeights();
    }
    int lastMove = 0;
    int[] colWidths = new int[this.getColumnCount()];
    for(int col = 1; col<=this.getColumnCount(); col++) {
      // Widths are scaled and rounded, and the last column absorbs the rounding: weights .333,
      // .333 and .334 at 100 pixels round to 33, 33 and 33, and the last becomes 34.
      colWidths[col-1] = Math.round(((Float)this.columnWeights.elementAt(col-1)).floatValue()*containerWidth);
      lastMove += colWidths[col-1];
      if(col == this.getColumnCount() && lastMove != containerWidth) {
        colWidths[col-1] += (containerWidth-lastMove);
      }
    }
    // The flag is held only around this bulk set; isRedrawing becomes the recompute argument of
    // setColumnWidths.
    this.adjustingWidths = true;
    this.setColumnWidths(colWidths, isRedrawing, adjustAll && this.isShowing());
    this.adjustingWidths = false;
  }	

  public void paintCell(Graphics graphics, Point coords, Rectangle cell, boolean selected) {
    // Draws on a copy of the Graphics so clipping and colors stay local; the cell Rectangle itself
    // is shrunk by the padding in place.
    Graphics g = graphics.create();
    g.clipRect(cell.x, cell.y, cell.width, cell.height);
    TextStyle style = getCellStyle(coords.x,coords.y);

    // Paint in the background color
    g.setColor(Color.black);
    // Fill order of precedence: selection color, then the sorted column's highlight, then the cell
    // style's background.
    if(selected) {
      g.setColor(this.canvas.backgroundColor);
    } else if(this.sortColumn != 0 && coords.x == this.sortColumn && this.highlightColor != null) {
      g.setColor(this.highlightColor);
    } else {
      g.setColor(style.background);
    }
    g.fillRect(cell.x, cell.y, cell.width, cell.height);

    g.clipRect(cell.x, cell.y, cell.width, cell.height);
    cell.grow(-canvas.cellPadding.x,-canvas.cellPadding.y);

    String val = getCellText(coords.x,coords.y);
    // Empty text draws nothing beyond the fill.
    if(val.equals("") == false) {
      if(selected) {
	g.setColor(this.canvas.foregroundColor);
      } else {
        g.setColor(style.foreground);
			}
      g.setFont(style.font);
			
			// Link cells (types 3 and 4) show the text before their markup, underlined through the
			// shared underline flag, which is reset right after drawing.
			if ((style.linkType == 3) || (style.linkType == 4)) {
        this.underline = true;
				val = stripLinkMarkup(val); // Strip the link markup out of the text.
			}
      drawText(g, val, cell, style.alignFlags, style.fontMetrics);
      if ((style.linkType == 3) || (style.linkType == 4)) {
        this.underline = false;
			}
    }
    if(style != this.getDefaultStyle()) {
      style = null;
    }
    g.dispose();
    g = null;
  }

  public void renderCell(Graphics graphics, Point coord, Rectangle cell, boolean selected){
    this.paintCell(graphics, coord, cell, selected);
  }

  public void paintRowHeader(Graphics graphics, int row, Rectangle cell) {
    Graphics g = graphics.create();
    g.clipRect(cell.x, cell.y, cell.width, cell.height);

    TextStyle style = getRowHeaderStyle();
		
    g.setColor(style.background);
    // A raised 3D face with a black line along the bottom and right edges.
    g.fill3DRect(cell.x, cell.y, cell.width-1, cell.height-1, true);
    g.setColor(Color.black);
    g.drawLine(cell.x,cell.y+(cell.height-1),cell.x+cell.width,cell.y+(cell.height-1));
    g.drawLine(cell.x+(cell.width-1),cell.y,cell.x+(cell.width-1),cell.y+cell.height);


    g.clipRect(cell.x, cell.y, cell.width, cell.height);
    cell.grow(-canvas.cellPadding.x,-canvas.cellPadding.y);

    g.setColor(style.foreground);

    g.setFont(style.font);
    drawText(g, getRowLabel(row), cell, style.alignFlags, style.fontMetrics);

    g.dispose();
    g = null;
  }

  public void paintCorner(Graphics graphics, Rectangle cell) {
    Graphics g = graphics.create();
    g.clipRect(cell.x, cell.y, cell.width, cell.height);
    g.setColor(getHeaderStyle().background);
    g.fill3DRect(cell.x, cell.y, cell.width-1, cell.height-1, true);
    g.setColor(Color.black);
    g.drawLine(cell.x,cell.y+(cell.height-1),cell.x+cell.width,cell.y+(cell.height-1));
    g.drawLine(cell.x+(cell.width-1),cell.y,cell.x+(cell.width-1),cell.y+cell.height);
    g.dispose();
    g = null;
  }

  public void paintColumnHeader(Graphics graphics, int col, Rectangle cell) {
    Graphics g = graphics.create();
    g.clipRect(cell.x, cell.y, cell.width, cell.height);

    TextStyle style = getColumnHeaderStyle();
		
    // The sorted column's header is drawn sunken in a darker shade, with a white label.
    if(this.sortColumn != 0 && col == this.sortColumn) {
      g.setColor(style.background.darker());
      g.fillRect(cell.x, cell.y, cell.width, cell.height);
      g.setColor(style.background.darker().darker());
      g.draw3DRect(cell.x, cell.y, cell.width-1, cell.height-1, false);
      g.setColor(Color.black);
      g.drawLine(cell.x,cell.y+(cell.height-1),cell.x+cell.width,cell.y+(cell.height-1));
      g.drawLine(cell.x+(cell.width-1),cell.y,cell.x+(cell.width-1),cell.y+cell.height);
      g.setColor(Color.white);
    } else {
      g.setColor(style.background);
      g.fill3DRect(cell.x, cell.y, cell.width-1, cell.height-1, true);
      g.setColor(Color.black);
      g.drawLine(cell.x,cell.y+(cell.height-1),cell.x+cell.width,cell.y+(cell.height-1));
      g.drawLine(cell.x+(cell.width-1),cell.y,cell.x+(cell.width-1),cell.y+cell.height);
      g.setColor(style.foreground);
    }

    g.clipRect(cell.x, cell.y, cell.width, cell.height);
    cell.grow(-canvas.cellPadding.x,-canvas.cellPadding.y);

    g.setFont(style.font);
    drawText(g, getColumnLabel(col), cell, style.alignFlags, style.fontMetrics);

    g.dispose();
    g = null;
  }

  // Bit 0x800 wraps the text, bit 0x400 clips it with an ellipsis, the low bits give the alignment.
  public final void drawText(Graphics g, String text, Rectangle cellRect, int alignFlags, FontMetrics fontMetrics) {
    // Wrapping wins over clipping, and unwrapped text sits on a baseline one ascent below the top
    // of the padded rectangle; alignFlags & 7 keeps the alignment bits.
    if((alignFlags & 0x800) != 0) {
      this.drawWrappedText(g, text, cellRect, alignFlags & 7, fontMetrics);
      return;
    }
    if((alignFlags & 0x400) != 0) {
      this.drawClippedText(g, text, cellRect, alignFlags & 7, fontMetrics, cellRect.y+fontMetrics.getAscent());
      return;
    }
    this.drawAlignedString(g, text, cellRect, alignFlags & 7, fontMetrics, cellRect.y+fontMetrics.getAscent());
  }

  public void drawWrappedText(Graphics g, String text, Rectangle cellRect, int alignFlags, FontMetrics fontMetrics) {
    int lastIndex = 0;
    int lineNumber = 1;
    int usedHeight = 0;
    // Text that fits and has no hard breaks is drawn as a single line.
    if(fontMetrics.stringWidth(text) <= cellRect.width && text.indexOf('\n') == -1 && text.indexOf('\r') == -1) {
      drawAlignedString(g, text, cellRect, alignFlags & 7, fontMetrics, cellRect.y+fontMetrics.getAscent());
      return;
    }
    // Line n's baseline is top + ascent + (n-1) * line height; drawing stops once the used height
    // reaches the cell height, so lines that overflow are not drawn.
    while(lastIndex < text.length() && usedHeight < cellRect.height) {
      int thisIndex = findLineBreak(fontMetrics, text, lastIndex, cellRect.width);
      String thisText;
      // A trailing hard break character is not drawn.
      if(text.charAt(thisIndex-1) != '\n' && text.charAt(thisIndex-1) != '\r') {
        thisText = text.substring(lastIndex, thisIndex);
      } else {
        thisText = text.substring(lastIndex, thisIndex-1);
      }
      drawAlignedString(g, thisText, cellRect, alignFlags, fontMetrics,
          cellRect.y+fontMetrics.getAscent()+fontMetrics.getHeight()*(lineNumber-1));
      usedHeight += fontMetrics.getHeight();
      // A space at a soft break is skipped.
      if(thisIndex < text.length() && text.charAt(thisIndex) == ' ') {
        lastIndex = thisIndex+1;
      } else {
        lastIndex = thisIndex;
      }
      lineNumber++;
    }
  }

  public void drawClippedText(Graphics g, String text, Rectangle cellRect, int alignFlags, FontMetrics fontMetrics, int baseline) {
    // Keeps the longest prefix narrower than the cell width minus the ellipsis width, then adds
    // "..."; a cell no wider than the ellipsis shows the ellipsis alone.
    if(fontMetrics.stringWidth(text) > cellRect.width) {
      int ellipsisWidth = fontMetrics.stringWidth("...");
      if(cellRect.width <= ellipsisWidth) {
        drawAlignedString(g, "...", cellRect, alignFlags & 7, fontMetrics, baseline);
        return;
      }
      int endPos = 0;
      int availableWidth = cellRect.width-ellipsisWidth;
      int length = text.length();
      while(endPos < length && fontMetrics.stringWidth(text.substring(0, endPos+1)) < availableWidth) {
        endPos++;
      }
      drawAlignedString(g, text.substring(0, endPos) + "...", cellRect, alignFlags & 7, fontMetrics, baseline);
      return;
    }
    drawAlignedString(g, text, cellRect, alignFlags & 7, fontMetrics, baseline);
  }

  // Alignment 1 is left, 2 is centered, 4 is right.
  public void drawAlignedString(Graphics g, String text, Rectangle cellRect, int alignment, FontMetrics fontMetrics, int baseline) {
    // Centered x is x + (width - textWidth)/2, so width 100 and text 40 start at x + 30; right
    // alignment ends at the right edge. The underline sits one pixel below the baseline, and
    // alignment values other than 1, 2 and 4 draw nothing.
    int textWidth = fontMetrics.stringWidth(text);
    switch(alignment) {
      case 1:
        g.drawString(text, cellRect.x, baseline);
        if(underline && textWidth > 0) {
          g.drawLine(cellRect.x, baseline+1, cellRect.x+textWidth, baseline+1);
          return;
        }
        break;
      case 2:
        g.drawString(text, cellRect.x+(cellRect.width-textWidth)/2, baseline);
        if(underline && textWidth > 0) {
          g.drawLine(cellRect.x+(cellRect.width-textWidth)/2, baseline+1,
              cellRect.x+(cellRect.width-textWidth)/2+textWidth, baseline+1);
          return;
        }
        break;
      case 4:
        g.drawString(text, cellRect.x+(cellRect.width-textWidth), baseline);
        if(underline && textWidth > 0) {
          g.drawLine(cellRect.x+(cellRect.width-textWidth), baseline+1,
              cellRect.x+(cellRect.width-textWidth)+textWidth, baseline+1);
          return;
        }
        break;
      default:
        break;
    }
  }
	
  public TablePanel(int rows, int cols) {
      // Uses a fixed default option mask.
      this(rows,cols,70267697);
  }

  /**
   * Wraps the ids in a TableEvent and sends it through AWT postEvent, returning true when a
   * handler consumed it. Ids used here: 50 cell action, 51 double-click press, 53 edit started, 54
   * edit committed, 55 edit cancelled, 59 selection changed.
   */
  boolean postTableEvent(int eventID, int modifiers, int column, int row) {
      // Alert listeners.
      return postEvent(new TableEvent(this, eventID, modifiers, column, row));
  }

  public void scrollToRow(int row) {
    // Scrolls the row into view from column 1, then refreshes the vertical page increment.
    this.canvas.scrollToCell(new Point(1,row), false);
    if(this.vScrollbar != null) {
      this.canvas.updateVerticalPageIncrement();
	}
  }

  /**
   * Open the link held by a link cell and notify listeners of the action.
   */
  public boolean handleCellAction(Event event, int col, int row) {
    boolean consumeEvent = false;
    // Web links are checked before mail links, and either opener's result can mark the event as
    // consumed.
    if((col > 0 && row > 0) && this.canvas.isWebLinkCell(col, row)) {
      consumeEvent = this.openWebLink(event, col, row);
    } else if((col > 0 && row > 0) && this.canvas.isMailLinkCell(col,row)) {
      consumeEvent = this.openMailLink(event, col, row);
    }
    // Event 50 is posted for every click, link or not, including header cells with 0 indexes.
    if(this.postTableEvent(50, event.modifiers, col, row) || consumeEvent) {
      return true;
    }
    return false;
  }

  /**
   * Handle clicks in the edit field.
   */				
  public boolean handleEditClick(Event event, int col, int row) {
    // A click on another cell while editing commits the edit, and the click is not consumed.
    if(canvas.editCell != null && (col != canvas.editCell.x || row != canvas.editCell.y)) {
      if(!commitEdit(true)) {
        return false;
      }
      return false;
    }
    // Editing starts only on a cell that is already selected, editable and without an open edit.
    if(isCellSelected(col,row) && canvas.isCellEditable(col,row) && canvas.editCell == null) {
      this.beginEdit(col,row);
      return true;
    }
    return false;
  }

  /**
   * Handle a double click on a cell.
   */				
  public boolean handleCellPress(Event event, int col, int row) {
    // Event 51 is posted first; editable body cells then get edit handling, and either step can
    // consume the click.
    boolean consumeEvent = this.postTableEvent(51, event.modifiers, col, row);
    if((col > 0 && row > 0) && this.canvas.isCellEditable(col, row)) {
      // Handle any clicks on edit fields.
      if(this.handleEditClick(event, col, row)) {
        consumeEvent = true;
      }
    }
    return consumeEvent;
  }
	
  /**
   * Handle cell clicks depending on what area was clicked on.
  **/
  public boolean handleMouseSelect(Event event, int absX, int absY) {
    int col = this.getColumnAt(absX);
    int row = this.getRowAt(absY);
    
    // No selection handling happens while styleFlags is zero or the table is empty. Areas are
    // tried in order: body cell (bit 1, both indexes non-zero), row (bit 2, header or body),
    // column header or body (bit 4), then corner (bit 8).
    if(this.canvas.styleFlags != 0 && this.canvas.rowCount > 0 && this.canvas.columnCount > 0) {
      BitSet cellsAtBeginning = null;
      if(((this.canvas.styleFlags & 1) != 0) && canvas.getVisibleArea(false, false).inside(absX,absY) && row != 0 && col != 0) {
        // Finish any edits.
        if(canvas.editCell != null) {
          // A click on the cell being edited is left to the editor; anywhere else the edit is
          // committed first, and a rejected edit stops the click.
          if(col == canvas.editCell.x && row == canvas.editCell.y) {
            return false;
          }
          if(!commitEdit(true)) {
            return false;
          }
        }
        cellsAtBeginning = this.canvas.visibleCellMask();
        // Without multi-select (bit 8) or without Ctrl held, the old selection is dropped without
        // notice; the click's own selection call then posts event 59.
        if(((this.canvas.styleFlags & 8) == 0) || !event.controlDown()) {
          this.clearSelection(false, false);
        }
        // Shift with multi-select anchors at the last pressed cell; otherwise the clicked cell
        // becomes the anchor.
        if(((this.canvas.styleFlags & 8) == 0) || !event.shiftDown() ||
        this.canvas.lastPressCell.x == 0 || this.canvas.lastPressCell.y == 0) {
          this.canvas.anchorPoint = new Point(col,row);
        } else {
          this.canvas.anchorPoint = new Point(this.canvas.lastPressCell.x,this.canvas.lastPressCell.y);
        }
        this.handleCellClick(col,row,event);
      } else if(((this.canvas.styleFlags & 2) != 0) &&
      (canvas.getRowHeaderArea().inside(absX,absY) ||
      canvas.getVisibleArea(false, false).inside(absX,absY)) && row != 0) {
        // Finish any edits.
        if(canvas.editCell != null) {
          if(col == canvas.editCell.x && row == canvas.editCell.y) {
            return false;
          }
          if(!commitEdit(true)) {
            return false;
          }
        }
        cellsAtBeginning = this.canvas.visibleCellMask();
        if(((this.canvas.styleFlags & 8) == 0) || !event.controlDown()) {
          this.clearSelection(false, false);
        }
        if(((this.canvas.styleFlags & 8) == 0) || !event.shiftDown() ||
        this.canvas.lastPressCell.x == 0 || this.canvas.lastPressCell.y == 0) {
          // Row anchors use column 0.
          this.canvas.anchorPoint = new Point(0,row);
        } else {
          this.canvas.anchorPoint = new Point(0,this.canvas.lastPressCell.y);
        }
        this.handleRowClick(row,event);
      } else if((col != 0) && (this.getColumnHeaderArea().inside(absX,absY) ||
      (((this.canvas.styleFlags & 4) != 0) &&
      canvas.getVisibleArea(false, false).inside(absX,absY))))  {
        // Finish any edits.
        if(canvas.editCell != null) {
          if(col == canvas.editCell.x && row == canvas.editCell.y) {
            return false;
          }
          if(!commitEdit(true)) {
            return false;
          }
        }
        cellsAtBeginning = this.canvas.visibleCellMask();
				  
        // If setting column enabled, handle separately from column select.
        if(isColumnEnabled(col)) {
          this.canvas.lastPressCell.x = col;
          this.canvas.lastPressCell.y = 0;
        } else if((this.canvas.styleFlags & 4) != 0) { 
          if(((this.canvas.styleFlags & 8) == 0) || !event.controlDown()) {
            this.clearSelection(false, false);
          }
          if(((this.canvas.styleFlags & 8) == 0) || !event.shiftDown() ||
          this.canvas.lastPressCell.x == 0 || this.canvas.lastPressCell.y == 0) {
            this.canvas.anchorPoint = new Point(col,0);
          } else {
            this.canvas.anchorPoint = new Point(this.canvas.lastPressCell.x,0);
          }
          this.handleColumnClick(col,event);
        }
      } else if(((this.canvas.styleFlags & 8) != 0) && canvas.getCornerArea().inside(absX,absY)) {
        // Finish any edits.
        if(canvas.editCell != null && !commitEdit(true)) {
          return false;
        }
        // A corner click with multi-select selects everything.
        cellsAtBeginning = this.canvas.visibleCellMask();
        selectAll(false);
      }
      // When no branch was taken both snapshots are equal, and nothing is repainted.
      if(cellsAtBeginning == null) {
        cellsAtBeginning = this.canvas.visibleCellMask();
      }

      BitSet cellsAtEnd = canvas.visibleCellMask();
      BitSet paintMask = (BitSet)cellsAtBeginning.clone();
      paintMask.xor(cellsAtEnd);
      canvas.paintSelectedCells(paintMask);
    }
    
    // Handle double-clicks.
    if(canvas.clickIsDouble) {
      // A double click commits an edit on another cell, clears the canvas's last event and is
      // handled as a press by handleCellPress.
      if(canvas.editCell != null && (col != canvas.editCell.x || row != canvas.editCell.y) && !commitEdit(true)) {
        return false;
      }
      canvas.lastEvent = null;
      return handleCellPress(event,col,row);
    }
    // Clicks in the corner or outside all cells are consumed without a cell action.
    if(col <= 0 && row <= 0) {
      return true;
    }
    return handleCellAction(event, col, row);
	}
  
  private final void handleCellClick(int column, int row, Event event) {
    Point coords = new Point(column,row);
    // A plain click selects the cell (the caller already cleared the selection), Ctrl toggles it,
    // and Shift with a known last cell appends the rectangle from that cell. lastPressCell is
    // copied because selectRange changes its arguments.
    if((((this.canvas.styleFlags & 8) == 0) || !event.shiftDown()) ||
    this.canvas.lastPressCell.x == 0 || this.canvas.lastPressCell.y == 0) {
      if((((this.canvas.styleFlags & 8) == 0) || !event.controlDown())) {
        this.selectCell(coords.x, coords.y, false);
        this.canvas.lastPressCell.x = coords.x;
        this.canvas.lastPressCell.y = coords.y;
      } else if(isCellSelected(coords.x, coords.y)) {
        this.deselectCell(coords.x, coords.y, false);
      } else {
        this.selectCell(coords.x, coords.y, false);
        this.canvas.lastPressCell.x = coords.x;
        this.canvas.lastPressCell.y = coords.y;
      }
    } else {
      this.selectRange(new Point(this.canvas.lastPressCell), coords, true, false);
    }
  }
	
  private final void handleRowClick(int row, Event event) {
    if((((this.canvas.styleFlags & 8) == 0) || !event.shiftDown()) ||
    this.canvas.lastPressCell.x == 0 || this.canvas.lastPressCell.y == 0) {
      if((((this.canvas.styleFlags & 8) == 0) || !event.controlDown())) {
        this.selectRow(row, false);
        // lastPressCell.x is set to 1 so a later Shift click sees a non-zero column.
        this.canvas.lastPressCell.x = 1;
        this.canvas.lastPressCell.y = row;
      } else if(isRowSelected(row)) {
        this.deselectRow(row, false);
      } else {
        this.selectRow(row, false);
        this.canvas.lastPressCell.x = 1;
        this.canvas.lastPressCell.y = row;
      }
    } else {
      // Shift extends the rows from the last pressed row to this one, across all columns.
      this.selectRange(new Point(1,this.canvas.lastPressCell.y), new Point(this.canvas.columnCount,row), true, false);
    }
  }
	
  private final void handleColumnClick(int column, Event event) {
    if((((this.canvas.styleFlags & 8) == 0) || !event.shiftDown()) ||
    this.canvas.lastPressCell.x == 0 || this.canvas.lastPressCell.y == 0) {
      if((((this.canvas.styleFlags & 8) == 0) || !event.controlDown())) {
        this.selectColumn(column, false);
        this.canvas.lastPressCell.x = column;
        this.canvas.lastPressCell.y = 1;
      } else if(isColumnSelected(column)) {
        this.deselectColumn(column, false);
      } else {
        this.selectColumn(column, false);
        this.canvas.lastPressCell.x = column;
        this.canvas.lastPressCell.y = 1;
      }
    } else {
      // Shift extends the columns from the last pressed column to this one, over all rows.
      this.selectRange(new Point(this.canvas.lastPressCell.x,1), new Point(column,this.canvas.rowCount), true, false);
    }
  }
	
  public boolean handleScrollEvent(Event event) {
    if(canvas.editCell != null) {
      // The editor was placed for the old scroll position, so an open edit is settled first.
      commitEdit(validateEdit(((TextField)canvas.editor).getText(),canvas.editCell));
    }
    canvas.onScrollbarChanged(event.target);
    return true;
  }

  public boolean handleEvent(Event event) {
    switch(event.id) {
      case Event.SCROLL_LINE_UP:
      case Event.SCROLL_LINE_DOWN:
      case Event.SCROLL_PAGE_UP:
      case Event.SCROLL_PAGE_DOWN:
      case Event.SCROLL_ABSOLUTE:
        return handleScrollEvent(event);
      case Event.GOT_FOCUS:
        // Focus gates the navigation keys in keyDown.
        navKeysEnabled = true;
        return true;
      case Event.LOST_FOCUS:
        navKeysEnabled = false;
        return true;
      default:
        return super.handleEvent(event);
    }
  }

  public boolean keyDown(Event event, int key) {
    // Escape cancels an open edit, and Enter and key code 3 commit it; all three are consumed even
    // when no edit is open.
    if(event.id == Event.KEY_PRESS && (event.key == Event.ESCAPE || event.key == Event.ENTER || event.key == 3)) {
      if(canvas.editCell != null) {
        commitEdit(event.key == Event.ESCAPE ? false : true);
      }
      return true;
    } else if(event.id == Event.KEY_ACTION && navKeysEnabled) {
      // Navigation keys are left unhandled while an edit is open.
      if(canvas.editCell != null) {
	return false;
      }
      switch(event.key) {
        case Event.HOME:
        case Event.END:
        case Event.PGUP:
        case Event.PGDN:
          switch(event.key) {
            case Event.HOME:
              if(vScrollbar != null) {
                // Home and End jump to the scrollbar's ends, and PgUp and PgDn move by its page
                // increment; scrollVertically then moves the canvas to the new value.
                this.vScrollbar.setValue(vScrollbar.getMinimum());
		}
              break;
            case Event.END:
              if(vScrollbar != null) {
                this.vScrollbar.setValue(vScrollbar.getMaximum());
	      }
              break;
            case Event.PGUP:
              if(vScrollbar != null) {
                this.vScrollbar.setValue(vScrollbar.getValue()-vScrollbar.getPageIncrement());
	      }
              break;
            case Event.PGDN:
              if(vScrollbar != null) {
                this.vScrollbar.setValue(vScrollbar.getValue()+vScrollbar.getPageIncrement());
	      }
              break;
            default:
              break;
          }
          this.canvas.scrollVertically();
          System.gc();
          return true;
        case Event.UP:
        case Event.DOWN:
        case Event.LEFT:
        case Event.RIGHT:
          // The arrow keys move the selection.
          this.moveSelectionByKey(event);
          return true;
        default:
          return false;
        }
      } else {
	return false;
      }
  }
        
  public final void moveSelectionByKey(Event event) {
    if(this.canvas.cellMarks.getTotal() > 0) {
      BitSet cellsAtBeginning = this.canvas.visibleCellMask();
      Point selectionCell = null;
      // Down and right start from the last selected cell, up and left from the first.
      if(event.key != Event.UP && event.key != Event.LEFT) {
        selectionCell = getSelectedCell();
      } else {
        selectionCell = findFirstSelectedCell();
      }
      this.clearSelection(false, false);
      boolean isHorizontalEvent = false;
      switch (event.key) {
        case Event.UP:
          // With no selection a coordinate is 0: up starts at the last row, left at the last
          // column, and down and right at (1,1). Moves are clamped to the table.
          if(selectionCell != null && selectionCell.y != 0) {
            selectionCell.y = Math.max(selectionCell.y-1,1);
          } else {
            selectionCell = new Point(1,this.canvas.rowCount);
          }
          break;
        case Event.DOWN:
          if(selectionCell != null && selectionCell.y != 0) {
            selectionCell.y = Math.min(selectionCell.y+1,this.canvas.rowCount);
          } else {
            selectionCell = new Point(1,1);
          }
          break;
        case Event.LEFT:
          if(selectionCell != null && selectionCell.x != 0) {
            selectionCell.x = Math.max(selectionCell.x-1,1);
          } else {
            selectionCell = new Point(this.canvas.columnCount,1);
          }
          isHorizontalEvent = true;
          break;
        case Event.RIGHT:
          if(selectionCell != null && selectionCell.x != 0) {
     	    selectionCell.x = Math.min(selectionCell.x+1,this.canvas.columnCount);
          } else {
            selectionCell = new Point(1,1);
          }
          isHorizontalEvent = true;
          break;
        default:
          break;
      }
      // The selection mode decides whether a cell, a row or a column is selected at the new
      // position.
      if((this.canvas.styleFlags & 1) != 0) {
        selectCell(selectionCell.x, selectionCell.y, false);
      } else if((this.canvas.styleFlags & 2) != 0) {
        selectRow(selectionCell.y, false);
      } else if((this.canvas.styleFlags & 4) != 0) {
        selectColumn(selectionCell.x, false);
      }
      this.canvas.lastPressCell = new Point(selectionCell.x, selectionCell.y);
      BitSet cellsAtEnd = canvas.visibleCellMask();
      BitSet paintMask = (BitSet)cellsAtBeginning.clone();
      paintMask.xor(cellsAtEnd);
      canvas.paintSelectedCells(paintMask);
      // Scrolls when the target is not fully visible, or on a horizontal move when its column is
      // hidden.
      if((isHorizontalEvent && !this.canvas.isColumnVisible(selectionCell.x)) || !this.canvas.isCellFullyVisible(selectionCell)) {
        this.canvas.scrollToCell(selectionCell, isHorizontalEvent);
      }
    }
  }

  public boolean mouseDown(Event event, int x, int y) {
    // Only presses inside the table's drawn extent, plus 3 pixels of slack, reach the canvas:
    // header width 40, total column width 300 and scroll 0 give rightX = 343.
    int rightX = getLeftMargin() + (getColumnWidthSpan(1, getColumnCount())-this.getScrollOffset().x)+3;
    int rightY = getTopMargin() + (getRowHeightSpan(1, getRowCount())-this.getScrollOffset().y)+3;
    if(x <= rightX && y <= rightY) {
      return this.canvas.handleMouseDown(event, x, y);
    }
    return false;
  }

  public boolean mouseExit(Event event, int x, int y) {
    if(canvas != null) {
      // Resets the canvas's hover state and index when the pointer leaves.
      canvas.setHoverState(0);
      canvas.hoverIndex = 0;
    }
    return true;
  }

  public int getLeftMargin() {
    return canvas.rowHeaderWidth;
  }

  public int getTopMargin() {
    return canvas.columnHeaderHeight;
  }

  public void addNotify() {
    super.addNotify();
  }

  public Dimension minimumSize() {
    // The minimum and preferred sizes are the current size, so layouts keep whatever size resize
    // set.
    return size();
  }

  public Dimension preferredSize() {
    return size();
  }

  public void resize(int width, int height) {
    // Keeps the current location.
    reshape(location().x, location().y, width, height);
  }

  public void reshape(int x, int y, int width, int height) {
    if(canvas.editCell != null) {
      // The editor's bounds belong to the old size, so an open edit is settled first.
      commitEdit(validateEdit(((TextField)canvas.editor).getText(),canvas.editCell));
    }
    Dimension oldSize = size();
    super.reshape(x, y, width, height);
    if(canvas != null) {
      // Fit the columns into the new width.
      if((canvas.styleFlags & 0x10000000) != 0 && getColumnCount() > 0) {
        // The available width is the panel width minus the row header, the border on both sides,
        // one pixel and a scrollbar's width: 500 wide, header 40 and border 1 give 500-40-2-1-16 =
        // 441.
        int border = (canvas.styleFlags & 0x400000) != 0 ? 1 : 0;
        distributeColumnWidths(width-getLeftMargin()-border*2-1-SCROLLBAR_SIZE, false, false);
      }
      layoutScrollbars(width, height);
    }
    // On platform 2 the newly exposed strips, widened by the old scrollbar size, are repainted
    // explicitly.
    if(platform == 2 && isShowing()) {
      if(width > oldSize.width) {
        repaint(oldSize.width-vScrollWidth, 0, width-oldSize.width+vScrollWidth, height);
      }
      if(height > oldSize.height) {
        repaint(0, oldSize.height-hScrollHeight, width, height-oldSize.height+hScrollHeight);
      }
    }
  }

  /**
   * Show or hide the scrollbars as needed and lay out the scrollbars and the canvas.
   * Returns whether a scrollbar was shown or hidden.
   */
  final boolean layoutScrollbars(int width, int height) {
    boolean changed;
    synchronized(lock) {
      // Vertical visibility is decided first as if there were no horizontal bar, then horizontal
      // visibility using the vertical bar's width, then vertical again.
      int border = (canvas.styleFlags & 0x400000) != 0 ? 1 : 0;
      boolean scrollbarsChanged = false;
      int innerWidth = width-border*2;
      int innerHeight = height-border*2;
      boolean wasHScrollVisible = hScrollVisible;
      boolean wasVScrollVisible = vScrollVisible;
      vScrollWidth = 0;
      hScrollHeight = 0;
      hScrollVisible = false;
      vScrollVisible = false;
      // The vertical bar is allowed by 0x2000 and needed when the content is taller than the space
      // below the header; 0x12000 together, or fit mode 0x10000000, forces it.
      if(vScrollbar != null && (canvas.styleFlags & 0x2000) != 0 &&
         (canvas.contentSize.height > innerHeight-canvas.columnHeaderHeight-hScrollHeight ||
          (canvas.styleFlags & 0x12000) == 0x12000 || (canvas.styleFlags & 0x10000000) != 0)) {
        vScrollVisible = true;
        vScrollWidth = SCROLLBAR_SIZE;
      }
      int contentWidth = getColumnWidthSpan(1, canvas.columnCount);
      if(hScrollbar != null && (canvas.styleFlags & 0x1000) != 0 &&
         (contentWidth > innerWidth-canvas.rowHeaderWidth-vScrollWidth || (canvas.styleFlags & 0x11000) == 0x11000)) {
        hScrollVisible = true;
        hScrollHeight = SCROLLBAR_SIZE;
      }
      // The horizontal scrollbar may take enough space to need the vertical one too.
      if(hScrollVisible && !vScrollVisible && canvas.contentSize.height > innerHeight-canvas.columnHeaderHeight-hScrollHeight &&
         vScrollbar != null && (canvas.styleFlags & 0x2000) != 0) {
        vScrollVisible = true;
        vScrollWidth = SCROLLBAR_SIZE;
      }
      // Only a real change in visibility calls show and counts as a change.
      if(hScrollbar != null && wasHScrollVisible != hScrollVisible) {
        hScrollbar.show(hScrollVisible);
        scrollbarsChanged = true;
      }
      if(vScrollbar != null && wasVScrollVisible != vScrollVisible) {
        vScrollbar.show(vScrollVisible);
        scrollbarsChanged = true;
      }
      // A side without a bar keeps a 2-pixel gap for the canvas, otherwise 1. For 300 by 200, no
      // border and both bars: the horizontal bar sits at y 184 and is 285 wide, the vertical bar
      // sits at x 284 and is 185 tall, and the canvas is at (1,1), 283 by 183.
      int vGap = vScrollWidth == 0 ? 2 : 1;
      int hGap = hScrollHeight == 0 ? 2 : 1;
      if(hScrollbar != null) {
        hScrollbar.reshape(border, Math.max(0, innerHeight-hScrollHeight+border),
            Math.max(0, innerWidth-vScrollWidth-(vGap-2)), hScrollHeight);
      }
      if(vScrollbar != null) {
        vScrollbar.reshape(Math.max(0, innerWidth-vScrollWidth+border), border,
            vScrollWidth, Math.max(0, innerHeight-hScrollHeight-(hGap-2)));
      }
      canvas.reshape(1+border, 1+border, Math.max(0, innerWidth-vScrollWidth-vGap), Math.max(0, innerHeight-hScrollHeight-hGap));
      changed = scrollbarsChanged;
    }
    return changed;
  }

  public void paint(Graphics g) {
    synchronized(lock) {
      Dimension d = size();
      // Draws a notice string when expired.
      if(expired) {
        Font oldFont = g.getFont();
        g.setFont(new Font("Dialog", Font.PLAIN, 12));
        g.drawString("This evaluation version Example Grid has expired.", 12, 16);
        g.setFont(oldFont);
      }
      int border = (canvas.styleFlags & 0x400000) != 0 ? 1 : 0;
      // The border bit draws a bevel, darker on top and left and brighter on bottom and right, and
      // then a black frame inside it.
      if((canvas.styleFlags & 0x400000) != 0) {
        g.setColor(getBackground().darker().darker());
        for(int i=0; i<border; i++) {
          g.drawLine(i, i, d.width-(i+1), i);
          g.drawLine(i, i, i, d.height-(i+1));
        }
        g.setColor(getBackground().brighter().brighter());
        for(int i=1; i<=border; i++) {
          g.drawLine(i-1, d.height-i, d.width-i, d.height-i);
          g.drawLine(d.width-i, i-1, d.width-i, d.height-i);
        }
        g.setColor(Color.black);
      }
      g.drawLine(border, border, border+d.width-1-border*2, border);
      g.drawLine(border, border, border, border+d.height-1-border*2);
      // On platform 3 the right and bottom frame lines are skipped where a scrollbar exists.
      if(platform != 3 || vScrollbar == null) {
        g.drawLine(border+d.width-1-border*2, border, border+d.width-1-border*2,
            border+d.height-1-border*2);
      }
      if(platform != 3 || hScrollbar == null) {
        g.drawLine(border, border+d.height-1-border*2, border+d.width-1-border*2,
            border+d.height-1-border*2);
      }
    }
  }
}
