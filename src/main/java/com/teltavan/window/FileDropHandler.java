/*
 * Makes a component a drop target for file lists and hands each drop to a Listener as a File
 * array. dragEnter turns away drags without a file list as soon as they enter. drop checks again,
 * accepts the drop as a copy, reads the list, calls the listener and reports success to the drag
 * source. If reading fails, the error is logged, the drop is reported as failed and the listener
 * is not called.
 */
package com.teltavan.window;

import com.teltavan.util.AppLogger;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Makes a component accept dropped files and hands them to a listener.
 */
public class FileDropHandler extends DropTargetAdapter {

    /** Receives the dropped files. */
    public interface Listener {
        /** Called with the files of one drop, in the order given. */
        void filesDropped(File[] files);
    }

    private final Listener listener;

    /**
     * Installs a drop target for file lists on the component.
     */
    public FileDropHandler(Component component, Listener listener) {
        this.listener = listener;
        // The DropTarget registers itself with the component when it is created, so the handler
        // need not be stored anywhere; the final true makes it active at once.
        new DropTarget(component, DnDConstants.ACTION_COPY, this, true);
    }

    /** Refuses drags that carry no file list. */
    @Override
    public void dragEnter(DropTargetDragEvent e) {
        if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            e.rejectDrag();
        }
    }

    /** Accepts a dropped file list and passes it on. */
    @Override
    public void drop(DropTargetDropEvent e) {
        if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            e.rejectDrop();
            return;
        }
        // The drop is accepted before the transferable is read, and dropComplete later reports
        // whether the read worked.
        e.acceptDrop(DnDConstants.ACTION_COPY);
        try {
            List<?> files = (List<?>) e.getTransferable().getTransferData(
                    DataFlavor.javaFileListFlavor);
            // toArray(new File[0]) makes an array of the list's exact size, so an empty drop
            // reaches the listener as a zero-length array.
            listener.filesDropped(files.toArray(new File[0]));
            e.dropComplete(true);
        } catch (UnsupportedFlavorException | IOException ex) {
            AppLogger.getLogger().warning("Unable to read the dropped files: " + ex);
            e.dropComplete(false);
        }
    }
}
