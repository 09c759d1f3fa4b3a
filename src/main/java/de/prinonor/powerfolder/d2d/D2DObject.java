/*
 * A thing a client request can name as its subject: an account, a group or a node (AccountInfo,
 * GroupInfo, MemberInfo). Permission and invitation requests carry their subjects as D2DObjects.
 */
package de.prinonor.powerfolder.d2d;

import java.io.Serializable;

public interface D2DObject extends Serializable {
}
