/*
 * Shows non-modal warning messages with an OK button and tracks the open ones in the static
 * openDialogs vector. showWarning creates a dialog and places it 10 pixels down and right of the
 * most recently opened one, or at 150,150 when none is open. It then adds the dialog to the vector
 * and records which window to raise on close. OK or a window close removes the dialog from the
 * vector, hides it, brings its owner to the front and disposes it; closeAll hides and disposes
 * every tracked dialog.
 */
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Window;
import java.util.NoSuchElementException;
import java.util.Vector;

class WarningDialog extends Dialog 
{	Container owner; 
    Button okButton; 
    /**
     * Created by the first showWarning call and null before it, so closeAll checks for null.
     */
    static Vector openDialogs;

    synchronized void showCentered() 
    {	showAt(150, 150);	
    }

    static void closeAll() 
    {	if (openDialogs != null) 
        {	for (int i = openDialogs.size() - 1; i >= 0; --i) 
            {	((WarningDialog) openDialogs.elementAt(i)).hide();
                // Free the dialog's resources.
                ((WarningDialog) openDialogs.elementAt(i)).dispose();
            }
            openDialogs.removeAllElements();
        }
    }

    public boolean handleEvent(Event e) 
    {	if ((e.id == Event.ACTION_EVENT && e.target == okButton)
                || e.id == Event.WINDOW_DESTROY) 
        {	openDialogs.removeElement(this);
            hide();
            if (owner instanceof Window) 
            {	((Window) owner).toFront();
            } 
            else 
            {	((Frame) owner).toFront();
            }
            dispose();
        }
        return super.handleEvent(e);
    }

    /**
     * Shows the text message in a dialog; short messages are padded
     * by spaces on each side.
     */
    WarningDialog(Frame parent, String message)
    {	super(parent, false);
        int row = 0;
        setTitle("Warning!");
        setFont(UiUtil.dialogFont);
        setLayout(new GridBagLayout());
        addNotify();
        if (message.length() < 50) 
        {	int extra = (50 - message.length()) / 2;
            StringBuffer buf = new StringBuffer();
            buf.append(message);
            for (int i = 0; i < extra; ++i) 
            {	buf.insert(0, ' ');
                buf.append(' ');
            }
            message = buf.toString();
        }
        TextCanvas canvas = new TextCanvas(message);
        UiUtil.addToGrid(this, canvas, new Insets(5, 2, 4, 2),
                0, row++, 1, 1, GridBagConstraints.BOTH,
                GridBagConstraints.EAST, 1.0, 1.0);
        okButton = new Button("OK");
        Panel bp = new Panel();
        bp.setLayout(new FlowLayout(FlowLayout.CENTER));
        bp.add(okButton);
        UiUtil.addToGrid(this, bp, null, 0, row++, 1, 1, GridBagConstraints.BOTH,
                GridBagConstraints.CENTER, 1.0, 1.0);
        okButton.requestFocus();
        // showAt packs the dialog again, replacing this size.
        resize(200, 150);
    }

    static void showWarning(Frame parent, String message, Window owner) 
    {	if (openDialogs == null)
        openDialogs = new Vector();
        WarningDialog warn = new WarningDialog(parent, message);
        try 
        {	Point p = ((WarningDialog) openDialogs.lastElement()).location();
            warn.showAt(p.x + 10, p.y + 10);
        } 
        catch (NoSuchElementException nsee) 
        {	// No open warning dialogs: show at the default position.
            warn.showCentered();

        }
        openDialogs.addElement(warn);
        // The owner set here is the window that handleEvent brings to the front when the dialog
        // closes.
        if (owner != null)
            warn.owner = owner;
        else
            warn.owner = parent;
    }

    synchronized void showAt(int x, int y) 
    {	pack();
        move(x, y);
        show();	
    }
}
