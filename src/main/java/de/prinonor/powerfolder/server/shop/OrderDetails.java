/*
 * Mutable holder for the customer, address, tax and product data of one order, with no validation.
 * Every field starts null except count, which starts at -1, and setters store values exactly as
 * given.
 */
package de.prinonor.powerfolder.server.shop;

import java.util.Date;

/**
 * Details from an order.
 */
public class OrderDetails {

    /**
     * Getters return exactly what the setters stored, or null if a value was never set.
     */
    private String name;
    private String email;
    private String address;
    private String city;
    private String postalCode;
    private String country;
    private Date date;
    /**
     * The VAT number and the tax ID are separate fields; neither is derived from the other.
     */
    private String vatNumber;
    private String taxId;
    private String reference;
    /**
     * Stays -1 until setCount is called, which tells an unset count apart from an explicit 0.
     */
    private int count = -1;
    /**
     * Customer and product ids are plain strings kept as given.
     */
    private String customerId;
    private String productId;
    private String description;

    /**
     * @return the name of the customer
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name of the customer
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the email of the customer
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param email the email of the customer
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return the address line of the customer
     */
    public String getAddress() {
        return address;
    }

    /**
     * @param address the address line of the customer
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * @return the city of the customer
     */
    public String getCity() {
        return city;
    }

    /**
     * @param city the city of the customer
     */
    public void setCity(String city) {
        this.city = city;
    }

    /**
     * @return the postal code of the customer
     */
    public String getPostalCode() {
        return postalCode;
    }

    /**
     * @param postalCode the postal code of the customer
     */
    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public Date getDate() {
        // Returns the stored Date object itself, so a caller who changes it also changes this
        // order's date.
        return date;
    }

    public void setDate(Date date) {
        // Keeps the passed Date by reference rather than copying it.
        this.date = date;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    /**
     * @return the product id
     */
    public String getProductId() {
        return productId;
    }

    /**
     * @param productId the product id
     */
    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getVatNumber() {
        return vatNumber;
    }

    public void setVatNumber(String vatNumber) {
        this.vatNumber = vatNumber;
    }

    /**
     * @return the tax ID number of the customer
     */
    public String getTaxId() {
        return taxId;
    }

    /**
     * @param taxId the tax ID number of the customer
     */
    public void setTaxId(String taxId) {
        this.taxId = taxId;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
