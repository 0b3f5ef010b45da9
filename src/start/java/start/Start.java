package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;

import androidx.work.WorkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app as the system would, under Robolectric.
 *
 *   mvn -q test -Dtest=Start -Dcalls=calls.txt
 *
 * Each line of the calls file is a plugin call, {@code Plugin.method {json options}}, sent through
 * the bridge the way the web page sends it; {@code #share FILE...} shares files to the app, as
 * another app's share sheet does; {@code #photo FILE} adds a photo to the camera roll;
 * {@code #contact NAME;PHONE} a contact; {@code #scan FILE.pdf} is what the person scans when the
 * scanner screen opens (else they back out of it); permission dialogs are allowed; {@code #work} lets WorkManager run the work that is due, as it
 * also does once every line has run. Each answer, toast and notice is printed.
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        List<String> lines = calls == null ? List.of() : Files.readAllLines(Path.of(calls));
        Host host = Host.start();
        System.out.println("plugins: " + host.plugins());
        for (String line : lines) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("//")) continue;
            System.out.println("> " + line);
            if (line.startsWith("#share")) {
                List<Uri> streams = new ArrayList<>();
                for (String path : line.substring("#share".length()).strip().split("\\s+")) {
                    streams.add(Uri.fromFile(new File(path).getAbsoluteFile()));
                }
                host.share(streams);
                toasts();
            } else if (line.startsWith("#photo ")) {
                File photo = new File(line.substring("#photo ".length()).strip());
                host.photos.add(photo.getName(), System.currentTimeMillis() / 1000, Files.readAllBytes(photo.toPath()));
            } else if (line.startsWith("#contact ")) {
                String[] contact = line.substring("#contact ".length()).split(";");
                host.contacts.add(contact[0].strip(), contact.length > 1 ? contact[1].strip() : null);
            } else if (line.startsWith("#scan ")) {
                host.scannedPdf = Files.readAllBytes(Path.of(line.substring("#scan ".length()).strip()));
            } else if (line.equals("#work")) {
                work(host);
            } else {
                int space = line.indexOf(' ');
                String target = space < 0 ? line : line.substring(0, space);
                int dot = target.indexOf('.');
                JSONObject answer = host.call(target.substring(0, dot), target.substring(dot + 1),
                        space < 0 ? "{}" : line.substring(space + 1));
                System.out.println(answer == null ? "  (no answer)"
                        : answer.optBoolean("success") ? "  resolved " + answer.optJSONObject("data")
                        : "  rejected " + answer.optJSONObject("error"));
            }
        }
        work(host);
    }

    private static void work(Host host) throws Exception {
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
