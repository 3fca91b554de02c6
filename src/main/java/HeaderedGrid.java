import java.util.Vector;

/**
 HeaderedGrid - a table-like series of cells, along with
 column headers and row titles.
 **/

public class HeaderedGrid
{
    
    Vector cells;
    Vector columnHeaders;
    Vector rowHeaders;
    int columnCount;
    int rowCount;
    private boolean columnHeadersEnabled = true;
    private boolean rowHeadersEnabled;
    
    
    public void removeColumns( int offset, int changeCount )
    {
        if ( offset <= 0 || offset > rowCount || changeCount <= 0 )
            return;
        
        int arrayIndex	= offset - 1;
        
        // Adjust row count and header vector.
        for ( int count = 0; count < changeCount; count++ )
        {
            if ( rowHeadersEnabled )
                rowHeaders.removeElementAt( arrayIndex );
            rowCount--;
        }
        
        // Adjust the size of cell vectors.
        for ( int i = 0; i < columnCount; i++ )
        {
            Vector current = (Vector) cells.elementAt( i );
            if ( current != null )		// Vectors may have not been created?
            {
                for ( int count = 0; count < changeCount; count++ )
                    current.removeElementAt( arrayIndex );
            }
        }
    }
    
    
    public void insertColumns( int offset, int changeCount )
    {
        if ( offset <= 0 || changeCount <= 0 )
            return;
        int insertIndex = 0;
        // Set index for insertion.
        if ( offset <= rowCount && offset > 0 )
            insertIndex	= offset - 1;
        else	// Insert at end of vector.
            insertIndex	= rowCount;
        
        if ( rowHeadersEnabled && rowHeaders == null )
            rowHeaders	= new Vector( rowCount, 5 );
        for ( int count = 0; count < changeCount; count++ )
        {
            if ( rowHeadersEnabled )
                rowHeaders.insertElementAt( null, insertIndex );
            
            rowCount++;
        }
        
        // Adjust cell vectors.
        for ( int i = 0; i < columnCount; i++ )
        {
            Vector current = (Vector) cells.elementAt( i );
            if ( current != null )	// May have not been created yet?
            {
                for ( int count = 0; count < changeCount; count++ )
                    current.insertElementAt( null, insertIndex );
            }
            else
            {
                current = new Vector( rowCount, 5 );
                cells.setElementAt( current, i );
                current.setSize( rowCount );
            }
        }
    }
    
    
    
    public HeaderedGrid()
    {
        rowHeadersEnabled	= true;
    }
    
    
    
    public Object getRowHeader( int rowNumber )
    {
        Object rowHeader = null;
        if ( rowHeaders != null && rowNumber <= rowCount )
            rowHeader = rowHeaders.elementAt( rowNumber - 1 );
        
        return rowHeader;
    }
    
    
    
    public Object getColumnHeader( int columnNumber )
    {
        Object columnHeader = null;
        if ( columnHeaders != null && columnNumber <= columnCount )
            columnHeader = columnHeaders.elementAt( columnNumber - 1 );
        
        return columnHeader;
    }
    
    
    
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
    
    
    public void setColumnCount( int numberRows )
    {
        rowCount	= numberRows;
        
        // Adjust size of row headers vector accordingly.
        if ( rowHeadersEnabled )
        {
            if ( rowHeaders == null)
                rowHeaders	= new Vector( rowCount, 5 );
            rowHeaders.setSize( rowCount );
        }
        
        if ( columnCount > 0 )		//  Table exists.
        {
            if ( cells == null )
                cells	= new Vector( columnCount, 20 );
            cells.setSize( columnCount );
            
            for ( int currentColumn = 0; currentColumn < columnCount; currentColumn++ )
            {
                Vector column	= (Vector) cells.elementAt( currentColumn );
                if ( column == null )
                {
                    column		= new Vector( rowCount, 5 );
                    cells.setElementAt( column, currentColumn );
                }
                column.setSize( rowCount );
            }
        }
    }
    
    // Synonym for setCell(int, int, Object)
    public void setCellText( int y, int x, String text )
    {
        setCell( y, x, text );
    }
    
    
    public void removeRows( int offset, int changeCount )
    {
        if ( offset <= 0 || offset > columnCount || changeCount <= 0 )
            return;
        
        int vectorIndex	= offset - 1;
        
        for ( int count = 0; count < changeCount; count++ )
        {
            Vector rowVector	= (Vector) cells.elementAt( vectorIndex );
            rowVector.removeAllElements();
            rowVector	= null;
            cells.removeElementAt( vectorIndex );
            if ( columnHeadersEnabled )
                columnHeaders.removeElementAt( vectorIndex );
            columnCount--;
        }
    }
    
    
    
    public Object getCell( int y, int x )
    {
        Object cellValue = null;
        if ( cells != null && x <= columnCount && y <= rowCount )
        {
            Vector column	= (Vector) cells.elementAt( x - 1 );
            if ( column != null )
                cellValue	= column.elementAt( y - 1 );
        }
        
        return cellValue;
    }
    
    
    
