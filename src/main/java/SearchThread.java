import java.io.IOException;

/** **************************************************************************
*   This Thread does the actual read and parsing of the search results.
*   It takes as parameters an address book category, a keyword to search
*   for in that LDAP database, and a MessageComposer that receives and
*   displays the results of the search.
* ***************************************************************************/
class SearchThread extends Thread
{
	MessageComposer  listener;

	SearchFolder  book;
	String  query;


		/** -------------------------------------------------------------------
		 *  Constructor for the SearchThread Class
		 */
	SearchThread(SearchFolder sf, String word, MessageComposer mc)
	{
		super("search" + sf.name);
		
		book = sf;
		query = word;
		
		listener = mc;
	}
	

		/** -------------------------------------------------------------------
		 *  Run the search and display the results in a MessageComposer.
		 */
	public void run()
	{
		String retVal;
		String logId = "RemoteAddressBookSearch: "+book.name+": ";
		
		try
		{
			retVal = UiUtil.readUrl(book.mail, query);
			
			if (retVal.startsWith("("))
			{
				AddressHeader results = new AddressHeader(5);
				results.parseFrom( new ResponseParser(retVal) );
				listener.onSearchResults(results, null);
				return;
			}
			else if (retVal.startsWith("ERROR: "))
			{
				listener.onSearchResults(null, retVal.substring(7));
				return;
			}
			else
				System.out.println(logId + retVal);
			
		}
		catch (ThreadDeath death)
		{
		    retVal = null;
		}
		catch (IOException io)
		{
			System.out.println(logId + io.toString() + " (CGI error - check CGI path)");		
			retVal = "LDAP connection error. See Java console.";
		}
		catch (Throwable thr)
		{
			System.out.println(logId + thr.toString());
			retVal = "Internal error. See Java console.";
		}
		listener.onSearchResults(null, retVal);
	}

       

}
