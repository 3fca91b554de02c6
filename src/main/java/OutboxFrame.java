/*
 * Shows the queue of outgoing MessageComposer objects and sends them from a background thread. The
 * queue lives in a CacheVector, so writeTo and readFrom save and restore it. refreshList rebuilds
 * the visible rows in the same order, which lets a list index pick the matching message. The
 * worker sleeps on this frame's monitor; queueMessage (only while connected) and wakeWorker notify
 * it, after which it sends from the head of the queue until the queue is empty.
 */
import java.awt.Button;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Frame containing queue of mail messages, which can be sent one at a time.
 * The class also is its own thread that sends one message at a time.
 * Those that could not be sent immediately are stored and sent when the
 * connection comes up.
 *
 * @see MailFrame
 * @see MessageComposer
 */

class OutboxFrame extends Frame implements StreamSerializable, Runnable {
    boolean stopped = false;
    GridBagLayout layout = new GridBagLayout();
    MailFrame mainFrame;
    Button editButton, deleteButton, closeButton;
    CacheVector messages = new CacheVector();
    List messageList;
    Thread worker;
    /**
     * Create the Outbox frame and start its sending thread.
     */
   OutboxFrame(MailFrame mf) {
          super("OUTBOX");
          mainFrame = mf;
          // The worker starts before the components exist; its first action is to block in wait()
          // until notified.
          worker = new  Thread(this);
          worker.start();
          setFont(UiUtil.dialogFont);
          setLayout(layout);
          Panel panel = new Panel();
          panel.setLayout(new FlowLayout(FlowLayout.CENTER));
          panel.add(closeButton=new Button("Close"));
          panel.add(editButton=new Button("Edit"));
          panel.add(deleteButton=new Button("Delete"));
          messageList = new List(5, false);
          UiUtil.addToGrid(this, panel, null, 0, 0, 1, 1,
             GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
          UiUtil.addToGrid(this, new Label(
            "Outgoing Messages:                                                                      "),
            null, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);

          UiUtil.addToGrid(this, messageList,  null, 0, 2, 1, 1,
          	GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0);
          move(25, 25);
	      pack();
    }

   synchronized void queueMessage(MessageComposer m) {
      this.addMessage(m);
      if (mainFrame.isConnected()) {
         synchronized (this) {
            // When disconnected the message is only queued, and is sent after a later wakeWorker()
            // or other notify.
            notify(); //pass it on to send message
         }
      }
   }
   public void writeTo(DataOutputStream d) throws IOException {
      this.messages.writeTo(d);
   }

   synchronized void refreshList() {
      for (int i = messageList.countItems()-1; i >= 0; i--) {
             messageList.delItem(i);
      }
      for (Enumeration e = messages.elements(); e.hasMoreElements(); ) {
          MessageComposer m = (MessageComposer)e.nextElement();
          String s = "To: " + m.toList.formatAddresses() + ", Subject: " +
              m.subjectField.getText() + ", On: " + m.sentDate.toString();
          messageList.addItem(s);
      }
      mainFrame.repaint();
   }
   public boolean handleEvent(Event e) {
          if (e.id == Event.WINDOW_DESTROY ||
              (e.id == Event.ACTION_EVENT && e.target == closeButton)) {
               hide();
               return true;
          }
          int i = messageList.getSelectedIndex();
          // With nothing selected, events other than close are returned unhandled.
          if (i == -1) return false;
          MessageComposer m = (MessageComposer)messages.elementAt(i);
          if (e.id == Event.ACTION_EVENT) {
              //Handle button or list events
              if (e.target == editButton || e.target == messageList) {
                  // Edit takes the message out of the queue before calling switchToCloseMode on
                  // its composer, so the worker no longer finds it there.
                  removeMessage(m);
                  m.switchToCloseMode();
              }
              else if (e.target == deleteButton) {
                  m.closeWindow(false);
              }
              return true;
          }
          return false;
   }
   synchronized void removeMessage(MessageComposer m) {
       messages.removeElement(m);
       refreshList();
   }
   public void readFrom(DataInputStream d, Object owner) throws IOException {
       mainFrame = (MailFrame) owner;
       // The frame is passed as the owner argument to each restored element, and mainFrame is set
       // first so refreshList can use it.
       messages = new CacheVector(d, this);
       refreshList();
   }
   public void run() {
        MessageComposer m;
		 int sentCount;
        while (! stopped) {
           synchronized (this) {
              try {
                 // Each notify releases one pass: the worker drains the whole queue, then waits
                 // again.
                 wait();
              }
              catch (InterruptedException e) {
                   //if interrupted, ignore, come in and check queue anyway
              }
           }
           // Each iteration takes the head of the queue; if removeElement then finds it already
           // gone, for instance after Edit, it is not sent, otherwise sendMail's return value is
           // added to the count.
           for (sentCount = 0; ! stopped;) {
               try {
                  // An empty queue ends the pass; three successful sends report "Sent 3 messages
                  // successfully.", and nothing is reported when none were sent.
                  m = (MessageComposer)messages.firstElement();
               }
               catch (NoSuchElementException e) {
                  //queue is empty: report what was sent and wait again
                  System.gc();
                  if (sentCount > 1)
                     mainFrame.status("Sent " + sentCount + " "
                                           + "messages successfully.");
                  else if (sentCount == 1)
                     mainFrame.status("Sent message successfully.");
                  break;
               }
               //NOTE: if it fails, leave it in the queue
           if (messages.removeElement(m))
              sentCount += m.sendMail();
           } // end for
        }   // end while
    }
    synchronized void wakeWorker() {
       synchronized (this) {
           notify();
        }
    }
    synchronized void addMessage(MessageComposer w) {
        // A message already in the queue is ignored, so queueing it again adds no duplicate row.
        if ( ! messages.contains(w)) {
            messages.addElement(w);
            refreshList();
        }
    }
}
