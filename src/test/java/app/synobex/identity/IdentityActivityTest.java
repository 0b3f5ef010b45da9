/*
 * Drives SynobexIdentity.start through the Host harness under Robolectric and checks the consent
 * screen it opens: the merchant wording, the two boxes that gate the accept button, and the
 * outcome each way out returns. Each test opens its own call through consentScreen and reads the
 * result with outcome, which waits on that same call.
 */
package app.synobex.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;
import stubs.IntegrityServiceStandIn;

/** SynobexIdentity.start opens the presence check, whose consent screen decides what follows. */
@RunWith(RobolectricTestRunner.class)
public class IdentityActivityTest {
    private static final String TOKEN = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123456";

    private Host host;
    private String call;

    private Activity consentScreen(String merchant) throws Exception {
        host = Host.start();
        call = host.send("SynobexIdentity", "start", new JSONObject()
                .put("sessionToken", TOKEN).put("merchantName", merchant).toString());
        Activity check = null;
        // Polls up to 500 times with a 10 ms pause, about five seconds, letting the host run
        // pending work until a started activity exists and shows its checkboxes.
        for (int i = 0; i < 500 && (check == null || boxes(check).isEmpty()); i++) {
            host.idle();
            if (check == null) check = host.started();
            Thread.sleep(10);
        }
        assertNotNull(check);
        return check;
    }

    private static List<CheckBox> boxes(Activity screen) {
        return Host.views(screen).stream().filter(v -> v instanceof CheckBox).map(v -> (CheckBox) v).collect(Collectors.toList());
    }

    private static Button button(Activity screen, String label) {
        for (View view : Host.views(screen)) {
            // On Android a CheckBox is itself a Button subclass, so it is excluded to match only
            // real buttons by their label.
            if (view instanceof Button button && !(view instanceof CheckBox) && label.contentEquals(button.getText())) return button;
        }
        throw new AssertionError("no button " + label);
    }

    private String outcome() throws Exception {
        // The outcome is read from data.outcome in the answer to the start call.
        return host.await(call).getJSONObject("data").getString("outcome");
    }

    @Test
    public void theConsentScreenNamesTheMerchantAndRefusingEndsTheCheck() throws Exception {
        Activity check = consentScreen("Boutique Lumière");
        String text = Host.screen(check);
        assertTrue(text.startsWith("Vérification de votre identité\n"));
        assertTrue(text.contains("Boutique Lumière vous demande de prouver votre identité."));
        List<CheckBox> boxes = boxes(check);
        assertEquals(2, boxes.size());
        // Both boxes start unchecked, and Continuer stays disabled until both are checked.
        assertFalse(boxes.get(0).isChecked() || boxes.get(1).isChecked());
        Button accept = button(check, "Continuer");
        assertFalse(accept.isEnabled());
        boxes.get(0).setChecked(true);
        assertFalse(accept.isEnabled());
        boxes.get(1).setChecked(true);
        assertTrue(accept.isEnabled());
        button(check, "Refuser").performClick();
        assertEquals("refused", outcome());
    }

    @Test
    public void backingOutCancelsAndAMerchantWithALineBreakGetsTheGenericWording() throws Exception {
        // A merchant name containing a line break is not shown; the generic wording replaces it.
        Activity check = consentScreen("Boutique\nLumière");
        assertTrue(Host.screen(check).contains("L’entreprise qui demande cette vérification vous demande"));
        check.onBackPressed();
        assertEquals("cancelled", outcome());
    }

    @Test
    public void aBadTokenOrASecondStartIsRejected() throws Exception {
        Activity check = consentScreen("Boutique Lumière");
        // A valid token is refused while a check is open. A three-character token still gets the
        // token message at that point, so the token is checked before the running check.
        assertEquals("a verification is already running", host.call("SynobexIdentity", "start",
                "{\"sessionToken\":\"" + TOKEN + "\"}").getJSONObject("error").getString("message"));
        assertEquals("sessionToken is required", host.call("SynobexIdentity", "start",
                "{\"sessionToken\":\"abc\"}").getJSONObject("error").getString("message"));
        // Closes the check this test left open.
        check.onBackPressed();
    }

    @Test
    public void consentGoesThroughTheKeyAndAttestationToTheUnreachableService() throws Exception {
        Activity check = consentScreen("Boutique Lumière");
        // Cleared first, so a non-null value proves this run reached the integrity service.
        IntegrityServiceStandIn.lastRequestHash = null;
        boxes(check).forEach(box -> box.setChecked(true));
        button(check, "Continuer").performClick();
        // Accepting both boxes goes through key creation and attestation; the service cannot be
        // reached here, so the outcome is unavailable.
        assertEquals("unavailable", outcome());
        assertNotNull(IntegrityServiceStandIn.lastRequestHash);
    }
}
