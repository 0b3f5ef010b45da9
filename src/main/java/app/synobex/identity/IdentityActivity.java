/*
 * Runs one identity presence check on screen. onCreate claims the pending request named in the
 * intent extra, builds a scrolling column and starts a worker thread that runs PresenceFlow
 * through the AndroidPlatform callbacks. Each callback that needs the user posts a screen to the
 * main thread, then blocks the worker on a one-slot queue until a button, permission result, NFC
 * tag or back press offers an answer. The flow's outcome returns to the main thread through end,
 * and the finished flag lets end and onDestroy together call the integrator's callback at most
 * once.
 */
package app.synobex.identity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/** The flow, on screen. Integrator-facing API: {@link SynobexIdentity}. */
public final class IdentityActivity extends Activity {
    /**
     * Intent extra holding the request id created by SynobexIdentity.start, which take later
     * exchanges for the stored request.
     */
    static final String EXTRA_REQUEST = "app.synobex.identity.REQUEST";
    private static final int CAMERA_REQUEST = 41;
    /**
     * How long each capture prompt stays up; two steps plus the appended still step take about
     * 6000 ms.
     */
    private static final int STEP_MS = 2_000;

    /**
     * Sentinel offered by back press and the cancel buttons; readers compare it by identity to
     * tell it from a real answer.
     */
    private enum Cancelled {
        INSTANCE
    }

    /**
     * With capacity one, offer drops any answer that arrives while another still waits, so only
     * the first tap or tag result counts until the worker takes it.
     */
    private final BlockingQueue<Object> answers = new ArrayBlockingQueue<>(1);
    private LinearLayout content;
    private SynobexIdentity.Pending pending;
    private SessionKey key;
    private Thread worker;
    /**
     * Read and written only on the main thread, in end and onDestroy.
     */
    private boolean finished;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_SECURE keeps this window out of screenshots and the recent-apps preview.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // take removes the entry, so a second instance started with the same id gets null and
        // closes without calling any callback.
        pending = SynobexIdentity.take(getIntent().getStringExtra(EXTRA_REQUEST));
        if (pending == null) {
            finish();
            return;
        }

        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels: on a density 2.0 screen pad is 48.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        scroll.addView(content);
        setContentView(scroll);

