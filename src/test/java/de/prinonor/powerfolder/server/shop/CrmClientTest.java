/*
 * The CRM client against the CRM stand-in (stubs/crm/CrmStandIn.java, run as a child process):
 * login checks the connection, a lead is created with its id and later gets a last login date.
 */
package de.prinonor.powerfolder.server.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Date;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Starts the CRM program as a child process and talks to it both through CrmClient and with plain
 * HTTP.
 */
class CrmClientTest {

    @Test
    void createsLeadAndUpdatesItsLastLogin() throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Port 0 lets the program pick a free port, and error output is merged into the stream
        // read next.
        Process crm = new ProcessBuilder(java, "stubs/crm/CrmStandIn.java", "0").redirectErrorStream(true).start();
        try {
            String line = new BufferedReader(new InputStreamReader(crm.getInputStream(), StandardCharsets.UTF_8))
                .readLine();
            assertNotNull(line);
            String url = line.substring(line.indexOf("http://")).trim();

            Controller controller = new Controller();
            // The client is not enabled while no CRM URL is configured.
            assertFalse(CrmClient.getInstance(controller).isEnabled());
            ConfigurationServerEntry.CRM_URL.setValue(controller, url);
            // login connects at once, so isConnected already shows whether the CRM answered.
            CrmClient client = CrmClient.login(controller);
            assertTrue(client.isEnabled());
            assertTrue(client.isConnected());

            CrmLead lead = new CrmLead();
            lead.setEmail("invited@mail.example");
            lead.setLastName("invited@mail.example");
            lead.setInvited(true);
            lead.setLeadSource("Invitation");
            lead.setReferredBy("anna@mail.example");
            lead.setStatus("Dead");
            client.createLead(lead);
            // createLead writes the id the CRM assigned back into the lead object.
            assertNotNull(lead.getId());

            // The update sends a lead that carries only the id and the last login date.
            CrmLead login = new CrmLead();
            login.setId(lead.getId());
            Date lastLogin = new Date(1_700_000_000_000L);
            login.setLastLoginDate(lastLogin);
            client.updateLead(login);

            // The lead is read back with plain HTTP from the CRM's leads endpoint, not through the
            // client.
            HttpResponse<String> stored = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(url + "/leads/" + lead.getId())).build(),
                HttpResponse.BodyHandlers.ofString());
            JSONObject json = new JSONObject(stored.body());
            // The fields from creation survive the partial update, so the update did not blank
            // them.
            assertEquals("invited@mail.example", json.getString("email"));
            assertEquals("anna@mail.example", json.getString("referredBy"));
            assertTrue(json.getBoolean("invited"));
            // The date is stored as an ISO-8601 instant, the format Instant.toString produces.
            assertEquals(lastLogin.toInstant().toString(), json.getString("lastLoginDate"));
        } finally {
            crm.destroy();
        }
    }
}
