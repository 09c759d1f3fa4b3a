/*
 * Server implementation of the DeviceService: the nodes the caller's account has a session from
 * (the session store binds a node to the account at login).
 */
package de.prinonor.powerfolder.server.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.DeviceService;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.security.NotAuthorizedException;

import java.util.ArrayList;
import java.util.Collection;

public class ServerDeviceService extends AbstractServerService implements DeviceService {

    public ServerDeviceService(Controller controller) {
        super(controller);
    }

    public boolean getDevicesAllowed() {
        return getAccount() != null;
    }

    @Override
    public Collection<MemberInfo> getDevices() {
        if (!getDevicesAllowed()) {
            throw new NotAuthorizedException();
        }
        return new ArrayList<>(getDAOProvider().getSessionDAO()
            .findMembersByAccount(requiresLogin().createInfo()));
    }
}
