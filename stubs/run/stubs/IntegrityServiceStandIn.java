// Stand-in for Play Integrity's service, which Robolectric has no Play Store for: a shadow of
// IntegrityManagerFactory whose standard manager answers a token bound to the request hash (and
// to the app and the Cloud project). Registered for runs in robolectric.properties. Listed in
// README.md.
package stubs;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IntegrityManagerFactory.class)
public class IntegrityServiceStandIn {
    /** The request hash of the last token handed out. */
    public static volatile String lastRequestHash;

    @Implementation
    public static StandardIntegrityManager createStandard(Context context) {
        return prepare -> Tasks.forResult(request -> {
            try {
                String claims = new JSONObject()
                        .put("requestHash", request.requestHash())
                        .put("packageName", context.getPackageName())
                        .put("cloudProjectNumber", prepare.b())
                        .put("appRecognitionVerdict", "PLAY_RECOGNIZED")
                        .toString();
                lastRequestHash = request.requestHash();
                return Tasks.forResult(new Token(
                        Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8))));
            } catch (org.json.JSONException e) {
                return Tasks.forException(e);
            }
        });
    }

    private static final class Token extends StandardIntegrityManager.StandardIntegrityToken {
        private final String token;

        Token(String token) {
            this.token = token;
        }

        @Override
        public String token() {
            return token;
        }

        @Override
        public Task<Integer> showDialog(Activity activity, int code) {
            return Tasks.forResult(0);
        }
    }
}
