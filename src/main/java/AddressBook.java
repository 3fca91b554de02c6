/**
 * Abstract base class for the address books that the composer's
 * Address Search searches; search returns the thread it started, or null.
 * Custom address books can be written quite simply by extending this class.
 *
 * @see MessageComposer
 *
 */

abstract class AddressBook {
   String name;
   /**
    * Returns the thread the search runs in, or null when no search was started.
    */
   public abstract Thread search(MessageComposer composer, String word,
                                       String how, int max);
}
