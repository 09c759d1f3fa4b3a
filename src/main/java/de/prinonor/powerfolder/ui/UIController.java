/*
 * The desktop user interface of one Controller: the place the dialogs and notices of the desktop
 * parts reach their models through (getApplicationModel). The program shows no main window, so
 * dialogs that belong to the main window are placed on their own in the middle of the screen.
 */
package de.prinonor.powerfolder.ui;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.Reject;

public class UIController {

    private final ApplicationModel applicationModel;

    public UIController(Controller controller) {
        Reject.ifNull(controller, "Controller");
        this.applicationModel = new ApplicationModel(controller);
    }

    public ApplicationModel getApplicationModel() {
        return applicationModel;
    }
}
