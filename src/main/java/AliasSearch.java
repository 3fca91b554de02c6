import java.util.Enumeration;
import java.util.StringTokenizer;

/** **************************************************************************
*   Alias searcher. Searches the aliases held in the user preferences
*   for a case-insensitive substring match and reports the matches
*   directly to the composer.
* ***************************************************************************/
class AliasSearch extends AddressBook
{
		/** -------------------------------------------------------------------
		 *  Basic constructor.
		 */
	AliasSearch()
	{
		name = "Aliases";
	}


		/** -------------------------------------------------------------------
		 *  Searches the aliases in composer.userPreferences, collecting at
		 *  most max matches. Runs synchronously and returns no thread.
		 */
	public Thread search(MessageComposer composer, String word, String how, int max)
	{
		int matchCount = 0;
		AddressHeader results = new AddressHeader(5);
		
		for (Enumeration e = composer.userPreferences.aliases.keys();
		     e.hasMoreElements() && (matchCount < max); )
		{
		    String key = (String) e.nextElement();
		    String value = (String) composer.userPreferences.aliases.get(key);
		    
		    StringTokenizer st = new StringTokenizer(value, ",");
		    
		    while(st.hasMoreElements() && (matchCount < max))
		    {
		        String ele = (String) st.nextToken();
                    // Case-insensitive match of word within the alias entry
		        if ( ele.toUpperCase().indexOf( word.toUpperCase() ) >= 0 )
		        {
                    matchCount ++;
                    results.setAddresses( ele );
                }
            }
		}

		composer.onSearchResults(results, null);
 		
 		return null;
	}
	

}
