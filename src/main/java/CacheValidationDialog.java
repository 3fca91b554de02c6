/*
 * Builds and runs a non-modal AWT dialog that asks either for a login or for a cache file
 * password, depending on the mode given to the constructor, and passes the result to the owning
 * MailFrame. The constructor lays out only the rows that mode needs, sizes and places the dialog
 * beside the owner, and shows it. OK, Enter, Cancel and the optional discard button go through
 * submit, cancel and handleEvent. Each of these hides the dialog and calls back into the owner,
 * and submit shows the dialog again with a prompt when input fails a check. The shown flag tracks
 * visibility through showDialog and hideDialog.
 */
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;

/**
 *  Login and cache validation dialog. Modes 1 and 2 ask for a login;
 *  modes 3 to 5 ask for the cache file password (4 and 5 also verify it).
 */
class CacheValidationDialog extends Dialog
{
    Label            messageLabel;
    MailFrame        owner;
    /**
     * Selects layout, checks and callbacks: 1 and 2 are login, 3 to 5 are cache password, 4 and 5
     * add the verify row, and 3 and 5 add a discard button.
     */
    int              mode;

    TextField        serverField;
    TextField        userField;
    TextField        cacheFileField;
    TextField        passwordField;
    TextField        verifyField;

    Button           okButton;
    Button           cancelButton;
    /**
     * Created only in modes 3 and 5 and null in the others, so it is compared or focused only in
     * those modes.
     */
    Button           discardButton;

    /**
     * Set true whenever the dialog is shown and false by hideDialog.
     */
    boolean          shown;


    /**
     * Checks the fields in a fixed order: user, then password, then the verify match in modes 4
     * and 5. On the first failure it shows the dialog again with a prompt and puts focus on the
     * field to fix; otherwise the dialog stays hidden and the values go to the owner call for the
     * current mode.
     */
    protected void submit()
    {
        // Hides first so that every passing path ends with the dialog closed; each failure branch
        // below shows it again.
        hideDialog();

        if (userField.getText().length() == 0)
        {
            show();
            shown = true;
            setPrompt("Enter user name");
            userField.requestFocus();
            return;
        }

        if (passwordField.getText().length() == 0)
        {
            show();
            shown = true;
            setPrompt("Enter password.");
            passwordField.requestFocus();
            return;
        }

        // Only modes 4 and 5 lay out the verify field, so the match is checked just there. On a
        // mismatch both fields are cleared so the user types the pair again.
        if ((mode == 4 ||
                mode == 5) &&
            !passwordField.getText().equals(verifyField.getText()))
        {
            show();
            shown = true;
            setPrompt("Password mismatch -- reenter");
            passwordField.setText("");
            verifyField.setText("");
            passwordField.requestFocus();
            return;
        }

        switch (mode)
        {
            // Modes 1 and 2 both store the login; mode 1 then reloads preferences while mode 2
            // logs in. In these modes the server field is not laid out, so its text is the owner's
            // serverName set in the constructor.
            case 1:
                owner.prefs.setLogin(
                    serverField.getText(), userField.getText(),
                    passwordField.getText());
                owner.loadPreferences();
                break;
            case 2:
                owner.prefs.setLogin(
                    serverField.getText(), userField.getText(),
                    passwordField.getText());
                owner.login(28);
                break;
            // The cache modes store the typed password in owner.cachePassword before making the
            // owner call for that mode.
            case 3:
                owner.cachePassword = passwordField.getText();
                owner.openCache();
                break;
            case 4:
            {
                owner.cachePassword = passwordField.getText();
                owner.cacheFile(
                    1, mode);
                break;
            }
            case 5:
                owner.cachePassword = passwordField.getText();
                owner.continueShutdown();
                break;
        }
    }


    /**
     * Clears both password fields so a dialog shown again holds no earlier entry, then packs and
     * shows it. Focus goes to the first field the user can edit: the user field in login modes,
     * the password field otherwise, because the user field is read-only in cache modes.
     */
    public void showDialog()
    {
        passwordField.setText("");
        verifyField.setText("");

        pack();

        shown = true;
        show();

        if (mode == 1 ||
            mode == 2)
            userField.requestFocus();
        else
            passwordField.requestFocus();
    }


