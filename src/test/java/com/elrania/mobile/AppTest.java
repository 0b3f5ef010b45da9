/*
 * Each test starts a fresh host and drives plugins through its call bridge, where every answer is
 * a JSON object with a success flag and either a data or an error object.
 */
package com.elrania.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;

/** The app starts with its seven plugins and answers a call, and the share destination. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsWithItsPluginsAndAnswersThroughTheBridge() throws Exception {
        Host host = Host.start();
        // containsAll only checks that these seven names are present, so a host with extra plugins
        // would still pass.
        assertTrue(host.plugins().containsAll(java.util.List.of("PhotoSync", "DocumentScan", "VaultSync",
                "ContactsSync", "ShareSettings", "IdentityNfc", "SynobexIdentity")));
        JSONObject answer = host.call("ShareSettings", "getDestination", "{}");
        assertTrue(answer.getBoolean("success"));
        // Nothing has been set yet in this test, so the destination read back equals the default.
        assertEquals("À classer par Albert", answer.getJSONObject("data").getString("destination"));
        assertEquals("À classer par Albert", answer.getJSONObject("data").getString("default"));
    }

    @Test
    public void shareDestinationIsSetThenReadAndABlankOneIsRejected() throws Exception {
        Host host = Host.start();
        assertTrue(host.call("ShareSettings", "setDestination", "{\"destination\":\"Factures 2026\"}").getBoolean("success"));
        assertEquals("Factures 2026",
                host.call("ShareSettings", "getDestination", "{}").getJSONObject("data").getString("destination"));
        // A destination of two spaces counts as no destination: the call fails with an error
        // message instead of storing it.
        JSONObject blank = host.call("ShareSettings", "setDestination", "{\"destination\":\"  \"}");
        assertFalse(blank.getBoolean("success"));
        assertEquals("destination is required", blank.getJSONObject("error").getString("message"));
    }
}
