/*
 * The devices (nodes) an account is logged in from.
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.light.MemberInfo;

import java.util.Collection;

public interface DeviceService {

    /** @return the nodes the caller's account is logged in from */
    Collection<MemberInfo> getDevices();
}
