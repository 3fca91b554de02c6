/*
 * Asks a yes/no question in a non-modal dialog owned by a MailFrame and hands the answer back to
 * that frame. The constructor maps three key strings to fixed questions with a dialogType of 10,
 * 11 or 12, and shows any other string as the question itself. displayDialog resets the result and
 * shows the window, and isPending reports whether it is still open. On a button press or a window
 * close, handleEvent hides the dialog, passes result==1 to the frame setter chosen by dialogType,
 * and disposes it.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;

/**
 * Displays the message that is passed as an argument
 * to the constructor in a Dialog with Yes and No buttons
 * and reports the choice to the client.
 */
class ConfirmDialog extends Dialog  
{boolean active = false;
 /**
  * dialogType stays 0 for free-text questions, so no frame setter is called for them; rowCount
  * counts the grid rows added and feeds minimumSize.
  */
 int dialogType, result,rowCount;
 Button yesButton, noButton;
 MailFrame client;
 TextCanvas messageCanvas;

 /**
  * Allows 50 pixels per grid row: after the constructor adds its two rows, this gives 350 by 100.
  */
 public Dimension minimumSize()
 {return new Dimension (350, rowCount * 50);
 } 
 ConfirmDialog(MailFrame client,Object msg)
 {super(client, false);
  this.client = client;
  setTitle ("Please choose Yes or No");
  setFont (UiUtil.dialogFont);
  setLayout(new GridBagLayout());
  addNotify();
  String s;
  // The cast throws ClassCastException if msg is not a String.
  String text = (String) msg;
  if (text.equals ("exitkillnmf"))
   {dialogType = 10;
    s = "Message(s) send or composition in progress. Discard messages and exit?";
   }
   else
   if (text.equals ("exitsave"))
    {dialogType = 11;
     s = "Do you want to save messages to disk cache before exiting?";
    }
    else
    if (text.equals ("exitdiscon"))
     {dialogType = 12;
      s = "Message(s) are queued for sending, you must connect to have them sent. If you exit now they will be lost. Do you still want to exit?";
     }
    else s = text;
  messageCanvas = new TextCanvas (s);  
  UiUtil.addToGrid(this, messageCanvas, new Insets(5, 2, 4, 2),
                     0, rowCount++, 1, 1, GridBagConstraints.BOTH, 
                     GridBagConstraints.EAST, 1.0, 1.0);
  yesButton = new Button ("Yes");
  noButton = new Button ("No");
  
  Panel bp = new Panel();
  bp.setLayout(new FlowLayout(FlowLayout.CENTER));
  bp.add(yesButton);
  bp.add(noButton);
  UiUtil.addToGrid(this, bp, null, 0, rowCount++, 2, 1, GridBagConstraints.BOTH,
                     GridBagConstraints.CENTER , 1.0, 1.0);
  move (150, 150);
  pack();
 }

 void displayDialog()
{	result = 0;
 	active = true;
 	show();
}

 public boolean isPending()
 {return active;
 }

 public boolean handleEvent(Event e) {
    switch (e.id) {
    case Event.WINDOW_DESTROY:
        // Closing the window counts as No, so the frame setter receives false.
        result = 0;
        closeDialog();
	if (dialogType==10)
	  client.setKillConfirmed(result==1);
        else 
         if (dialogType==11)
	  client.setSaveChoice(result==1);
         else 
          if (dialogType==12)
	   client.setDiscardCompose(result==1);
       dispose();
       break;
    case Event.ACTION_EVENT:
        // If the action came from neither button, result keeps the 0 set by displayDialog.
        if (e.target == yesButton)
          result = 1;
        if (e.target == noButton)
            result = 0;
	
        closeDialog();
       
	if (dialogType==10)
	  client.setKillConfirmed(result==1);
        else 
         if (dialogType==11)
	  client.setSaveChoice(result==1);
          else
           if (dialogType==12)
            client.setDiscardCompose(result == 1);
       dispose ();
       break;
    }
    
    return super.handleEvent(e);
 }

 void closeDialog()
 {active = false;
     hide();
 }

}
