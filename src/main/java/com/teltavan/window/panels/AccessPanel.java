/*
 * Places a given table area above a right-aligned Add button. The button does no work of its own:
 * it clicks the menu bar's add-entry item, so adding from this tab and adding from the menu run
 * the same action.
 */
package com.teltavan.window.panels;

import com.teltavan.window.MenuBar;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The Certificates tab: the access table's scroll pane and an Add button that clicks the menu
 * bar's add-entry item.
 */
public class AccessPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private final JButton addButton = new JButton("Add...");

    /** Holds the given table area and the Add button. */
    public AccessPanel(JComponent tableArea, MenuBar menuBar) {
        super(new BorderLayout());
        add(tableArea, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(addButton);
        add(buttons, BorderLayout.SOUTH);
        // doClick fires the item's listeners as though the user had chosen it.
        addButton.addActionListener(e -> menuBar.addEntryItem().doClick());
    }

    /** The Add button. */
    public JButton addButton() {
        return addButton;
    }
}
