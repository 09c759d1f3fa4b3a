/*
 * Stores a permission as its id in the element column of the permission tables
 * (Account_permissions, AGroup_permissions) and reads it back: "<folderId>_FP_<kind>" is a folder
 * permission on the known description of the folder (or a lookup instance with its id),
 * "<groupOID>_GP_GroupAdminPermission" and "<orgOID>_OP_OrganizationAdminPermission" the admin
 * rights, and a simple class name one of the single-instance permissions. An id of no known form
 * reads as null, which the holders skip.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Map;
import java.util.logging.Logger;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

@Converter
public class PermissionConverter implements AttributeConverter<Permission, String> {

    private static final Logger LOG = Logger.getLogger(PermissionConverter.class.getName());

    private static final String GROUP_ADMIN_SUFFIX = GroupAdminPermission.ID_SEPARATOR
        + GroupAdminPermission.class.getSimpleName();
    private static final String ORGANIZATION_ADMIN_SUFFIX = OrganizationAdminPermission.ID_SEPARATOR
        + OrganizationAdminPermission.class.getSimpleName();

    private static final Map<String, Permission> SINGLETONS = Map.of(
        AdminPermission.INSTANCE.getId(), AdminPermission.INSTANCE,
        AllFoldersAdminPermission.INSTANCE.getId(), AllFoldersAdminPermission.INSTANCE,
        SystemSettingsPermission.INSTANCE.getId(), SystemSettingsPermission.INSTANCE,
        FolderCreatePermission.INSTANCE.getId(), FolderCreatePermission.INSTANCE,
        FolderRemovePermission.INSTANCE.getId(), FolderRemovePermission.INSTANCE,
        ChangeTransferModePermission.INSTANCE.getId(), ChangeTransferModePermission.INSTANCE,
        ChangePreferencesPermission.INSTANCE.getId(), ChangePreferencesPermission.INSTANCE,
        OrganizationCreatePermission.INSTANCE.getId(), OrganizationCreatePermission.INSTANCE,
        ComputersAppPermission.INSTANCE.getId(), ComputersAppPermission.INSTANCE);

    @Override
    public String convertToDatabaseColumn(Permission permission) {
        return permission != null ? permission.getId() : null;
    }

    @Override
    public Permission convertToEntityAttribute(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        Permission permission = parse(id);
        if (permission == null) {
            LOG.warning("Unknown permission id in the database: " + id);
        }
        return permission;
    }

    private static Permission parse(String id) {
        int folderSeparator = id.lastIndexOf(FolderPermission.ID_SEPARATOR);
        if (folderSeparator > 0) {
            return FolderPermission.ofKind(
                id.substring(folderSeparator + FolderPermission.ID_SEPARATOR.length()),
                FolderInfoFactory.lookupInstance(id.substring(0, folderSeparator)));
        }
        if (id.endsWith(GROUP_ADMIN_SUFFIX) && id.length() > GROUP_ADMIN_SUFFIX.length()) {
            return new GroupAdminPermission(
                id.substring(0, id.length() - GROUP_ADMIN_SUFFIX.length()));
        }
        if (id.endsWith(ORGANIZATION_ADMIN_SUFFIX)
            && id.length() > ORGANIZATION_ADMIN_SUFFIX.length())
        {
            return OrganizationAdminPermission.of(
                id.substring(0, id.length() - ORGANIZATION_ADMIN_SUFFIX.length()));
        }
        return SINGLETONS.get(id);
    }
}
