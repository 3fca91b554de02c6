/**
 * Abstract base class for objects that create the thread that sends
 * a composed message.
 * Custom senders can be written quite simply by extending this class.
 *
 * @see MessageComposer
 *
 */

abstract class SenderFactory {
   String name;
   public abstract Thread createThread(MessageComposer M, String send_user,
                                       String send_pass, int port);
}
