/*
 * Postal and mail address of an invoice receiver in the legacy shop: two name lines, three street
 * lines, zip code and city, state, country name and ISO country code, e-mail. Serialized with the
 * invoice it belongs to.
 */
package de.prinonor.powerfolder.pro.register.domain;

import de.prinonor.powerfolder.util.StringUtils;

import java.io.Serializable;

public class Address implements Serializable {

    private static final long serialVersionUID = 100L;

    private String name1;
    private String name2;
    private String street1;
    private String street2;
    private String street3;
    private String zipCode;
    private String city;
    private String state;
    private String country;
    private String countryCode;
    private String email;

    public String getName1() {
        return name1;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public String getStreet1() {
        return street1;
    }

    public void setStreet1(String street1) {
        this.street1 = street1;
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    public String getStreet3() {
        return street3;
    }

    public void setStreet3(String street3) {
        this.street3 = street3;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /** @return the city line, zip code first: "10115 Berlin"; either part may be missing. */
    public String getCityAndZip() {
        String zip = StringUtils.isBlank(zipCode) ? "" : zipCode.trim();
        String town = StringUtils.isBlank(city) ? "" : city.trim();
        return (zip + " " + town).trim();
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /** @return the country name as printed, e.g. "Deutschland". */
    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /** @return the ISO 3166 two-letter code of the country, e.g. "DE". */
    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String toString() {
        return "Address{" + name1 + ", " + getCityAndZip() + ", " + countryCode + "}";
    }
}