    public void setCell( int y, int x, Object text )
    {
        if ( cells != null && x <= columnCount && y <= rowCount )
        {
            Vector column	= (Vector) cells.elementAt( x - 1 );
            column.setElementAt( text, y - 1 );
        }
    }
    
    
    public HeaderedGrid( int columnNum, int rowNum )
    {
        this( columnNum, rowNum, true, true );
    }
    
    
    
    public void insertRows( int offset, int changeCount )
    {
        if ( offset <= 0 || changeCount <= 0 )
            return;
        
        int insertIndex = 0;
        
        // Set index for insertion.
        if ( offset <= columnCount && offset > 0 )
            insertIndex	= offset - 1;
        else		// Insert at end of vector.
            insertIndex	= columnCount;
        
        if ( cells == null )
            cells	= new Vector( columnCount, 20 );
        if ( columnHeadersEnabled && columnHeaders == null )
            columnHeaders	= new Vector( columnCount, 20 );
        for ( int count = 0; count < changeCount; count++ )
        {
            Vector column	= new Vector( rowCount, 5 );
            cells.insertElementAt( column, insertIndex );
            column.setSize( rowCount );
            
            if ( columnHeadersEnabled )
                columnHeaders.insertElementAt( null, insertIndex );
            
            columnCount++;
        }
    }
    
    
    
    public String getColumnHeaderText( int rowNumber )
    {
        Object headerObj = null;
        if ( ( headerObj = getRowHeader( rowNumber ) ) != null )
            return headerObj.toString();
        else
            return new String( "" );
    }
    
    
    
    public String getRowHeaderText( int columnNumber )
    {
        Object headerObj = null;
        if ( ( headerObj = getColumnHeader( columnNumber ) ) != null )
            return headerObj.toString();
        else
            return new String( "" );
    }
    
    
    
    // Synonym for setRowHeader(int, Object).
    public void setColumnHeaderText( int rowNumber, String label )
    {
        setRowHeader( rowNumber, label );
    }
    
    
    
    // Synonym for setColumnHeader(int, Object).
    public void setRowHeaderText( int columnNumber, String label )
    {
        setColumnHeader( columnNumber, label );
    }
    
    
    
    public void setRowHeader( int rowNumber, Object label )
    {
        if ( rowHeaders != null && rowNumber <= rowCount )
            rowHeaders.setElementAt( label, rowNumber - 1 );
    }
    
    
    
    public void setColumnHeader( int columnNumber, Object label )
    {
        if ( columnHeaders != null && columnNumber <= columnCount )
            columnHeaders.setElementAt( label, columnNumber - 1 );
    }
    
    
    
    public void setRowCount( int numberColumns )
    {
        // Set the current number of columns.
        columnCount	= numberColumns;
        
        // Adjust the size of the vector holding column headers.
        if ( columnHeadersEnabled )
        {
            if ( columnHeaders == null )
                columnHeaders	= new Vector( columnCount, 20 );
            columnHeaders.setSize( columnCount );
        }
        
        if ( cells == null )
            cells	= new Vector( columnCount, 20 );
        cells.setSize( columnCount );
        
        for ( int currentColumn = 0; currentColumn < columnCount; currentColumn++ )
        {
            Vector column = (Vector)cells.elementAt( currentColumn );
            if ( column == null )
            {
                column	= new Vector( rowCount, 5 );
                cells.setElementAt( column, currentColumn );
            }
            column.setSize( rowCount );
        }
    }
    
    
    
    public String getCellText( int y, int x )
    {
        Object cellObj = null;
        if ( ( cellObj = getCell( y, x ) ) != null )
            return cellObj.toString( );
        else
            return new String( "" );
    }
    
    
    
    public HeaderedGrid( int columnNum, int rowNum, boolean useColumnHeaders, boolean useRowHeaders )
    {
        rowHeadersEnabled = true;
        columnCount	= columnNum;
        rowCount	= rowNum;
        columnHeadersEnabled = useColumnHeaders;
        rowHeadersEnabled = useRowHeaders;
        
        if ( columnHeadersEnabled )
        {
            columnHeaders	= new Vector( columnCount, 20 );
            columnHeaders.setSize( columnCount );
        }
        
        if ( rowHeadersEnabled )
        {
            rowHeaders	= new Vector( rowCount, 5 );
            rowHeaders.setSize( rowCount );
        }
        
        cells			= new Vector( columnCount, 20 );
        cells.setSize( columnCount );
        for ( int currentColumn = 0; currentColumn < columnCount; currentColumn++ )
        {
            Vector column	= new Vector( rowCount, 5 );
            column.setSize( rowCount );
            cells.setElementAt( column, currentColumn );
        }
    }
    
    protected void finalize()
    {
        
        for ( int c = 0; c < columnCount; c++ )
            ( (Vector) cells.elementAt( c ) ).removeAllElements();
        
        cells.removeAllElements();
        
        if ( columnHeadersEnabled )
        {
            columnHeaders.removeAllElements();
        }
        
        if ( rowHeadersEnabled )
        {
            rowHeaders.removeAllElements();
        }
    }
}