    /**
     * Enter submits unless focus is on Cancel. Tab and Shift-Tab move focus by hand through the
     * controls shown in the current mode, and both keys are consumed; other keys fall through to
     * default handling. The forward order in mode 4, for example, is password, verify, OK, Cancel,
     * then back to password; in modes 1 and 2 it is user, password, OK, Cancel, user.
     */
    public boolean keyDown(final Event evt, final int key)
    {
        Component c;

        if (key == '\n')
        {
            if (evt.target == cancelButton)
                cancel();
            else
                submit();

            return true;
        }
        else if (key == '\t')
        {
            c = null;
            if (evt.target == userField)
            {
                if (evt.shiftDown())
                    c = cancelButton;
                else
                    c = passwordField;
            }
            else if (evt.target == passwordField)
            {
                // Shift-Tab from the password field goes to the control before it in the cycle:
                // Cancel in mode 4, the discard button in modes 3 and 5, the user field in modes 1
                // and 2.
                if (evt.shiftDown())
                {
                    if (mode == 4)
                        c = cancelButton;
                    else if (mode == 5 ||
                             mode == 3)
                        c = discardButton;
                    else
                        c = userField;
                }
                else
                {
                    if (mode == 4 ||
                        mode == 5)
                        c = verifyField;
                    else
                        c = okButton;
                }
            }
            else if (evt.target == verifyField)
            {
                if (evt.shiftDown())
                    c = passwordField;
                else
                    c = okButton;
            }
            else if (evt.target == okButton)
            {
                if (evt.shiftDown())
                {
                    if (mode == 4 ||
                        mode == 5)
                        c = verifyField;
                    else
                        c = passwordField;
                }
                else
                    c = cancelButton;
            }
            else if (evt.target == cancelButton)
            {
                if (evt.shiftDown())
                {
                    c = okButton;
                }
                else
                {
                    if (mode == 4)
                        c = passwordField;
                    else if (mode == 5 ||
                             mode == 3)
                        c = discardButton;
                    else
                        c = userField;
                }
            }
            else if (evt.target == discardButton)
            {
                if (evt.shiftDown())
                    c = cancelButton;
                else
                    c = passwordField;
            }

            // c stays null when the target is not in the cycle, such as the read-only server or
            // cache file field, and focus is then left unchanged.
            if (c != null)
                c.requestFocus();

            return true;
        }

        return false;
    }


    /**
     * Hides the dialog, then tells the owner. Modes 1 to 3 continue the shutdown, mode 5 clears it
     * before continuing, and mode 4 only hides.
     */
    private void cancel()
    {
        hideDialog();

        if (mode == 1 ||
            mode == 2 ||
            mode == 3)
            owner.continueShutdown();
        else if (mode == 5)
        {
            owner.clearShutdown();
            owner.continueShutdown();
        }
    }


    /**
     * OK and Cancel reuse submit and cancel. The discard button calls owner.cacheFile(2, 0) in
     * mode 3; in mode 5 it turns off saveOnExit and continues the shutdown. When the dialog itself
     * gains focus, focus moves to the password field if a user name is present, else to the user
     * field. Every GOT_FOCUS event is consumed here, whatever its target.
     */
    public boolean handleEvent(final Event evt)
    {
        switch (evt.id)
        {
            case Event.ACTION_EVENT:

                if (evt.target == okButton)
                {
                    submit();
                    return true;
                }
                else if (evt.target == cancelButton)
                {
                    cancel();
                    return true;
                }
                else if (evt.target == discardButton)
                {
                    if (mode == 3)
                        owner.cacheFile(2, 0);
                    else if (mode == 5)
                    {
                        owner.saveOnExit = false;
                        owner.continueShutdown();
                    }
                    return true;
                }

                break;

            case Event.GOT_FOCUS:

                if (evt.target == this)
                {
                    if (userField.getText().length() > 0)
                        passwordField.requestFocus();
                    else
                        userField.requestFocus();
                }

                return true;
        }

        return super.handleEvent(evt);
    }


