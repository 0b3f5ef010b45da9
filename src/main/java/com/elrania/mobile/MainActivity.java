/*
 * Registers seven plugin classes with the Capacitor bridge activity and then lets the bridge
 * start.
 */
package com.elrania.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.elrania.mobile.contactssync.ContactsSyncPlugin;
import com.elrania.mobile.documentscan.DocumentScanPlugin;
import com.elrania.mobile.identity.SynobexIdentityPlugin;
import com.elrania.mobile.identitynfc.IdentityNfcPlugin;
import com.elrania.mobile.photosync.PhotoSyncPlugin;
import com.elrania.mobile.share.ShareSettingsPlugin;
import com.elrania.mobile.vaultsync.VaultSyncPlugin;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(PhotoSyncPlugin.class);
    registerPlugin(DocumentScanPlugin.class);
    registerPlugin(VaultSyncPlugin.class);
    registerPlugin(ContactsSyncPlugin.class);
    registerPlugin(ShareSettingsPlugin.class);
    registerPlugin(IdentityNfcPlugin.class);
    registerPlugin(SynobexIdentityPlugin.class);
    // Registration has to come before super.onCreate, because BridgeActivity builds the bridge
    // there and plugins registered afterwards would not be available to the web layer.
    super.onCreate(savedInstanceState);
  }
}
