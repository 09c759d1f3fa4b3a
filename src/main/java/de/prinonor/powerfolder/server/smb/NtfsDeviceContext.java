/*
 * The device context of the SMB share: presents the share to clients as an NTFS volume named like
 * the share, with case-preserved Unicode names and a volume serial number derived from the name,
 * so clients treat names and their case as they do on a Windows disk.
 */
package de.prinonor.powerfolder.server.smb;

import java.util.Date;

import org.filesys.server.filesys.DiskDeviceContext;
import org.filesys.server.filesys.FileSystem;
import org.filesys.server.filesys.VolumeInfo;

class NtfsDeviceContext extends DiskDeviceContext {

    NtfsDeviceContext(String name) {
        super(name);
        setFilesystemAttributes(FileSystem.CasePreservedNames + FileSystem.UnicodeOnDisk);
        setVolumeInformation(new VolumeInfo(name, name.hashCode(), new Date()));
    }

    @Override
    public String getFilesystemType() {
        return FileSystem.TypeNTFS;
    }
}
