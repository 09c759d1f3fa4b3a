/*
 * How a server brings folders into its FolderRepository and drops them again: FolderMounter mounts
 * folder trees on demand and unmounts unused ones (dynamic mounting), StaticFolderMounter keeps
 * every folder hosted here mounted. The server plugin creates one of them and starts it.
 */
package de.prinonor.powerfolder.server.invitation;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.FolderList;
import de.prinonor.powerfolder.security.Account;

public interface FolderMountPolicy {

    /** Starts mounting: registers the listeners and scheduled checks of the policy. */
    void start();

    /**
     * Mounts the folder with its tree and waits for the tree.
     *
     * @return true if this call mounted the folder
     */
    boolean mount(FolderInfo folderInfo);

    /** @return true while the tree of the folder is being mounted */
    boolean isMounting(FolderInfo folderInfo);

    /** Waits (up to a minute) until a pending mount of the folder's tree ended. */
    void awaitMounted(FolderInfo folderInfo);

    /**
     * Mounts the folders of a folder list a node sent.
     *
     * @return the number of newly mounted folders
     */
    int mountFolderList(FolderList foList, Member member);

    /**
     * Mounts the folders of the account.
     *
     * @return the number of newly mounted folders, -1 if the account's folders are not mounted
     *         here
     */
    int mountAccount(Account account);

    /** Keeps the folder's tree mounted until it is released. */
    void keepMounted(FolderInfo folderInfo);

    /** Lets the folder's tree be unmounted again once unused. */
    void releaseForUnmount(FolderInfo folderInfo);

    /**
     * Unmounts the folder with its tree.
     *
     * @return true if the folder (the tree's top) was unmounted
     */
    boolean unmount(Folder folder);

    /**
     * Checks a mounted folder against its stored settings again, e.g. after it was blocked:
     * unmounts it (a top folder with its tree) when it may no longer be mounted here.
     *
     * @return true if the folder was unmounted
     */
    boolean refreshFolder(Folder folder);
}
