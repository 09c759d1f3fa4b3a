/*
 * Callback interface for core listeners that are told when a cloud account, cloud organization or
 * CMP order has been delivered.
 */
package de.prinonor.powerfolder.server.shop;

import de.prinonor.powerfolder.event.CoreListener;

/**
 * Listener informed about delivered orders.
 */
public interface DeliveryListener extends CoreListener {

    void deliveredCloudAccount(Delivery delivery);

    void deliveredCloudOrganization(Delivery delivery);

    void deliveredCMP(Delivery delivery);

}
