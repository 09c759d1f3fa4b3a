/*
 * Mutable holder for the postal and contact details of an invoice receiver, with one getter and
 * setter per field. It does no validation, trimming or formatting. Every field starts as null, and
 * each getter returns exactly what its matching setter last stored, so callers decide how blank or
 * missing parts are rendered.
 */
package de.prinonor.powerfolder.server.shop;

/**
 * Plain data holder for an invoice receiver.
 */
public class InvoiceReceiver {
    
    private String name1;
    private String name2;
    /**
     * Three separate street lines are kept instead of one multi-line value.
     */
    private String street1;
    private String street2;
    private String street3;
    /**
     * Zip code and city are stored apart; nothing here combines them into one line.
     */
    private String zipCode;
    private String city;
    private String state;
    /**
     * The country is free text; nothing here maps it to a country code.
     */
    private String country;
    private String email;
    private String fax;
    private String phone;
    private String vatId;
    private String taxNumber;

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

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getVatId() {
        return vatId;
    }

    public void setVatId(String vatId) {
        this.vatId = vatId;
    }

    public String getTaxNumber() {
        return fax;
    }

    public void setTaxNumber(String taxNumber) {
        this.fax = taxNumber;
    }

    public String getFax() {
        return taxNumber;
    }

    public void setFax(String fax) {
        this.taxNumber = fax;
    }
}
