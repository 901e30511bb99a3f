/*
 * Wraps Swing's AbstractAction with typed setters and getters for the name, short description and
 * accelerator key, all stored in the action's key/value table. Each action starts disabled and
 * does nothing when performed, so subclasses supply the behaviour. Accelerators combine the
 * toolkit's menu shortcut modifier with optional Shift and Alt. The toolkit is read each time an
 * accelerator is built, so setToolkit must come before setAcceleratorKey to affect it.
 */
package com.bellelor.swing.action;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * A base class for other actions.
 */
public class BaseAction extends AbstractAction {
    /**
     * The action stays disabled until setEnabled(true) is called.
     */
    public BaseAction() {
        setEnabled(false);
    }

    public BaseAction(String name) {
        this();
        setName(name);
    }

    /**
     * The only source of the menu shortcut modifier. A stored accelerator keystroke does not
     * change when the toolkit is replaced later.
     */
    private Toolkit toolkit = Toolkit.getDefaultToolkit();

    public Toolkit getToolkit() {
        return toolkit;
    }

    public void setToolkit(Toolkit toolkit) {
        this.toolkit = toolkit;
    }

    /**
     * Copies each key and value set on this action onto dest. Each key is cast to String. An action
     * with no values set has no keys, and copies nothing.
     */
    public void CopyPropertiesTo(Action dest) {
        Object[] keys = getKeys();
        for (int keyIndex = 0; keys != null && keyIndex < keys.length; keyIndex++) {
            String key = (String) keys[keyIndex];
            dest.putValue(key, getValue(key));
        }
    }

    public void setName(String name) {
        putValue(Action.NAME, name);
    }

    public String getName() {
        return getStringProperty(NAME);
    }

    /**
     * Gives the stored value's toString, or null when the key has never been set.
     */
    protected String getStringProperty(String name) {
        Object returns = getValue(name);
        if (returns != null) {
            return returns.toString();
        } else {
            return null;
        }
    }

    public void setDescription(String desc) {
        putValue(SHORT_DESCRIPTION, desc);
    }

    public String getDescription() {
        return getStringProperty(SHORT_DESCRIPTION);
    }

    public void setAcceleratorKey(int keyEvent) {
        putValue(ACCELERATOR_KEY, getMenuShortcutKeystroke(keyEvent));
    }

    public void setAcceleratorKey(int keyEvent, boolean shift, boolean alt) {
        putValue(ACCELERATOR_KEY, getMenuShortcutKeystroke(keyEvent, shift, alt));
    }

    /**
     * Does nothing; subclasses override it to act.
     */
    public void actionPerformed(ActionEvent e) {
    }

    protected KeyStroke getMenuShortcutKeystroke(int keyEvent) {
        return KeyStroke.getKeyStroke(keyEvent, getToolkit().getMenuShortcutKeyMask());
    }

    /**
     * Modifiers are OR-ed onto the shortcut mask. For example, where the mask is Ctrl, shift true
     * and alt false give Ctrl+Shift plus the key.
     */
    protected KeyStroke getMenuShortcutKeystroke(int keyEvent, boolean shift, boolean alt) {
        int modifier = getToolkit().getMenuShortcutKeyMask();
        if (shift) {
            modifier = modifier | InputEvent.SHIFT_MASK;
        }
        if (alt) {
            modifier = modifier | InputEvent.ALT_MASK;
        }
        return KeyStroke.getKeyStroke(keyEvent, modifier);
    }

    private static final Logger logger = Logger.getLogger(BaseAction.class.getName());
}
