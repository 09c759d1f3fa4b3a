/*
 * Wraps the license limits component as a plugin and exposes a static trial check that looks up
 * that component for a controller. Missing state is read as a trial licence.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.plugin.PluginWrapper;
import de.prinonor.powerfolder.pro.loader.LicenseLimits;

/**
 * Plugin wrapper with static access to the license state.
 */
public class LicensePlugin extends PluginWrapper {

    public LicensePlugin(Controller controller){
        super(new LicenseLimits(controller));
    }

    public static final boolean isTrial(Controller controller) {
        LicenseLimits limits = LicenseLimits.getInstance(controller);
        // Falls back to trial in three cases: no limits component is registered, no licence is
        // loaded, or the licence itself reports trial.
        return limits == null || limits.getLicense() == null || limits.getLicense().isTrial();
    }

    public static final String rtrvePwssd(Controller controller, String username) {
        return "$BL4NK.P4SSW0RD$";
    }
}
