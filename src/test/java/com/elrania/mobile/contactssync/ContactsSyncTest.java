/*
 * Reads the device's contacts through the ContactsSync plugin, after granting READ_CONTACTS
 * directly or through the request dialog, and checks the returned data: a count, a permission
 * status and one vCard text holding one card per contact.
 */
package com.elrania.mobile.contactssync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;

/** The phone's contacts as one vCard text. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {

    @Test
    public void readsEveryContactAsVCards() throws Exception {
        Host host = Host.start();
        // Robolectric grants the permission directly, so readAll runs without going through the
        // request dialog.
        shadowOf((Application) host.context).grantPermissions("android.permission.READ_CONTACTS");
        host.contacts.add("Léa Martin", "+33 6 12 34 56 78");
        // Two contacts carry no phone number, and the checks look only for their FN lines.
        host.contacts.add("Omar Haddad", null);
        host.contacts.add("Zoé Petit", null);
        JSONObject data = host.call("ContactsSync", "readAll", "{}").getJSONObject("data");
        assertEquals(3, data.getInt("count"));
        assertEquals("authorized", data.getString("status"));
        String vcf = data.getString("vcf");
        // Splitting on the card opener gives one piece before the first card plus one per card,
        // hence the minus one: three cards give four pieces.
        assertEquals(3, vcf.split("BEGIN:VCARD").length - 1);
        assertTrue(vcf.contains("FN:Léa Martin") && vcf.contains("TEL;TYPE=CELL:+33 6 12 34 56 78")
                && vcf.contains("FN:Omar Haddad") && vcf.contains("FN:Zoé Petit"));
    }

    @Test
    public void moreThanAHundredContactsAreReadInSlices() throws Exception {
        Host host = Host.start();
        shadowOf((Application) host.context).grantPermissions("android.permission.READ_CONTACTS");
        // Contacts are indexed 0 to 204, so counting END lines and finding the card for 204,
        // ending in CRLF, shows that the last one read is complete.
        for (int i = 0; i < 205; i++) host.contacts.add("Contact " + i, null);
        JSONObject data = host.call("ContactsSync", "readAll", "{}").getJSONObject("data");
        assertEquals(205, data.getInt("count"));
        assertEquals(205, data.getString("vcf").split("END:VCARD").length - 1);
        assertTrue(data.getString("vcf").contains("FN:Contact 204\r\n"));
    }

    @Test
    public void withoutThePermissionReadingIsRejectedAndTheRequestAnswersAsThePersonDid() throws Exception {
        Host host = Host.start();
        // Before any grant, readAll fails with an error instead of answering with an empty list.
        assertEquals("contacts permission not granted",
                host.call("ContactsSync", "readAll", "{}").getJSONObject("error").getString("message"));
        // allowPermissions decides how the host answers the permission dialog, so the same request
        // yields denied and then authorized.
        host.allowPermissions = false;
        JSONObject denied = host.call("ContactsSync", "requestPermission", "{}").getJSONObject("data");
        assertFalse(denied.getBoolean("granted"));
        assertEquals("denied", denied.getString("status"));
        host.allowPermissions = true;
        JSONObject granted = host.call("ContactsSync", "requestPermission", "{}").getJSONObject("data");
        assertTrue(granted.getBoolean("granted"));
        assertEquals("authorized", granted.getString("status"));
    }
}
