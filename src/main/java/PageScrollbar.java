/*
 * A Scrollbar that keeps its own page increment and corrects each page-up or page-down so the
 * value moves by exactly that amount. previousValue is recorded after every event and every
 * setValue, and handleEvent compares the value after a page event with it to find how far the peer
 * moved.
 */
import java.awt.Event;
import java.awt.Scrollbar;

class PageScrollbar extends Scrollbar
{
	protected int previousValue;
	/**
	 * Only this field changes in setPageIncrement; the value given to the superclass stays
	 * defaultPageIncrement.
	 */
	protected int pageIncrement =
		PageScrollbar.defaultPageIncrement;
	protected static int defaultPageIncrement = 10;

	public PageScrollbar(int orientation, int value, int visible, int minimum, int maximum)
	{
		super(orientation, value, visible, minimum, maximum);
		super.setPageIncrement(defaultPageIncrement);
		previousValue = getValue();
	}
	
	public PageScrollbar()
	{
		super.setPageIncrement(defaultPageIncrement);
	}
	
	public void setPageIncrement(int aPageIncrement) 
	{
		pageIncrement = aPageIncrement;
	}
	
	public PageScrollbar(int orientation)
	{
		super(orientation);
		super.setPageIncrement(defaultPageIncrement);
	}
	
	// corrects page scrolls so they move by this scrollbar's own page increment
	public boolean handleEvent(Event e) 
	{

		switch (e.id)
		{
		case Event.SCROLL_PAGE_UP:
		case Event.SCROLL_PAGE_DOWN:
			int actual = 0;
			if (e.id == Event.SCROLL_PAGE_UP)
			{
				// With previous 50, value 40 after the peer's move and increment 25, actual is 10
				// and the value becomes 40 + 10 - 25 = 25, never below the minimum.
				actual = previousValue -
					getValue();
				if(actual != pageIncrement)
					setValue(
						Math.max(getMinimum(),
						getValue()+actual-pageIncrement));
			}
			else
			{
				actual = getValue()-previousValue ;
				if(actual != pageIncrement)
					setValue(
						Math.min(getMaximum(),
						getValue()-actual+pageIncrement));
			}
		}
		previousValue = getValue();
		return super.handleEvent(e);
	}
	
	public void setValue(int aValue) 
	{
		super.setValue(aValue);
		previousValue = getValue();
	}
	
	public int getPageIncrement() 
	{
		return pageIncrement;
	}
}
