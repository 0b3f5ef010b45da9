package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.CompoundButton;

import androidx.work.WorkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.CardStandIn;
import stubs.NfcGatewayStandIn;

/**
 * The start: runs the app as the system would, under Robolectric.
 *
 *   mvn -q test -Dtest=Start -Dcalls=calls.example.txt
 *
 * Each line of the calls file is a plugin call, {@code Plugin.method {json options}}, sent through
 * the bridge the way the web page sends it, and its answer is printed (an answer that waits for
 * the person is printed when it comes). The other lines play the system and the person:
 * {@code #share FILE...} shares files to the app, as another app's share sheet does;
 * {@code #photo FILE} adds a photo to the camera roll; {@code #contact NAME;PHONE} a contact;
 * {@code #scan FILE.pdf} is what the person scans when the scanner screen opens (else they back
 * out of it); {@code #gateway can[,mrz]} starts the NFC gateway stand-in, points the app at it and
 * sets {@code ${link}} to a capture link it issued; {@code #link URL} opens a scanned link;
 * {@code #type HINT=VALUE}, {@code #tick LABEL}, {@code #click LABEL} and {@code #back} act on the
 * screen shown, {@code #card CAN} and {@code #passport NUMBER BIRTH EXPIRY} hold a document to
 * the phone, {@code #screen} prints it; {@code #work} lets WorkManager run the work that is due,
 * as it also does once every line has run. Permission dialogs are allowed.
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {
    private static final String MRZ = "IDFRAMARTIN<<LEA<<<<<<<<<<<<<<<<<<<<<<<<<<<<<9001011F3001011FRA<<<<<<<<<<<<<<<2";

    private final Map<String, String> pending = new LinkedHashMap<>();
    private final Map<String, String> variables = new LinkedHashMap<>();
    private Host host;
    private Activity screen;
    private NfcGatewayStandIn gateway;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        List<String> lines = calls == null ? List.of() : Files.readAllLines(Path.of(calls));
        host = Host.start();
        screen = host.activity;
        List<String> registered = new ArrayList<>();
        for (String name : host.plugins()) {
            if (!host.activity.getBridge().getPlugin(name).getInstance().getClass().getName().startsWith("com.getcapacitor.")) {
                registered.add(name);
            }
        }
        System.out.println("plugins registered by MainActivity: " + registered);
        try {
            for (String line : lines) {
                line = line.strip();
                for (Map.Entry<String, String> variable : variables.entrySet()) {
                    line = line.replace("${" + variable.getKey() + "}", variable.getValue());
                }
                if (line.isEmpty() || line.startsWith("//")) continue;
                System.out.println("> " + line);
                step(line);
                Activity opened = host.started();
                if (opened != null) screen = opened;
                answers(1000);
            }
            work();
            answers(1000);
        } finally {
            if (gateway != null) gateway.close();
        }
    }

    private void step(String line) throws Exception {
        String word = line.split("\\s+", 2)[0];
        String rest = line.substring(word.length()).strip();
        switch (word) {
            case "#share" -> {
                List<Uri> streams = new ArrayList<>();
                for (String path : rest.split("\\s+")) streams.add(Uri.fromFile(new File(path).getAbsoluteFile()));
                host.share(streams);
                toasts();
            }
            case "#photo" -> {
                File photo = new File(rest);
                host.photos.add(photo.getName(), System.currentTimeMillis() / 1000, Files.readAllBytes(photo.toPath()));
            }
            case "#contact" -> {
                String[] contact = rest.split(";");
                host.contacts.add(contact[0].strip(), contact.length > 1 ? contact[1].strip() : null);
            }
            case "#scan" -> host.scannedPdf = Files.readAllBytes(Path.of(rest));
            case "#gateway" -> {
                gateway = NfcGatewayStandIn.start(0, rest.split(","));
                System.setProperty("synobex.gateway.endpoint", gateway.endpoint());
                variables.put("link", "https://veridex.example/nfc-capture#" + gateway.issue());
                System.out.println("  gateway at " + gateway.endpoint() + ", link " + variables.get("link"));
            }
            case "#link" -> {
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(rest));
                var target = host.context.getPackageManager().resolveActivity(view, 0);
                System.out.println("  opened by " + (target == null ? "nothing" : target.activityInfo.name));
                if (target != null) {
                    view.setClassName(host.context, target.activityInfo.name);
                    screen = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), view)
                            .setup().get();
                }
                show();
            }
            case "#type" -> Host.find(screen, rest.substring(0, rest.indexOf('=')).strip())
                    .setText(rest.substring(rest.indexOf('=') + 1).strip());
            case "#tick" -> ((CompoundButton) Host.find(screen, rest)).setChecked(true);
            case "#click" -> {
                Host.find(screen, rest).performClick();
                show();
            }
            case "#back" -> {
                screen.onBackPressed();
                show();
            }
            case "#card" -> {
                CardStandIn.tap(screen, CardStandIn.Card.identityCard(rest, MRZ));
                show();
            }
            case "#passport" -> {
                String[] key = rest.split("\\s+");
                CardStandIn.tap(screen, CardStandIn.Card.passport(key[0], key[1], key[2], MRZ));
                show();
            }
            case "#screen" -> show();
            case "#work" -> work();
            default -> {
                int space = line.indexOf(' ');
                int dot = word.indexOf('.');
                String id = host.send(word.substring(0, dot), word.substring(dot + 1), space < 0 ? "{}" : rest);
                pending.put(id, word);
                answers(3000);
                if (pending.containsKey(id)) System.out.println("  (waiting for the person)");
            }
        }
    }

    /** Prints the answers that came in within {@code waitMs}. */
    private void answers(long waitMs) throws Exception {
        for (String id : new ArrayList<>(pending.keySet())) {
            JSONObject answer = host.await(id, waitMs);
            if (answer == null) continue;
            System.out.println("  " + pending.remove(id) + (answer.optBoolean("success")
                    ? " resolved " + answer.optJSONObject("data") : " rejected " + answer.optJSONObject("error")));
        }
    }

    /** Lets the app work until the screen stays the same, then prints it. */
    private void show() throws Exception {
        String last = null;
        for (int still = 0, i = 0; still < 50 && i < 1500; i++) {
            host.idle();
            Activity opened = host.started();
            if (opened != null) screen = opened;
            String now = Host.screen(screen);
            still = now.equals(last) ? still + 1 : 0;
            last = now;
            Thread.sleep(10);
        }
        for (Intent intent : host.outside) System.out.println("  the app opens " + intent.getDataString());
        host.outside.clear();
        System.out.println("  screen " + screen.getClass().getSimpleName() + ":");
        for (String text : last.split("\n")) System.out.println("    | " + text);
    }

    private void work() throws Exception {
        for (WorkInfo info : host.runDueWork()) {
            System.out.println("  work " + info.getTags() + ": " + info.getState());
        }
        toasts();
        NotificationManager manager = host.context.getSystemService(NotificationManager.class);
        for (Notification notice : shadowOf(manager).getAllNotifications()) {
            System.out.println("  notice: " + notice.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        manager.cancelAll();
    }

    private static void toasts() {
        if (ShadowToast.shownToastCount() > 0) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }
}
