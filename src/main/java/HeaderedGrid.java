/*
 * Keeps a grid of cells as a Vector of row Vectors, with optional row-header and column-header
 * Vectors beside it, all addressed with 1-based row and column numbers. The rowCount and
 * columnCount fields are the shared sizes that every operation reads and updates. The resize,
 * insert and remove methods keep the row list, each row's length and the header lists in step with
 * those counts. The get and set methods bounds-check against the counts before touching the
 * Vectors, and the Text variants convert a null value to an empty string.
 */
import java.util.Vector;

/**
 HeaderedGrid - a table-like series of cells, along with
 column headers and row titles.
 **/

public class HeaderedGrid
{
    
    /**
     * Outer list of rows; each element is a Vector of cell objects whose length should equal
     * columnCount.
     */
    Vector cells;
    Vector rowHeaders;
    Vector columnHeaders;
    int rowCount;
    int columnCount;
    /**
     * Header lists are only maintained while their flag is set; a disabled list may stay null.
     */
    private boolean rowHeadersEnabled = true;
    private boolean columnHeadersEnabled;
    
    
    /**
     * Removes changeCount columns starting at 1-based offset from the headers and from every row.
     */
    public void removeColumns( int offset, int changeCount )
    {
        // An offset of 0, one past the last column, or a non-positive count leaves the grid
        // unchanged.
        if ( offset <= 0 || offset > columnCount || changeCount <= 0 )
            return;
        
        // Every pass removes at this same index because later columns shift left; for example,
        // with columns A B C D, offset 2 and count 2 remove B and then C, leaving A D. The count
        // must not run past the last column.
        int arrayIndex	= offset - 1;
        
        // Adjust column count and header vector.
        for ( int count = 0; count < changeCount; count++ )
        {
            if ( columnHeadersEnabled )
                columnHeaders.removeElementAt( arrayIndex );
            columnCount--;
        }
        
        // Adjust the size of cell vectors.
        for ( int i = 0; i < rowCount; i++ )
        {
            Vector current = (Vector) cells.elementAt( i );
            // Rows that are still null have nothing to trim.
            if ( current != null )		// Vectors may have not been created?
            {
                for ( int count = 0; count < changeCount; count++ )
                    current.removeElementAt( arrayIndex );
            }
        }
    }
    
    
    /**
     * Inserts changeCount empty (null) columns before 1-based offset, or appends them when offset
     * is past the last column.
     */
    public void insertColumns( int offset, int changeCount )
    {
        if ( offset <= 0 || changeCount <= 0 )
            return;
        int insertIndex = 0;
        // Set index for insertion.
        if ( offset <= columnCount && offset > 0 )
            insertIndex	= offset - 1;
        else	// Insert at end of vector.
            insertIndex	= columnCount;
        
        // A grid built with the no-argument constructor has no header Vector yet, so one is
        // created on first insert.
        if ( columnHeadersEnabled && columnHeaders == null )
            columnHeaders	= new Vector( columnCount, 5 );
        for ( int count = 0; count < changeCount; count++ )
        {
            if ( columnHeadersEnabled )
                columnHeaders.insertElementAt( null, insertIndex );
            
            columnCount++;
        }
        
        // Adjust cell vectors.
        for ( int i = 0; i < rowCount; i++ )
        {
            // Requires cells to exist whenever rowCount is positive.
            Vector current = (Vector) cells.elementAt( i );
            if ( current != null )	// May have not been created yet?
            {
                for ( int count = 0; count < changeCount; count++ )
                    current.insertElementAt( null, insertIndex );
            }
            else
            {
                // A missing row is created at the already-increased column count, so it comes out
                // fully padded with nulls.
                current = new Vector( columnCount, 5 );
                cells.setElementAt( current, i );
                current.setSize( columnCount );
            }
        }
    }
    
    
    
    /**
     * Starts with no rows, no columns and no Vectors allocated; both header flags end up true.
     */
    public HeaderedGrid()
    {
        columnHeadersEnabled	= true;
    }
    
    
    
    /**
     * The column number is 1-based and must be at least 1; a number above columnCount, or no
     * header list, yields null.
     */
    public Object getColumnHeader( int columnNumber )
    {
        Object columnHeader = null;
        if ( columnHeaders != null && columnNumber <= columnCount )
            columnHeader = columnHeaders.elementAt( columnNumber - 1 );
        
        return columnHeader;
    }
    
    
    
    public Object getRowHeader( int rowNumber )
    {
        Object rowHeader = null;
        if ( rowHeaders != null && rowNumber <= rowCount )
            rowHeader = rowHeaders.elementAt( rowNumber - 1 );
        
        return rowHeader;
    }
    
    
    
