/*
 * Shows a non-modal progress dialog for a MailFrame: a message label, a ProgressBar running from 0
 * to steps and, when cancelable, a Cancel button. The constructor lays out these rows and sizes
 * the window to at least 300 wide and minHeight tall. It places the window 150 right of and 100
 * below the parent's corner and shows it at once. Callers then advance the bar with
 * incrementProgress. Closing or cancelling a cancelable dialog ends the parent's session and has
 * the parent hide its progress display.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;

/**
 * Dialog with a message and a progress bar shown while loading; optionally
 * offers a Cancel button that disconnects.
 */
class LoadingDialog extends Dialog {
    /**
     * Static, so each constructor overwrites it for every instance: 150 when there is a Cancel
     * row, 125 when there is not.
     */
    static int minHeight = 150;
    ProgressBar progress;
    boolean cancelable;
    Button cancelButton;
    MailFrame parent;

    LoadingDialog(MailFrame parent, String message, int steps, boolean cancelable) 
    {	super(parent, "Loading...", false);
        this.parent = parent;
        this.cancelable = cancelable;
        setLayout(new GridBagLayout());
        addNotify();
        setFont(UiUtil.dialogFont);
        int row = 0;
        UiUtil.addToGrid(this, new Label(message), null, 0, row++, 1, 1, GridBagConstraints.HORIZONTAL,
                GridBagConstraints.CENTER, 1.0, 0.0);
        progress = new ProgressBar(0, steps);
        UiUtil.addToGrid(this, progress, null, 0, row++, 1, 1, 
                GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0);
        progress.setValue(0);
        if (cancelable) 
        {	Panel cancelPanel = new Panel();
            cancelPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
            cancelPanel.add(cancelButton = new Button("Cancel"));
            minHeight = 150;
            UiUtil.addToGrid(this, cancelPanel, null, 0, row++, 1, 1, GridBagConstraints.HORIZONTAL, 
                    GridBagConstraints.CENTER, 1.0, 0.0);
        }
        else 
        {	cancelButton = null;
            minHeight = 125;
        }
        // Take the preferred size and adjust it if it's too small.
        Rectangle rect = parent.bounds();
        Dimension dim = preferredSize();
        // Example: a preferred size of 240 by 90 with no Cancel row becomes 300 by 125.
        if (dim.width < 300)
            dim.width = 300;
        if (dim.height < minHeight)
            dim.height = minHeight;
        reshape(rect.x + 150, rect.y + 100, dim.width, dim.height);
        validate();
        show();
    }

    public boolean handleEvent(Event e) 
    {	if (cancelable
                && (e.id == Event.WINDOW_DESTROY ||
                (e.id == Event.ACTION_EVENT && e.target == cancelButton))) 
        {	// Closing or cancelling the dialog ends the session.
            // The session end code depends on state: 4 when the parent is already shutting down, 3
            // for a manual reset that reconnects.
            if (parent.isShuttingDown()) {
                parent.endSession(4);
                parent.status("Immediate disconnect starting...");
            } else {
                parent.endSession(3);
                parent.status("Manual reset: disconnecting and "
                        + "reconnecting...");
            }
            parent.hideProgress();
            // Returning true consumes the event, so the superclass never sees this close or
            // cancel.
            return true;
        } else
            return super.handleEvent(e);
    }

    /**
     * Synchronized on the dialog, so the read and the write of the value happen under one lock and
     * each caller adds exactly one step.
     */
    synchronized void incrementProgress() 
    {	progress.setValue(progress.getValue() + 1);
    }
}
