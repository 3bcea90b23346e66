package uk.co.solvifen.backup.GUI;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Listener class to perform cancel action when dialog is closed using
 * the window close icon
 */
class CancelOnCloseListener extends WindowAdapter {
    final FileFilterDialog owner;

    CancelOnCloseListener(FileFilterDialog owner) {
        this.owner = owner;
    }

    /**
     * Closing with the title bar button counts as Cancel, so showDialog returns CANCEL_OPTION.
     */
    public void windowClosing(WindowEvent event) {
        owner.cancelButtonPressed();
    }

}