    /**
     * Orders null before any non-null value; a Rankable left operand decides the order itself, and
     * otherwise the toString forms are compared lexically, so "10" sorts before "9".
     */
    public int compare( Object o1, Object o2, int columnNumber )
    {
        if ( o1 == null )
            return o2 == null ? 0 : -1;
        else if ( o2 == null )
            return 1;
        
        if ( o1 instanceof Rankable )
            return ((Rankable)o1).rank( o2 );
        else
            return o1.toString().compareTo( o2.toString( ) );
    }
    
    
    /**
     * Sets the column count and pads with nulls or truncates the header list and every row to
     * match, for example growing 3 columns to 5 appends two nulls to each.
     */
    public void setColumnCount( int numberColumns )
    {
        columnCount	= numberColumns;
        
        // Adjust size of column headers vector accordingly.
        if ( columnHeadersEnabled )
        {
            if ( columnHeaders == null)
                columnHeaders	= new Vector( columnCount, 5 );
            columnHeaders.setSize( columnCount );
        }
        
        // Rows are only resized when rows exist; with zero rows only the count and headers change.
        if ( rowCount > 0 )		//  Table exists.
        {
            if ( cells == null )
                cells	= new Vector( rowCount, 20 );
            cells.setSize( rowCount );
            
            for ( int currentRow = 0; currentRow < rowCount; currentRow++ )
            {
                Vector row	= (Vector) cells.elementAt( currentRow );
                if ( row == null )
                {
                    row		= new Vector( columnCount, 5 );
                    cells.setElementAt( row, currentRow );
                }
                row.setSize( columnCount );
            }
        }
    }
    
    // Synonym for setCell(int, int, Object)
    public void setCellText( int x, int y, String text )
    {
        setCell( x, y, text );
    }
    
    
    /**
     * Removes changeCount rows starting at 1-based offset, along with their row headers.
     */
    public void removeRows( int offset, int changeCount )
    {
        if ( offset <= 0 || offset > rowCount || changeCount <= 0 )
            return;
        
        // As with columns, every pass removes at one index because later rows shift up, and the
        // count must not exceed the rows that remain from offset.
        int vectorIndex	= offset - 1;
        
        for ( int count = 0; count < changeCount; count++ )
        {
            Vector rowVector	= (Vector) cells.elementAt( vectorIndex );
            // The row's cells are cleared before the row is dropped from the outer list.
            rowVector.removeAllElements();
            rowVector	= null;
            cells.removeElementAt( vectorIndex );
            if ( rowHeadersEnabled )
                rowHeaders.removeElementAt( vectorIndex );
            rowCount--;
        }
    }
    
    
    
    /**
     * x is the 1-based column and y the 1-based row; out-of-range numbers above the counts, or a
     * missing row, give null.
     */
    public Object getCell( int x, int y )
    {
        Object cellValue = null;
        if ( cells != null && y <= rowCount && x <= columnCount )
        {
            Vector row	= (Vector) cells.elementAt( y - 1 );
            if ( row != null )
                cellValue	= row.elementAt( x - 1 );
        }
        
        return cellValue;
    }
    
    
    
    /**
     * Writes silently do nothing when the position is above the counts; the target row must
     * already exist.
     */
    public void setCell( int x, int y, Object text )
    {
        if ( cells != null && y <= rowCount && x <= columnCount )
        {
            Vector row	= (Vector) cells.elementAt( y - 1 );
            row.setElementAt( text, x - 1 );
        }
    }
    
    
    /**
     * Builds a grid of the given size with both row and column headers enabled.
     */
    public HeaderedGrid( int rowNum, int columnNum )
    {
        this( rowNum, columnNum, true, true );
    }
    
    
    
    /**
     * Inserts changeCount null-filled rows before 1-based offset, or appends them past the end;
     * for example rows A B with offset 2 and count 3 become A, three new rows, B.
     */
    public void insertRows( int offset, int changeCount )
    {
        if ( offset <= 0 || changeCount <= 0 )
            return;
        
        int insertIndex = 0;
        
        // Set index for insertion.
        if ( offset <= rowCount && offset > 0 )
            insertIndex	= offset - 1;
        else		// Insert at end of vector.
            insertIndex	= rowCount;
        
        if ( cells == null )
            cells	= new Vector( rowCount, 20 );
        if ( rowHeadersEnabled && rowHeaders == null )
            rowHeaders	= new Vector( rowCount, 20 );
        for ( int count = 0; count < changeCount; count++ )
        {
            // Each new row is sized to the current column count so later setCell calls find a
            // slot.
            Vector row	= new Vector( columnCount, 5 );
            cells.insertElementAt( row, insertIndex );
            row.setSize( columnCount );
            
            if ( rowHeadersEnabled )
                rowHeaders.insertElementAt( null, insertIndex );
            
            rowCount++;
        }
    }
    
    
    
