/*
 * Stores and deletes the details of file activities (FileActivity).
 */
package de.prinonor.powerfolder.activity.db;

import de.prinonor.powerfolder.activity.domain.FileActivity;

public interface FileActivityDAO {

    void store(FileActivity fileActivity);

    void delete(FileActivity fileActivity);

    /**
     * @return the FileActivity with the id.
     */
    Object findFileActivityById(String id);
}
