/*
 * The models the desktop user interface shows: for now the notices, the messages the program
 * leaves for the user (NoticesModel).
 */
package de.prinonor.powerfolder.ui;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.notices.NoticesModel;

public class ApplicationModel {

    private final NoticesModel noticesModel;

    public ApplicationModel(Controller controller) {
        this.noticesModel = new NoticesModel(controller);
    }

    public NoticesModel getNoticesModel() {
        return noticesModel;
    }
}
