/*
 * Flattens a Stripe customer into a JSON object with its contact, address, currency and tax ID
 * fields, and a null customer gives an empty object. When the address has a country with a known
 * phone code and the stored phone does not already start with that code, the phone entry is
 * rewritten with the code in front. JSON errors are logged as warnings and the partly built object
 * is returned.
 */
package de.prinonor.powerfolder.util.json;

import com.stripe.model.Customer;

import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.server.util.PhoneCodeUtil;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSONObject from Stripe {@link Customer}
 *
 */
public class StripeCustomerJSONConverter extends PFComponent
    implements JSONConverter<Customer> {

    @Override
    public JSONObject convert(Customer customer) {
        JSONObject json = new JSONObject();
        try {
            if (customer != null) {
                json.put("id", customer.getId());
                // The account OID is taken from the customer's metadata; with org.json, putting a
                // null value leaves the key out.
                json.put("accountOID", customer.getMetadata().get("accountOID"));
                json.put("email", customer.getEmail());
                json.put("name", customer.getName());
                json.put("phone", customer.getPhone());

                if (customer.getAddress() != null) {
                    json.put("addressLine1", customer.getAddress().getLine1());
                    json.put("addressLine2", customer.getAddress().getLine2());
                    String country = customer.getAddress().getCountry();
                    // Only the output is lower-cased; the phone code lookup below uses the country
                    // exactly as Stripe returns it.
                    json.put("addressCountry", StringUtils.lowerCase(country));
                    json.put("addressPostalCode", customer.getAddress().getPostalCode());
                    json.put("addressCity", customer.getAddress().getCity());

                    // If the code for the country is "+49" and the phone is "0171 123", the result
                    // is "+49 171 123", because one leading zero is dropped before the code and a
                    // space are joined on.
                    if (StringUtils.isNotBlank(customer.getPhone()) && StringUtils.isNotBlank(country)
                            && StringUtils.isNotBlank(PhoneCodeUtil.getPhoneCode(country))
                            && !customer.getPhone().trim().startsWith(PhoneCodeUtil.getPhoneCode(country))) {
                        String phone = PhoneCodeUtil.getPhoneCode(country) + " ";
                        if (customer.getPhone().startsWith("0")) {
                            phone += customer.getPhone().substring(1);
                        } else {
                            phone += customer.getPhone();
                        }
                        json.put("phone", phone);
                    }
                }

                json.put("currency", customer.getCurrency());

                // vatId is written only when there is exactly one tax ID; with none or several it
                // is left out.
                if (Objects.nonNull(customer.getTaxIds()) && customer.getTaxIds().getData().size() == 1) {
                    json.put("vatId", customer.getTaxIds().getData().get(0).getValue());
                }
            }
        } catch (JSONException e) {
            logWarning("Error While Building JSONObject for Customer" + customer, e);
        }

        return json;
    }


}