    /**
     * Returns the header's toString form, or an empty string when no header is set.
     */
    public String getColumnHeaderText( int columnNumber )
    {
        Object headerObj = null;
        if ( ( headerObj = getColumnHeader( columnNumber ) ) != null )
            return headerObj.toString();
        else
            return new String( "" );
    }
    
    
    
    public String getRowHeaderText( int rowNumber )
    {
        Object headerObj = null;
        if ( ( headerObj = getRowHeader( rowNumber ) ) != null )
            return headerObj.toString();
        else
            return new String( "" );
    }
    
    
    
    // Synonym for setColumnHeader(int, Object).
    public void setColumnHeaderText( int columnNumber, String label )
    {
        setColumnHeader( columnNumber, label );
    }
    
    
    
    // Synonym for setRowHeader(int, Object).
    public void setRowHeaderText( int rowNumber, String label )
    {
        setRowHeader( rowNumber, label );
    }
    
    
    
    /**
     * Stores a header at a 1-based column; ignored when the number is above columnCount or headers
     * are absent.
     */
    public void setColumnHeader( int columnNumber, Object label )
    {
        if ( columnHeaders != null && columnNumber <= columnCount )
            columnHeaders.setElementAt( label, columnNumber - 1 );
    }
    
    
    
    public void setRowHeader( int rowNumber, Object label )
    {
        if ( rowHeaders != null && rowNumber <= rowCount )
            rowHeaders.setElementAt( label, rowNumber - 1 );
    }
    
    
    
    /**
     * Sets the row count and resizes the row-header list and the row list to match, creating any
     * missing rows at the current column width.
     */
    public void setRowCount( int numberRows )
    {
        // Set the current number of rows.
        rowCount	= numberRows;
        
        // Adjust the size of the vector holding row headers.
        if ( rowHeadersEnabled )
        {
            if ( rowHeaders == null )
                rowHeaders	= new Vector( rowCount, 20 );
            rowHeaders.setSize( rowCount );
        }
        
        if ( cells == null )
            cells	= new Vector( rowCount, 20 );
        cells.setSize( rowCount );
        
        for ( int currentRow = 0; currentRow < rowCount; currentRow++ )
        {
            Vector row = (Vector)cells.elementAt( currentRow );
            if ( row == null )
            {
                row	= new Vector( columnCount, 5 );
                cells.setElementAt( row, currentRow );
            }
            row.setSize( columnCount );
        }
    }
    
    
    
    public String getCellText( int x, int y )
    {
        Object cellObj = null;
        if ( ( cellObj = getCell( x, y ) ) != null )
            return cellObj.toString( );
        else
            return new String( "" );
    }
    
    
    
    /**
     * Allocates every Vector up front: headers sized to the counts when enabled, and one
     * null-filled row Vector per row.
     */
    public HeaderedGrid( int rowNum, int columnNum, boolean useRowHeaders, boolean useColumnHeaders )
    {
        columnHeadersEnabled = true;
        rowCount	= rowNum;
        columnCount	= columnNum;
        rowHeadersEnabled = useRowHeaders;
        columnHeadersEnabled = useColumnHeaders;
        
        if ( rowHeadersEnabled )
        {
            // Row lists grow by 20 elements at a time and rows by 5, matching the increments used
            // elsewhere.
            rowHeaders	= new Vector( rowCount, 20 );
            rowHeaders.setSize( rowCount );
        }
        
        if ( columnHeadersEnabled )
        {
            columnHeaders	= new Vector( columnCount, 5 );
            columnHeaders.setSize( columnCount );
        }
        
        cells			= new Vector( rowCount, 20 );
        cells.setSize( rowCount );
        for ( int currentRow = 0; currentRow < rowCount; currentRow++ )
        {
            Vector row	= new Vector( columnCount, 5 );
            row.setSize( columnCount );
            cells.setElementAt( row, currentRow );
        }
    }
    
    /**
     * Empties each row, the row list and the enabled header lists when the object is finalized.
     */
    protected void finalize()
    {
        
        for ( int c = 0; c < rowCount; c++ )
            ( (Vector) cells.elementAt( c ) ).removeAllElements();
        
        cells.removeAllElements();
        
        if ( rowHeadersEnabled )
        {
            rowHeaders.removeAllElements();
        }
        
        if ( columnHeadersEnabled )
        {
            columnHeaders.removeAllElements();
        }
    }
}
