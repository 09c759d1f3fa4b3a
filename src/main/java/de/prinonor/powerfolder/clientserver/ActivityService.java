/*
 * The news of the folders an account takes part in, as a server node answers them locally and by
 * remote method call: the news of this node, or those of every node of the cluster together.
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.domain.NewsItem;
import de.prinonor.powerfolder.light.AccountInfo;

import java.util.Collection;

public interface ActivityService {

    /** @return at most limit news of this node for the account, newest first */
    Collection<NewsItem> getNewsFromLocalServer(AccountInfo account, long limit);

    /** @return at most limit news of every node of the cluster for the caller, newest first */
    Collection<NewsItem> getNewsFromAllClusterNodes(long limit);
}
