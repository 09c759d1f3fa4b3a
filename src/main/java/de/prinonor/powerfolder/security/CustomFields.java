/*
 * Three free text fields an admin can fill for an account or an organization (e.g. a customer
 * number for the CRM in custom3). Embedded in their rows as the columns custom1 to custom3.
 */
package de.prinonor.powerfolder.security;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class CustomFields implements Serializable {

    private static final long serialVersionUID = 100L;

    private String custom1;
    private String custom2;
    private String custom3;

    public String getCustom1() {
        return custom1;
    }

    public void setCustom1(String custom1) {
        this.custom1 = custom1;
    }

    public String getCustom2() {
        return custom2;
    }

    public void setCustom2(String custom2) {
        this.custom2 = custom2;
    }

    public String getCustom3() {
        return custom3;
    }

    public void setCustom3(String custom3) {
        this.custom3 = custom3;
    }
}
