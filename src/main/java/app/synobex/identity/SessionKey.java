/*
 * Holds one ECDSA P-256 signing key in the Android Keystore, under an alias made random per
 * instance so separate instances never share a key. publicKey creates the key on first call and
 * returns its encoded public part. sign looks the private key up by alias, so publicKey must have
 * been called first. discard deletes the entry, and a later publicKey call creates a fresh key
 * under the same alias. All three methods are synchronized on the instance.
 */
package app.synobex.identity;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;

/** Device-bound Android Keystore ECDSA signing key. */
final class SessionKey {
  private static final String STORE = "AndroidKeyStore";

  private final Context context;
  private final String alias = "synobex-identity-" + UUID.randomUUID();
  private byte[] publicKey;

  SessionKey(Context context) {
    this.context = context;
  }

  synchronized byte[] publicKey() throws Exception {
    if (publicKey == null) {
      // StrongBox is tried only on API 28 and later when the device advertises it; if the
      // StrongBox key cannot be created, the key is created in the ordinary keystore instead.
      if (Build.VERSION.SDK_INT >= 28
          && context
              .getPackageManager()
              .hasSystemFeature(
                  android.content.pm.PackageManager.FEATURE_STRONGBOX_KEYSTORE)) {
        try {
          generate(true);
        } catch (StrongBoxUnavailableException ignored) {
          generate(false);
        }
      } else {
        generate(false);
      }
    }
    // A copy is returned so callers cannot alter the cached value.
    return publicKey.clone();
  }

  private void generate(boolean strongBox) throws Exception {
    KeyPairGenerator generator =
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, STORE);
    KeyGenParameterSpec.Builder builder =
        new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256);
    if (strongBox && Build.VERSION.SDK_INT >= 28) builder.setIsStrongBoxBacked(true);
    generator.initialize(builder.build());
    // Only the public key is cached, in its X.509 encoding; the private key stays inside the
    // keystore.
    publicKey = generator.generateKeyPair().getPublic().getEncoded();
  }

  synchronized byte[] sign(byte[] data) throws Exception {
    KeyStore keystore = KeyStore.getInstance(STORE);
    keystore.load(null);
    Signature signature = Signature.getInstance("SHA256withECDSA");
    // The key is fetched from the keystore on every call rather than being held in a field.
    signature.initSign((PrivateKey) keystore.getKey(alias, null));
    signature.update(data);
    return signature.sign();
  }

  synchronized void discard() {
    try {
      KeyStore keystore = KeyStore.getInstance(STORE);
      keystore.load(null);
      // Keystore failures are ignored, so the cached public key is cleared even if deletion fails.
      if (keystore.containsAlias(alias)) keystore.deleteEntry(alias);
    } catch (Exception ignored) {
    }
    publicKey = null;
  }
}
