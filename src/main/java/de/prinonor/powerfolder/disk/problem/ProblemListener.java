/*
 * Listener of the problems of folders.
 */
package de.prinonor.powerfolder.disk.problem;

import de.prinonor.powerfolder.event.CoreListener;

public interface ProblemListener extends CoreListener {

    void problemAdded(Problem problem);

    void problemRemoved(Problem problem);
}