        key = new SessionKey(getApplicationContext());
        PresenceFlow flow = new PresenceFlow(
                new PresenceClient(PresenceClient.PRODUCTION, new PinnedHttps()),
                new AndroidPlatform());
        String token = pending.sessionToken;
        // flow.run blocks while waiting for the user, so it must stay off the main thread; its
        // outcome comes back through runOnUiThread.
        worker = new Thread(
                () -> {
                    SynobexIdentity.Outcome outcome = flow.run(token);
                    runOnUiThread(() -> end(outcome));
                },
                "synobex-identity");
        worker.start();
    }

    @Override
    public void onBackPressed() {
        // offer wakes a worker blocked in await, and interrupt wakes one in sleep or another take.
        // super is not called, so the activity stays open until the flow returns and end finishes
        // it.
        answers.offer(Cancelled.INSTANCE);
        Thread t = worker;
        if (t != null) {
            t.interrupt();
        }
    }

    @Override
    protected void onDestroy() {
        Thread t = worker;
        if (t != null && t.isAlive()) {
            t.interrupt();
        }
        // If the activity dies before end has run, the integrator still gets one CANCELLED.
        if (!finished && pending != null) {
            finished = true;
            pending.callback.onFinished(SynobexIdentity.Outcome.CANCELLED);
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread once the worker's flow returns; skipped if onDestroy already
     * reported.
     */
    private void end(SynobexIdentity.Outcome outcome) {
        if (finished) {
            return;
        }
        finished = true;
        pending.callback.onFinished(outcome);
        finish();
    }

    // ---- UI, on the main thread ----

    private void show(String title, String body) {
        // Each screen replaces all views of the previous one.
        content.removeAllViews();
        TextView heading = new TextView(this);
        heading.setText(title);
        heading.setTextSize(22);
        content.addView(heading);
        if (body != null) {
            TextView text = new TextView(this);
            text.setText(body);
            text.setTextSize(16);
            content.addView(text);
        }
    }

    private Button button(int label, Runnable action) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(v -> action.run());
        content.addView(b);
        return b;
    }

    /**
     * Called on the worker thread. Clearing first stops a stale tap from answering this question;
     * the cancel sentinel becomes an InterruptedException, so cancelling ends the flow's wait.
     */
    private Object await(Runnable show) throws InterruptedException {
        answers.clear();
        runOnUiThread(show);
        Object answer = answers.take();
        if (answer == Cancelled.INSTANCE) {
            throw new InterruptedException("cancelled");
        }
        return answer;
    }

    /**
     * Reads the whole raw consent text in 4096-byte chunks; a read failure yields an empty array,
     * passed to PresenceConsent.notice as is.
     */
    private byte[] consentBytes() {
        try (InputStream in = getResources().openRawResource(R.raw.synobex_presence_consent_v3)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1; ) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        if (code == CAMERA_REQUEST) {
            // Goes into the queue that capture waits on; an empty results array counts as denied.
            answers.offer(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Every method here runs on the worker thread, so views are only touched inside runOnUiThread
     * blocks.
     */
    private final class AndroidPlatform implements PresenceFlow.Platform {

        @Override
        public boolean consent() throws InterruptedException {
            PresenceConsent.Notice notice = PresenceConsent.notice(consentBytes(), pending.merchantName);
            // With no notice the user is never asked, and consent is refused.
            if (notice == null) {
                return false;
            }
            Object answer = await(() -> {
                show(notice.title, notice.intro);
                for (String[] section : notice.sections) {
                    TextView head = new TextView(IdentityActivity.this);
                    head.setText(section[0]);
                    head.setTextSize(18);
                    content.addView(head);
                    TextView body = new TextView(IdentityActivity.this);
                    body.setText(section[1]);
                    content.addView(body);
                }
                // Both boxes are unticked: nothing about accepting is pre-agreed.
                List<CheckBox> boxes = new ArrayList<>();
                for (String[] box : notice.boxes) {
                    CheckBox cb = new CheckBox(IdentityActivity.this);
                    cb.setText(box[1]);
                    content.addView(cb);
                    boxes.add(cb);
                }
                // Continue answers true only when the first two boxes are both ticked.
                Button accept = button(R.string.synobex_continue,
                        () -> answers.offer(boxes.get(0).isChecked() && boxes.get(1).isChecked()));
                // Starts disabled; each box's listener re-enables it only while the first two
                // boxes are both checked.
                accept.setEnabled(false);
                for (CheckBox cb : boxes) {
                    cb.setOnCheckedChangeListener((unused, unused2) ->
                            accept.setEnabled(boxes.get(0).isChecked() && boxes.get(1).isChecked()));
                }
                TextView refusal = new TextView(IdentityActivity.this);
                refusal.setText(notice.refusal);
                content.addView(refusal);
                button(R.string.synobex_refuse, () -> answers.offer(false));
            });
            // Any answer other than Boolean.TRUE, including false from Refuse, counts as no
            // consent.
            return Boolean.TRUE.equals(answer);
        }

        @Override
        public String packageName() {
            return getPackageName();
        }

        @Override
        public byte[] publicKey() throws Exception {
            return key.publicKey();
        }

        @Override
        public byte[] sign(byte[] message) throws Exception {
            return key.sign(message);
        }

        @Override
        public void discardKey() {
            key.discard();
        }

        @Override
        public String integrityToken(String requestHash) throws Exception {
            return PlayIntegrity.token(getApplicationContext(), requestHash);
        }

        @Override
        public ChipAccess askChipAccess(String mode) throws InterruptedException {
            // Shows the form again until ChipAccess accepts the input; Cancel leaves the loop by
            // the InterruptedException thrown from await.
            while (true) {
                String[] fields = (String[]) await(() -> {
                    if ("can".equals(mode)) {
                        show(getString(R.string.synobex_can_title), getString(R.string.synobex_can_hint));
                        EditText can = field(
                                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, null);
                        button(R.string.synobex_continue, () ->
                                answers.offer(new String[] { can.getText().toString() }));
                    } else {
                        show(getString(R.string.synobex_mrz_title), null);
                        EditText number = field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
                                getString(R.string.synobex_mrz_number));
                        EditText born = field(InputType.TYPE_CLASS_NUMBER, getString(R.string.synobex_mrz_birth));
                        EditText expiry = field(InputType.TYPE_CLASS_NUMBER, getString(R.string.synobex_mrz_expiry));
                        button(R.string.synobex_continue, () -> answers.offer(new String[] {
                                number.getText().toString(),
                                born.getText().toString(),
                                expiry.getText().toString()
                        }));
                    }
                    button(R.string.synobex_cancel, () -> answers.offer(Cancelled.INSTANCE));
                });
                try {
                    // One field came from the CAN form, three from the MRZ form (number, birth,
                    // expiry).
                    return fields.length == 1
                            ? ChipAccess.can(fields[0])
                            : ChipAccess.mrz(fields[0], fields[1], fields[2]);
                } catch (ChipException mistyped) {
                    // Ask again, and say nothing about the entered values.
                }
            }
        }

        private EditText field(int inputType, String hint) {
            EditText edit = new EditText(IdentityActivity.this);
            edit.setInputType(inputType);
            // kept out of autofill
            edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            if (hint != null) {
                edit.setHint(hint);
            }
            content.addView(edit);
            return edit;
        }

        @Override
        public ChipReader.Reading readChip(ChipAccess access, byte[] nonce)
                throws ChipException, InterruptedException {
            // Without an enabled NFC adapter the user sees a message and the flow gets a TRANSPORT
            // error.
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(IdentityActivity.this);
            if (adapter == null || !adapter.isEnabled()) {
                runOnUiThread(() -> show(getString(R.string.synobex_nfc_title),
                        getString(R.string.synobex_nfc_missing)));
                throw new ChipException(ChipException.Kind.TRANSPORT);
            }
            // Cleared before reader mode starts, so only this scan's tag result or Cancel can
            // answer.
            answers.clear();
            runOnUiThread(() -> {
                show(getString(R.string.synobex_nfc_title), getString(R.string.synobex_nfc_text));
                button(R.string.synobex_cancel, () -> answers.offer(Cancelled.INSTANCE));
                // The tag callback does the whole chip read and offers its result, a Reading or a
                // ChipException, to the waiting worker.
                adapter.enableReaderMode(IdentityActivity.this,
                        tag -> answers.offer(read(tag, access, nonce)),
                        NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                                | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                        null);
            });
            try {
                Object answer = answers.take();
                if (answer == Cancelled.INSTANCE) {
                    // Cancelling during the scan yields null instead of an exception.
                    return null;
                }
                if (answer instanceof ChipException) {
                    throw (ChipException) answer;
                }
                return (ChipReader.Reading) answer;
            } finally {
                // Reader mode is turned off on every exit, including interruption by back press.
                runOnUiThread(() -> adapter.disableReaderMode(IdentityActivity.this));
            }
        }

        /**
         * Returns failures as values so they can travel through the answers queue; the transport
         * is closed whether reading succeeds or not.
         */
        private Object read(Tag tag, ChipAccess access, byte[] nonce) {
            IsoDep dep = IsoDep.get(tag);
            if (dep == null) {
                return new ChipException(ChipException.Kind.UNSUPPORTED_CHIP);
            }
            IsoDepTransport transport = null;
            try {
                transport = new IsoDepTransport(dep);
                return new ChipReader().read(access, nonce, transport, Pace.Keys.RANDOM);
            } catch (ChipException e) {
                return e;
            } catch (IOException e) {
                return new ChipException(ChipException.Kind.TRANSPORT);
            } finally {
                if (transport != null) {
                    transport.close();
                }
            }
        }

        @Override
        public PresenceFlow.Capture capture(List<String> steps) throws Exception {
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                answers.clear();
                runOnUiThread(() -> requestPermissions(
                        new String[] { Manifest.permission.CAMERA }, CAMERA_REQUEST));
                // The answer comes from onRequestPermissionsResult; a back press offers the cancel
                // sentinel, which also yields null.
                Object granted = answers.take();
                if (granted == Cancelled.INSTANCE || !Boolean.TRUE.equals(granted)) {
                    return null;
                }
            }
            FrontCamera camera = new FrontCamera();
            try {
                camera.start(getApplicationContext());

                long start = SystemClock.elapsedRealtime();
                List<PresenceEvidence.StepTiming> timings = new ArrayList<>();
                // Copies the steps and appends a final still step.
                List<String> all = new ArrayList<>(steps);
                all.add("still");
                for (String step : all) {
                    // Milliseconds since capture began; with STEP_MS at 2000 the second step
                    // begins near 2000.
                    int began = (int) (SystemClock.elapsedRealtime() - start);
                    runOnUiThread(() -> show(getString(R.string.synobex_capture_title), prompt(step)));
                    Thread.sleep(STEP_MS);
                    // The still step gets no timing entry, yet its time counts in duration.
                    if (!"still".equals(step)) {
                        timings.add(new PresenceEvidence.StepTiming(
                                step, began, (int) (SystemClock.elapsedRealtime() - start)));
                    }
                }
                // Total time of all steps, about 6000 ms for two steps plus still.
                int duration = (int) (SystemClock.elapsedRealtime() - start);

                // stays just under the measured duration
                PresenceEvidence.Selfie selfie = camera.stop(duration - 1);
                runOnUiThread(() -> show(getString(R.string.synobex_sending), null));
                // No selfie means no capture, and null goes back to the flow.
                if (selfie == null) {
                    return null;
                }
                return new PresenceFlow.Capture(timings, duration, selfie);
            } finally {
                // Runs on every exit, including an interrupt during sleep.
                camera.discard();
            }
        }

        /**
         * Names not listed, including still, fall back to the still prompt.
         */
        private String prompt(String step) {
            switch (step) {
                case "look_up": return getString(R.string.synobex_step_look_up);
                case "look_down": return getString(R.string.synobex_step_look_down);
                case "turn_left": return getString(R.string.synobex_step_turn_left);
                case "turn_right": return getString(R.string.synobex_step_turn_right);
                case "blink": return getString(R.string.synobex_step_blink);
                default: return getString(R.string.synobex_step_still);
            }
        }
    }
}
