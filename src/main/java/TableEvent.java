/*
 * An AWT action event carrying a table event code with the row, column and modifier flags it
 * concerns; paramString names codes 50 to 59 and reports the rest as unknown.
 */
import java.awt.Event;

public class TableEvent extends Event  {
	private int column;
	private int modifierFlags;
	private int eventCode;
	private int row;
	
	public int getColumn() {
		return column;
	}
	
	public TableEvent(Object target,int eventCode,int modifierFlags,int column,int row) {
		// Sent as ACTION_EVENT, so components receive it in action(Event, Object), where
		// MessageListView tests for this class.
		super(target,Event.ACTION_EVENT,null);
		this.eventCode=eventCode;
		this.column=column;
		this.row=row;
		this.modifierFlags=modifierFlags;
	}
	
	public int getEventCode() {
		return eventCode;
	}
	
	public String paramString() {
		String s;
		switch(eventCode) {
			case 50:
				s="CELLS_CLICKED";
				break;
			case 51:
				s="DOUBLE_CLICKED";
				break;
			case 52:
				s="CELLS_RELEASED";
				break;
			case 53:
				s="START_EDIT";
				break;
			case 54:
				s="COMMIT_EDIT";
				break;
			case 57:
				s="RESIZE_COL";
				break;
			case 56:
				s="RESIZE_ROW";
				break;
			case 58:
				s="SORT_COL";
				break;
			case 59:
				s="SEL_CHANGED";
				break;
			case 55:
				s="CANCEL_EDIT";
				break;
			default:
				s="unknown";
				break;
		}
		return s+", fModifiers="+modifierFlags+", fRow="+row+", fColumn="+column;
}	}
