package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.elrania.mobile.MainActivity;
import com.elrania.mobile.share.ShareIntakeActivity;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.google.mlkit.vision.documentscanner.ScannerScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import stubs.ContactsStandIn;
import stubs.KeyStoreStandIn;
import stubs.MediaStoreStandIn;

/**
 * The host's part of a run under Robolectric: the system that starts MainActivity, the web page
 * that sends plugin calls through Capacitor's bridge and reads their answers, and WorkManager
 * running the work that is due.
 */
public final class Host {
    private static final long TIMEOUT_MS = 30_000;

    public final Context context = RuntimeEnvironment.getApplication();
    public final MainActivity activity;
    /** The camera roll. */
    public final MediaStoreStandIn photos = MediaStoreStandIn.install();
    /** The phone's contacts. */
    public final ContactsStandIn contacts = ContactsStandIn.install();
    private final WebView webView;
    private int callbackId;
    /** Whether the person allows what a permission dialog asks. */
    public boolean allowPermissions = true;
    /** The PDF the person scans on the scanner screen; null backs out of it. */
    public byte[] scannedPdf;
    /** What the app asked other apps to open (a browser, settings). */
    public final List<Intent> outside = new ArrayList<>();
    /** Leaves the scanner screen open, unanswered. */
    public boolean scannerStaysOpen;

    private Host(MainActivity activity) {
        this.activity = activity;
        this.webView = activity.getBridge().getWebView();
    }

    /** Registers the device stand-ins a run needs, sets up WorkManager and starts the launcher activity. */
    public static Host start() {
        KeyStoreStandIn.install();
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // What WorkManager's start-up initialiser does on a device, with work run synchronously.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setMinimumLoggingLevel(Log.WARN).setExecutor(new SynchronousExecutor()).build());
        // The phone has NFC, switched on.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        return new Host(controller.get());
    }

    /** The names of the plugins the bridge registered. */
    @SuppressWarnings("unchecked")
    public List<String> plugins() throws ReflectiveOperationException {
        java.lang.reflect.Field field = Bridge.class.getDeclaredField("plugins");
        field.setAccessible(true);
        return new ArrayList<>(((Map<String, ?>) field.get(activity.getBridge())).keySet());
    }

    /**
     * Sends one call as the web page does and waits for its answer: the object passed to
     * window.Capacitor.fromNative, with success, data or error.
     */
    public JSONObject call(String plugin, String method, String options) throws Exception {
        return await(send(plugin, method, options));
    }

    /** Sends one call as the web page does; returns its callback id. */
    public String send(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        JSObject message = new JSObject()
                .put("callbackId", id)
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", new JSObject(options.isBlank() ? "{}" : options));
        Object handler = shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.getClass().getMethod("postMessage", String.class).invoke(handler, message.toString());
        return id;
    }

    /** The answer to the call sent under {@code id}, or null when none came in time. */
    public JSONObject await(String id) throws Exception {
        return await(id, TIMEOUT_MS);
    }

    /** The answer to the call sent under {@code id}, or null when none came within {@code waitMs}. */
    public JSONObject await(String id, long waitMs) throws Exception {
        String marker = "\"callbackId\":\"" + id + "\"";
        long deadline = System.currentTimeMillis() + waitMs;
        while (System.currentTimeMillis() < deadline) {
            idle();
            user();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains(marker)) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** The person at the phone: answers a permission dialog, and the scanner screen unless it is to stay open. */
    private void user() throws Exception {
        ShadowActivity.IntentForResult dialog = shadowOf(activity).peekNextStartedActivityForResult();
        if (dialog != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(dialog.intent.getAction())) {
            shadowOf(activity).getNextStartedActivityForResult();
            String[] asked = dialog.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            int[] results = new int[asked.length];
            if (allowPermissions) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            java.util.Arrays.fill(results, allowPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        }
        if (!scannerStaysOpen) ScannerScreen.answer(activity, scannedPdf);
    }

    /** Shares files to the app, as another app's share sheet does. */
    public void share(List<Uri> streams) {
        Intent intent = new Intent(context, ShareIntakeActivity.class);
        if (streams.size() == 1) {
            intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, streams.get(0));
        } else {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(streams));
        }
        Robolectric.buildActivity(ShareIntakeActivity.class, intent).setup();
    }

    /** Opens, as the system does, the activity the app last asked to start; null when none. */
    public Activity started() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) return null;
        if (next.getComponent() == null) {
            // Another app's screen, such as the browser.
            outside.add(next);
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every view on the activity's screen, in order. */
    public static List<View> views(Activity screen) {
        List<View> all = new ArrayList<>();
        java.util.ArrayDeque<View> open = new java.util.ArrayDeque<>(List.of(screen.getWindow().getDecorView()));
        while (!open.isEmpty()) {
            View view = open.pollFirst();
            all.add(view);
            if (view instanceof ViewGroup group) {
                for (int i = group.getChildCount() - 1; i >= 0; i--) open.addFirst(group.getChildAt(i));
            }
        }
        return all;
    }

    /** The shown view whose text or hint is {@code label}. */
    public static TextView find(Activity screen, String label) {
        for (View view : views(screen)) {
            if (view instanceof TextView field && view.isShown()
                    && (label.contentEquals(field.getText()) || (field.getHint() != null && label.contentEquals(field.getHint())))) {
                return field;
            }
        }
        throw new IllegalStateException("nothing on screen reads " + label);
    }

    /** Lets the app work until the screen shows {@code text}; false when it never does. */
    public boolean until(Activity screen, String text) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (screen(screen).contains(text)) return true;
            Thread.sleep(10);
        }
        return false;
    }

    /** The texts on the activity's screen, one a line. */
    public static String screen(Activity screen) {
        StringBuilder text = new StringBuilder();
        for (View view : views(screen)) {
            if (view instanceof TextView label && view.isShown() && label.getText().length() > 0) {
                text.append(label.getText()).append('\n');
            }
        }
        return text.toString();
    }

    /** Lets the main looper run what is posted to it. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every enqueued or periodic work request whose time has come, as the system would, to its end. */
    public List<WorkInfo> runDueWork() throws Exception {
        WorkManager manager = WorkManager.getInstance(context);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        List<WorkInfo> ran = new ArrayList<>();
        for (WorkInfo info : manager.getWorkInfos(androidx.work.WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
            UUID id = info.getId();
            driver.setAllConstraintsMet(id);
            if (info.getPeriodicityInfo() != null) {
                driver.setPeriodDelayMet(id);
            } else {
                driver.setInitialDelayMet(id);
            }
            ran.add(awaitRun(manager, id));
        }
        return ran;
    }

    private WorkInfo awaitRun(WorkManager manager, UUID id) throws Exception {
        long before = manager.getWorkInfoById(id).get().getNextScheduleTimeMillis();
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        boolean running = false;
        while (true) {
            idle();
            WorkInfo info = manager.getWorkInfoById(id).get();
            running |= info.getState() == WorkInfo.State.RUNNING;
            // A periodic request goes back to ENQUEUED after its run, its next time moved on.
            boolean over = info.getState().isFinished()
                    || (info.getState() == WorkInfo.State.ENQUEUED
                        && (running || info.getNextScheduleTimeMillis() != before));
            if (over || System.currentTimeMillis() > deadline) return info;
            Thread.sleep(10);
        }
    }
}