    /**
     * Builds the grid one row at a time, with gridRow counting rows so that rows a mode skips
     * leave no gap. In mode 1 the rows are message, user, password and buttons; in mode 4 they are
     * message, server, user, cache file, password, verify and buttons.
     */
    CacheValidationDialog(final MailFrame owner, final int mode)
    {
        super(owner, false);

        this.owner = owner;
        this.mode = mode;

        setTitle(owner.applet.productName +
            ((mode == 1 ||
              mode == 2) ? " Login"
                         : " Cache Validation"));
        setLayout(new GridBagLayout());

        // Creates the native peer at this point, before the font is set and the layout is
        // measured.
        addNotify();

        setFont(UiUtil.dialogFont);

        int gridRow = 0;
        messageLabel = new Label("Enter authentication information");
        UiUtil.addToGrid(this, messageLabel, null, 0, gridRow++, 2, 1, GridBagConstraints.BOTH, GridBagConstraints.EAST, 1.0, 1.0);

        // Filled in every mode but laid out only in modes 3 to 5, where it shows the cache server
        // read-only. In modes 1 and 2 it is editable but not on screen.
        serverField = new TextField(20);
        serverField.setText(
            (mode == 1 ||
             mode == 2) ? owner.serverName()
                        : owner.cacheServer);
        serverField.setEditable(mode == 1 ||
                                mode == 2);
        if (mode != 1 &&
            mode != 2)
            {
            UiUtil.addToGrid(this, new Label("Server:"), null, 0, gridRow, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0);
            UiUtil.addToGrid(this, serverField, null, 1, gridRow++, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0);
            }

        UiUtil.addToGrid(this, new Label("User:"), null, 0, gridRow, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0);
        userField = new TextField(30);
        if (mode != 1 &&
            mode != 2)
        {
            userField.setText(owner.cacheUser);
        }
        userField.setEditable(mode == 1 ||
                              mode == 2);
        UiUtil.addToGrid(this, userField, null, 1, gridRow++, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0);

        cacheFileField = new TextField(30);
        cacheFileField.setEditable(false);
        if (mode != 1 &&
            mode != 2)
        {
            UiUtil.addToGrid(this, new Label("Cache File:"), null, 0, gridRow, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0);
            UiUtil.addToGrid(this, cacheFileField, null, 1, gridRow++, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0);
            cacheFileField.setText(MailFrame.cachePath);
        }

        UiUtil.addToGrid(this, new Label("Password:"), null, 0, gridRow, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0);
        passwordField = new TextField(30);
        UiUtil.addToGrid(this, passwordField, null, 1, gridRow++, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0);

        passwordField.setEchoCharacter('*');
        passwordField.setText("");

        // Created in every mode so that submit and showDialog can read and clear it, but laid out
        // and masked only in modes 4 and 5.
        verifyField = new TextField(30);
        if (mode == 4 ||
            mode == 5)
        {
            UiUtil.addToGrid(this, new Label("Verify:"), null, 0, gridRow, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0);
            UiUtil.addToGrid(this, verifyField, null, 1, gridRow++, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0);

            verifyField.setEchoCharacter('*');
            verifyField.setText("");
        }

        okButton = new Button("OK");
        cancelButton = new Button("Cancel");
        final Container buttonPanel = new Panel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        if (mode == 3)
        {
            discardButton = new Button("Discard file");
            buttonPanel.add(discardButton);
        }
        else if (mode == 5)
        {
            discardButton = new Button("Exit w/o Save");
            buttonPanel.add(discardButton);
        }
        UiUtil.addToGrid(this, buttonPanel, null, 0, gridRow++, 2, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0);

        // Enforces a minimum size: a preferred width under 100 becomes 200 and a height under 150
        // becomes 150, so 90 by 120 gives 200 by 150. The dialog is placed 150 to the right of and
        // 100 below the owner's top-left corner.
        final Rectangle r = owner.bounds();
        Dimension mySize = preferredSize();
        if (mySize.width < 100) mySize.width = 200;
        if (mySize.height < 150) mySize.height = 150;

        reshape(r.x + 150, r.y + 100, mySize.width, mySize.height);

        validate();
        // The dialog appears as soon as it is built, so callers do not show it themselves.
        showDialog();
    }


    public void hideDialog()
    {
        shown = false;
        hide();
    }


    public void setPrompt(final String prompt)
    {
        messageLabel.setText(prompt);
    }


}
