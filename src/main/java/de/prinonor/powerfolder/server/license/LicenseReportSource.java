/*
 * Where the reports to the licence service read their figures: the DAOs of the database, as the
 * DAOProvider hands them out. Kept apart from DAOProvider so that the licence service (and the
 * start code that installs it) does not depend on the whole persistence layer.
 */
package de.prinonor.powerfolder.server.license;

import de.prinonor.powerfolder.server.db.FolderSettingsDAO;
import de.prinonor.powerfolder.server.db.OrganizationDAO;
import de.prinonor.powerfolder.server.db.ServerInfoDAO;
import de.prinonor.powerfolder.server.onlyoffice.OnlyOfficeSessionDAO;

public interface LicenseReportSource {

    FolderSettingsDAO getFolderSettingsDAO();

    OrganizationDAO getOrganizationDAO();

    ServerInfoDAO getServerInfoDAO();

    OnlyOfficeSessionDAO getOnlyOfficeSessionDAO();
}
