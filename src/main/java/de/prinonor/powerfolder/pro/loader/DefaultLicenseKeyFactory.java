/*
 * The default licence key factory. It reads and checks keys through LicenseKeyFactory and
 * LicenseKeyParser but cannot make them: isSupported is false and encodeKey gives no key.
 */
package de.prinonor.powerfolder.pro.loader;

public class DefaultLicenseKeyFactory extends LicenseKeyFactory {

    @Override
    public boolean isSupported() {
        return false;
    }

    /** @return always null: this factory does not encode keys. */
    @Override
    public String encodeKey(LicenseKey details) {
        return null;
    }
}
