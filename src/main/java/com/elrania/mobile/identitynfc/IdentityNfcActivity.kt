/*
 * Runs one chip read of an identity document on this phone. A link in the launching intent yields
 * a capability, and a background discovery with that capability returns the accepted access keys
 * and the consent text. After the user types a key and consents, an Attempt opens a reading, waits
 * for a tag in NFC reader mode and hands the card to that reading on the single worker thread.
 * Screen state changes only on the main thread: worker and NFC callbacks post back through the
 * main Handler and first check that their attempt or discovery is still current. Pausing,
 * destroying, NFC being switched off or the reading's deadline stops the attempt and wipes its
 * key; a completed read may offer a time-limited continuation link for a browser.
 */
package com.elrania.mobile.identitynfc

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.ActionMode
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import app.synobex.nfc.android.RelayLoop

import java.io.IOException
import java.util.Arrays
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * As a ReaderCallback this activity gets onTagDiscovered on a binder thread, not the main thread.
 * That is why attempt and waitingTag are volatile and the per-attempt flags are atomic.
 */
class IdentityNfcActivity : AppCompatActivity(), NfcAdapter.ReaderCallback {

    /**
     * State of one read, shared by the main thread, the NFC callback thread and the worker. key
     * holds the typed access key; finish and stopAttempt overwrite it with zero characters once
     * the attempt ends.
     */
    private class Attempt(
        val capability: String,
        val key: CharArray,
        val gateway: SynobexGateway,
        val video: Boolean,
    ) {
        /**
         * Set by readCard before connect and cleared after close, so stopAttempt on the main
         * thread can close a card that the worker is using.
         */
        @Volatile var card: IsoDep? = null
        /**
         * Becomes true on the main thread only after the reading opened without failure. Until
         * then, onTagDiscovered parks tags in waitingTag instead of reading them.
         */
        @Volatile var ready = false
        @Volatile var touching = false
        /**
         * The reading's clock is elapsedRealtime, so its deadline is compared against
         * SystemClock.elapsedRealtime() in finish and scheduleExpiry.
         */
        val reading = ChipReading(gateway, SystemClock::elapsedRealtime)

        /**
         * Allows one readCard per attempt. onTagDiscovered sets it, and readCard clears it when
         * the chip could not be reached, so a later tag can try again.
         */
        val claimed = AtomicBoolean()
        /**
         * Makes release act once per attempt, even if both stopAttempt and the end of the opening
         * call it.
         */
        val released = AtomicBoolean()
    }

    /**
     * Every state change and view update is posted here. The EXPIRY and HANDOFF tokens let those
     * two kinds of pending callbacks be removed without touching the others.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread, so discovery, opening a reading and reading a card run one at a time, in
     * submission order.
     */
    private val work: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Remote cancellations run here so they never queue behind a card read on the worker. There
     * are no core threads and at most one thread, which stops after 10 s idle. Up to four tasks
     * wait in the queue; DiscardPolicy drops any further task without throwing.
     */
    private val cancellations = ThreadPoolExecutor(
        0,
        1,
        10,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(4),
        ThreadPoolExecutor.DiscardPolicy(),
    )
    /**
     * Holds the continuation link after a completed read until its deadline. onPause and
     * forgetLink clear it.
     */
    private val handoff = VideoHandoff()
    /**
     * onPause records the time with left, onResume asks back whether the link must be forgotten,
     * and a newly received link calls reset.
     */
    private val away = AwayLimit()

    private var adapter: NfcAdapter? = null

    /**
     * The capability taken from the received link. Null means no verification is pending, and
     * discover and begin then do nothing.
     */
    private var capability: String? = null
    /**
     * Result of a successful discovery: the accepted keys, the consent text and the session. The
     * start button needs it, and it must contain the chosen key.
     */
    private var reader: SynobexGateway.Reader? = null
    /**
     * Last completed read. It is shown in the result box until a new attempt or forgetLink clears
     * it.
     */
    private var result: ReadOutcome.Completed? = null

    /**
     * Gateway of the discovery in flight. Its callback compares itself against this field and
     * drops its result once the field has moved on.
     */
    private var discovery: SynobexGateway? = null
    /**
     * Set when discovery failed with a failure that keeps the link; while set, render offers the
     * retry button.
     */
    private var discoveryFailed = false

    /**
     * Read from the NFC thread in onTagDiscovered and written on the main thread, hence volatile.
     */
    @Volatile
    private var attempt: Attempt? = null

    /**
     * Key type the user will type. It defaults to CAN and is set by firstKey after discovery and
     * by the radio buttons.
     */
    private var access = Access.CAN

    /**
     * A tag seen before the attempt was ready. begin replays it once the opening succeeds.
     * readCard also parks the tag it just read, and disarming the reader or switching NFC off
     * drops it.
     */
    @Volatile
    private var waitingTag: Tag? = null

    /**
     * True only after enableReaderMode returned normally. armReader uses it to avoid enabling
     * twice, and disarmReader to disable only when enabled.
     */
    private var readerEnabled = false
    private var resumed = false

    private var listening = false
    /**
     * Registered only while resumed. When the adapter reports enabled, the reader is armed again.
     * In any other state the reader is marked off and any attempt stops with a message.
     */
    private val nfcState = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (adapter?.isEnabled == true) {
                armReader()
                render()
                return
            }

            // Marking the reader off lets armReader enable reader mode again when NFC comes back.
            readerEnabled = false
            waitingTag = null
            if (attempt != null) {
                stopAttempt("Le NFC a été désactivé : la lecture est arrêtée. $NO_APPROVAL")
            } else {
                render()
            }
        }
    }

    /**
     * All views are created in code by build(). render, say and clearFields check isInitialized
     * because they can run before build.
     */
    private lateinit var intro: TextView
    private lateinit var notice: TextView
    private lateinit var settings: Button
    private lateinit var form: LinearLayout
    private lateinit var keyBox: LinearLayout
    private lateinit var accessChoice: RadioGroup
    private lateinit var chooseCan: RadioButton
    private lateinit var chooseMrz: RadioButton
    private lateinit var canBox: LinearLayout
    private lateinit var can: EditText
    private lateinit var mrzBox: LinearLayout
    private lateinit var documentNumber: EditText
    private lateinit var birthDate: EditText
    private lateinit var expiryDate: EditText
    private lateinit var consentText: TextView
    private lateinit var consent: CheckBox
    private lateinit var retry: Button
    private lateinit var start: Button
    private lateinit var cancel: Button
    private lateinit var progress: ProgressBar
    private lateinit var status: TextView
    private lateinit var resultBox: LinearLayout
    private lateinit var dataSignature: TextView
    private lateinit var chipAuthentication: TextView
    private lateinit var documentRead: TextView
    private lateinit var continueVideo: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null instead of the saved state keeps any earlier view state from being
        // restored.
        super.onCreate(null)
        // FLAG_SECURE keeps typed keys out of screenshots and screen recordings. From API 33 the
        // recents thumbnail is disabled as well.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setRecentsScreenshotEnabled(false)
        }

        adapter = NfcAdapter.getDefaultAdapter(this)
        build()
        // A non-null bundle means the activity was recreated. onSaveInstanceState stored nothing,
        // so the link is dropped and the user is sent back to the QR code.
        if (savedInstanceState == null) {
            receive(intent)
        } else {
            // The data is cleared so the same link is not taken up again later.
            intent?.data = null
            say(
                "Pour votre sécurité, la vérification a été effacée. Reprenez " +
                    "depuis le QR code affiché par Numid.",
            )
        }
        render()
    }

    /**
     * While a read runs, a new link is dropped along with its data. Otherwise typed keys and
     * consent are cleared before the new link replaces the old one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (attempt != null) {
            intent.data = null
            say("Une lecture est déjà en cours : le nouveau lien a été ignoré.")
            return
        }
        clearFields()
        receive(intent)
        render()
    }

    /**
     * resumed is set first because armReader and discover do nothing while it is false. The away
     * check runs before discover so that a link that has to be forgotten never starts a discovery.
     */
    override fun onResume() {
        super.onResume()
        resumed = true
        if (away.back(SystemClock.elapsedRealtime())) {
            forgetLink()
            say(
                "Pour votre sécurité, le lien a été effacé pendant votre " +
                    "absence. Reprenez depuis le QR code affiché par Numid.",
            )
        }
        listen()
        armReader()
        discover()
        render()
    }

    /**
     * resumed is cleared first, so callbacks posted afterwards see the screen as gone. The attempt
     * is stopped, discovery abandoned, typed keys and the handoff wiped, and reader mode and the
     * broadcast receiver removed. The time of leaving goes to away.
     */
    override fun onPause() {
        resumed = false
        if (attempt != null) {
            stopAttempt(
                "Lecture interrompue en quittant l’écran. Recommencez " +
                    "quand vous êtes prêt. $NO_APPROVAL",
            )
        }
        abandonDiscovery()
        clearFields()

        handoff.clear()
        disarmReader()
        unlisten()
        away.left(SystemClock.elapsedRealtime())
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The bundle is emptied after super has filled it, so no view state (including typed
        // fields) is saved.
        outState.clear()
    }

    /**
     * stopAttempt runs while the main handler still works, so any lease is released. After that
     * every pending post, including expiry and handoff renders, is removed. shutdownNow interrupts
     * the worker. shutdown still lets queued remote cancellations run.
     */
    override fun onDestroy() {
        stopAttempt(null)
        forgetLink()
        main.removeCallbacksAndMessages(null)
        work.shutdownNow()
        cancellations.shutdown()
        super.onDestroy()
    }

    /**
     * The link is read from the intent's data string, and the data is then cleared so the intent
     * yields it only once. An invalid link leaves the current capability in place. A valid one
     * first forgets the previous link, result and handoff. With no NFC adapter the status stays
     * empty, because render's notice already explains why nothing can happen. Discovery starts
     * here only when resumed; otherwise onResume starts it.
     */
    private fun receive(intent: Intent?) {
        val link = intent?.dataString
        intent?.data = null
        if (link == null) return

        val received = CaptureLink.capability(link)
        if (received == null) {
            say(
                "Ce lien n’est pas un lien de lecture valable. Reprenez depuis le " +
                    "QR code affiché par Numid.",
            )
            return
        }
        forgetLink()
        capability = received
        away.reset()
        say(if (adapter == null) {
            ""
        } else {
            "Lien reçu. Préparation de la lecture…"
        })
        if (resumed) {
            discover()
        }
    }

    private fun forgetLink() {
        abandonDiscovery()
        capability = null
        reader = null
        discoveryFailed = false
        result = null
        handoff.clear()
    }

    /**
     * Needs a capability, the resumed screen, an NFC adapter, and no reader, discovery or attempt
     * yet. Each call gets its own gateway. Exceptions from discover() become null, and lastFailure
     * is read before forget() so the failure can still be reported.
     */
    private fun discover() {
        val ticket = capability ?: return
        if (!resumed || reader != null || discovery != null || attempt != null || adapter == null) return

        val gateway = SynobexGateway(ticket)
        discovery = gateway
        discoveryFailed = false
        try {
            work.execute {
                val found = try {
                    gateway.discover()
                } catch (_: Exception) {
                    null
                }
                val reason = gateway.lastFailure
                gateway.forget()
                main.post {
                    // A newer discover call or abandonDiscovery replaced this gateway, so its
                    // result is stale.
                    if (discovery != gateway) return@post
                    discovery = null
                    // The discovery is over either way, but a result for a link that has since
                    // changed is dropped.
                    if (capability != ticket) return@post

                    if (found != null) {
                        reader = found
                        access = firstKey(found)
                        (if (access == Access.MRZ) chooseMrz else chooseCan).isChecked = true
                        say(
                            when {
                                found.keys.size > 1 ->
                                    "Lien reçu. Choisissez la clé de votre pièce — le CAN pour la carte " +
                                        "d’identité, la bande MRZ pour un passeport ou un titre de séjour —, " +
                                        "puis donnez votre accord."
                                access == Access.MRZ ->
                                    "Lien reçu. Saisissez les éléments de la bande MRZ de votre pièce, " +
                                        "puis donnez votre accord."
                                else ->
                                    "Lien reçu. Saisissez le CAN imprimé sur votre carte, puis donnez " +
                                        "votre accord."
                            },
                        )
                    } else {
                        // A failure whose keepsLink is false forgets the capability; otherwise the
                        // link stays and the retry button appears.
                        val failure = ReadOutcome.failure(reason)
                        if (!failure.keepsLink) {
                            forgetLink()
                        } else {
                            discoveryFailed = true
                        }
                        say(Messages.of(failure))
                    }
                    render()
                }
            }
        } catch (_: RejectedExecutionException) {
            // The worker is shut down, so the gateway is forgotten and no discovery counts as
            // running.
            discovery = null
            gateway.forget()
        }
    }

    /**
     * MRZ wins only if the session prefers it and it is offered; otherwise CAN if offered, else
     * the first key. Example: keys MRZ and CAN without an MRZ preference give CAN.
     */
    private fun firstKey(found: SynobexGateway.Reader): Access = when {
        found.session.prefersMrz() && found.keys.contains(Access.MRZ) -> Access.MRZ
        found.keys.contains(Access.CAN) -> Access.CAN
        else -> found.keys.first()
    }

    /**
     * Setting discovery to null makes the pending callback fail its discovery != gateway check, so
     * its result is dropped.
     */
    private fun abandonDiscovery() {
        discovery?.forget()
        discovery = null
    }

    /**
     * Returns without a message when the link, adapter, reader, screen or NFC is not ready, or
     * when an attempt already runs. A missing consent or a malformed key gives a message. The key
     * is built from the fields into a CharArray, which is null when malformed.
     */
    private fun begin() {
        val ticket = capability ?: return
        val nfc = adapter ?: return
        val found = reader ?: return
        if (!resumed || attempt != null || !nfc.isEnabled) return
        if (!consent.isChecked) {
            say("Votre accord est nécessaire avant la lecture.")
            return
        }
        val key = when (access) {
            Access.CAN -> AccessKeys.can(can.text)
            Access.MRZ -> AccessKeys.mrz(
                documentNumber.text,
                birthDate.text,
                expiryDate.text,
            )
        }
        if (key == null) {
            say(
                when (access) {
                    Access.CAN ->
                        "Saisissez les six chiffres du CAN, sans code PIN."

                    Access.MRZ ->
                        "Saisissez le numéro du document (lettres et chiffres, 9 au plus) et les deux " +
                            "dates au format AAMMJJ, tels qu’ils figurent dans la bande MRZ."
                },
            )
            return
        }

        // The fields are cleared once the key has been copied, so the key lives only in run.key
        // until it is wiped.
        clearFields()
        result = null
        handoff.clear()
        val run = Attempt(
            capability = ticket,
            key = key,
            gateway = SynobexGateway(ticket, found.consent, access),
            video = !found.session.chipOnly(),
        )
        attempt = run
        say("Préparation de la lecture…")
        // Expiry is scheduled before the opening finishes, so a slow opening still ends at the
        // deadline. It is rescheduled after a successful opening, using the deadline as it stands
        // then.
        scheduleExpiry(run)
        render()

        try {
            work.execute {
                // open() runs on the worker and returns a failure, or null on success.
                val failure = run.reading.open()
                main.post {
                    // An attempt stopped while it was opening is released once the opening ends.
                    if (attempt != run) {
                        release(run)
                        return@post
                    }
                    if (failure != null) {
                        finish(run, failure)
                        return@post
                    }
                    run.ready = true
                    scheduleExpiry(run)
                    say(
                        if (access == Access.MRZ) {
                            "Posez la pièce à plat contre le dos du téléphone — un passeport par sa " +
                                "couverture ou par la page de la photo, selon le modèle — et gardez-la " +
                                "immobile jusqu’au résultat."
                        } else {
                            "Posez la carte à plat contre le dos du téléphone et gardez-la immobile " +
                                "jusqu’au résultat."
                        },
                    )
                    render()
                    // A tag that arrived while the reading was opening is read now instead of
                    // waiting for another touch.
                    val detected = waitingTag
                    if (detected != null) {
                        waitingTag = null
                        onTagDiscovered(detected)
                    }
                }
            }
        } catch (_: RejectedExecutionException) {
            // The worker is shut down; the attempt is dropped before any opening ran.
            stopAttempt(null)
        }
    }

    /**
     * Runs on the NFC thread. Without a ready attempt the tag is parked, and the hint is posted
     * only when no attempt exists, a link is pending and the screen is resumed.
     */
    override fun onTagDiscovered(tag: Tag) {
        val run = attempt
        if (run == null || !run.ready) {
            waitingTag = tag
            main.post {
                if (attempt == null && capability != null && resumed) {
                    say(
                        "Pièce détectée. Saisissez sa clé d’accès, donnez votre accord, puis appuyez sur " +
                            "« Lire la puce ».",
                    )
                }
            }
            return
        }
        // A second tag while this attempt already claimed one is ignored.
        if (!run.claimed.compareAndSet(false, true)) return
        try {
            work.execute { readCard(run, tag) }
        } catch (_: RejectedExecutionException) {
            run.claimed.set(false)
        }
    }

    /**
     * Runs on the worker. run.card is set before connect so stopAttempt can close the card
     * mid-read. Failures before the read unclaim the attempt, so the user can present the document
     * again.
     */
    private fun readCard(run: Attempt, tag: Tag) {
        val iso = IsoDep.get(tag)
        // A null IsoDep means the tag does not speak ISO-DEP, so it cannot be read here.
        if (iso == null) {
            run.claimed.set(false)
            main.post {
                if (attempt == run) {
                    say(
                        "Cette carte n’a pas de puce compatible. Posez " +
                            "${documents()}.",
                    )
                }
            }
            return
        }

        run.card = iso
        try {
            if (run.reading.cancelled) return
            iso.connect()
            // The 10 s timeout applies to each transceive with the chip.
            iso.timeout = 10_000
        } catch (_: Exception) {
            close(iso)
            run.card = null
            run.claimed.set(false)
            main.post {
                if (attempt == run) {
                    say(
                        "La pièce n’a pas pu être jointe. Retirez-la, puis " +
                            "reposez-la à plat contre le dos du téléphone.",
                    )
                }
            }
            return
        }

        run.touching = true
        main.post {
            if (attempt == run) {
                say("Lecture en cours… Gardez la pièce immobile.")
                render()
            }
        }
        // The card is closed and detached whether read returns or throws.
        val outcome = try {
            run.reading.read(IsoDepCard(iso), run.key)
        } finally {
            close(iso)
            run.card = null
        }
        // The tag is parked again, so a new attempt started while the document stays on the phone
        // reads it once its reading has opened.
        waitingTag = tag
        main.post { finish(run, outcome) }
    }

    /**
     * Ignores a run that is no longer current, for example one already stopped or expired. Either
     * way the attempt is cleared, pending expiry removed and the key wiped before the outcome is
     * handled.
     */
    private fun finish(run: Attempt, outcome: ReadOutcome) {
        if (attempt != run) return
        attempt = null
        main.removeCallbacksAndMessages(EXPIRY)
        Arrays.fill(run.key, '\u0000')
        when (outcome) {
            is ReadOutcome.Completed -> {
                result = outcome
                if (outcome.confirmsRead) {
                    status.performHapticFeedback(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            HapticFeedbackConstants.CONFIRM
                        } else {
                            HapticFeedbackConstants.VIRTUAL_KEY
                        },
                    )
                }
                // After a completed read only the gateway is forgotten; release and remote
                // cancellation happen only on failure.
                run.gateway.forget()
                val until = run.reading.deadline
                // postAtTime uses the uptime clock, so the remaining elapsedRealtime span is added
                // to uptimeMillis. Example: a deadline 30 000 ms away renders at uptime now + 30
                // 001.
                if (run.video && SystemClock.elapsedRealtime() < until) {
                    handoff.offer(run.capability, until)
                    // Render again just after the handoff deadline so the button disappears.
                    main.postAtTime(
                        { render() },
                        HANDOFF,
                        SystemClock.uptimeMillis() +
                            (until - SystemClock.elapsedRealtime()) + 1,
                    )
                }
            }

            is ReadOutcome.Failed -> {
                // A failed read is cancelled locally and its lease released. The link is kept only
                // when the failure says so.
                run.reading.cancel()
                release(run)
                if (!outcome.failure.keepsLink) forgetLink()
            }
        }
        say(Messages.of(outcome, run.video))
        render()
    }

    /**
     * attempt is cleared first, so callbacks already posted for this run see attempt != run and
     * stand down. The reading is cancelled, the key wiped and the card closed. It renders even
     * when no attempt was active, with or without a message.
     */
    private fun stopAttempt(message: String?) {
        val active = attempt
        attempt = null
        main.removeCallbacksAndMessages(EXPIRY)
        active?.let {
            it.reading.cancel()
            Arrays.fill(it.key, '\u0000')
            close(it.card)
            it.card = null
            // A lease only exists once the reading was opened; without one the gateway is released
            // through release once the opening ends.
            if (it.reading.lease != null) release(it)
        }
        if (message != null) say(message)
        render()
    }

    /**
     * Without a lease there is nothing to cancel remotely, so only the gateway is forgotten. With
     * one, the remote cancel and then forget run on the cancellations executor; if that executor
     * is shut down, only forget runs.
     */
    private fun release(run: Attempt) {
        // Release each attempt's lease at most once.
        if (!run.released.compareAndSet(false, true)) return
        val lease = run.reading.lease
        if (lease == null) {
            run.gateway.forget()
            return
        }
        try {
            cancellations.execute {
                run.gateway.cancelRemotely(lease)
                run.gateway.forget()
            }
        } catch (_: RejectedExecutionException) {
            run.gateway.forget()
        }
    }

    /**
     * The EXPIRY token keeps only one expiry pending. The delay is at least 1 ms: a deadline 5 000
     * ms in the past still schedules the stop 1 ms later. The stop only applies if the same run is
     * still current.
     */
    private fun scheduleExpiry(run: Attempt) {
        main.removeCallbacksAndMessages(EXPIRY)
        val delay = maxOf(
            1L,
            run.reading.deadline - SystemClock.elapsedRealtime(),
        )
        main.postAtTime(
            {
                if (attempt == run) stopAttempt(Messages.of(ReadOutcome.Failure.EXPIRED))
            },
            EXPIRY,
            SystemClock.uptimeMillis() + delay,
        )
    }

    /**
     * take() hands out the link only while it is still valid at the given time. Once a browser
     * opens, the link is forgotten and the activity finishes; if none can open, the screen stays.
     */
    private fun continueVideo() {
        val link = handoff.take(SystemClock.elapsedRealtime())
        if (link == null) {
            say("Le lien de continuation a expiré. Ouvrez de nouveau votre vérification depuis Numid.")
            render()
            return
        }
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    .addCategory(Intent.CATEGORY_BROWSABLE),
            )
            forgetLink()
            finish()
        } catch (_: ActivityNotFoundException) {
            say(
                "Aucun navigateur n’a pu s’ouvrir. Ouvrez de nouveau votre " +
                    "vérification depuis Numid.",
            )
            render()
        }
    }

    /**
     * Tries NFC settings, then wireless settings, then a message, for devices lacking either
     * screen.
     */
    private fun openNfcSettings() {
        try {
            startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
        } catch (_: ActivityNotFoundException) {
            try {
                startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
            } catch (_: ActivityNotFoundException) {
                say(
                    "Activez le NFC dans les réglages du téléphone, " +
                        "puis revenez ici.",
                )
            }
        }
    }

    /**
     * Arms only while resumed with NFC enabled and not already armed. The presence check runs
     * every 250 ms. If enableReaderMode throws, readerEnabled stays false, so the next resume or
     * NFC-on broadcast tries again.
     */
    private fun armReader() {
        if (adapter == null || !resumed || readerEnabled || adapter?.isEnabled != true) return
        val options = Bundle().apply { putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250) }
        try {
            adapter?.enableReaderMode(this, this, READER_FLAGS, options)
            readerEnabled = true
        } catch (_: RuntimeException) {
            readerEnabled = false
        }
    }

    /**
     * Also drops any parked tag, since it belongs to a reader session that ended.
     */
    private fun disarmReader() {
        if (readerEnabled) {
            try {
                adapter?.disableReaderMode(this)
            } catch (_: RuntimeException) {
            }
        }
        readerEnabled = false
        waitingTag = null
    }

    /**
     * Exported because the adapter state broadcast comes from the system NFC service outside this
     * app. Without an adapter nothing is registered.
     */
    private fun listen() {
        if (listening || adapter == null) return
        ContextCompat.registerReceiver(
            this,
            nfcState,
            IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED,
        )
        listening = true
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that case is ignored.
     */
    private fun unlisten() {
        if (!listening) return
        try {
            unregisterReceiver(nfcState)
        } catch (_: IllegalArgumentException) {
        }
        listening = false
    }

    /**
     * Empties every key field and unchecks consent, whichever key type is shown.
     */
    private fun clearFields() {
        if (!::consent.isInitialized) return
        arrayOf(can, documentNumber, birthDate, expiryDate).forEach { it.setText("") }
        consent.isChecked = false
    }

    private fun say(message: String) {
        if (::status.isInitialized) status.text = message
    }

    /**
     * The document wording widens to passports and residence permits only when the discovered keys
     * include MRZ.
     */
    private fun documents(): String =
        if (reader?.keys?.contains(Access.MRZ) == true) {
            "votre pièce d’identité à puce : carte d’identité délivrée depuis 2021, " +
                "passeport biométrique ou titre de séjour"
        } else {
            "votre carte d’identité française au format carte, délivrée depuis 2021"
        }

    /**
     * Checks only the shape of the typed key, to enable the start button; begin still builds the
     * key and may reject it.
     */
    private fun keyTyped(): Boolean = when (access) {
        Access.CAN -> AccessKeys.isCan(can.text)
        Access.MRZ -> AccessKeys.isDocumentNumber(documentNumber.text) &&
            AccessKeys.isMrzDate(birthDate.text) &&
            AccessKeys.isMrzDate(expiryDate.text)
    }

    /**
     * Rebuilds visibility and text from the current state alone, so it may run any number of times
     * after any change.
     */
    private fun render() {
        if (!::form.isInitialized) return

        val nfc = adapter
        val reading = attempt != null
        intro.text =
            "La lecture est effectuée dans Numid avec le service Synobex. Elle nécessite " +
                "${documents()}, et une connexion réseau."
        // The first matching case wins: no NFC adapter, then NFC off, then nothing pending.
        notice.text = when {
            nfc == null ->
                "Ce téléphone n’a pas de lecteur NFC : il ne peut pas lire " +
                    "la puce d’une pièce d’identité."

            !nfc.isEnabled ->
                "Le NFC est désactivé. Activez-le dans les réglages du " +
                    "téléphone, puis revenez ici."

            capability == null && result == null && !reading ->
                "Aucune vérification en attente. Scannez avec ce téléphone " +
                    "le QR code de la vérification Numid affiché sur votre ordinateur."

            else -> ""
        }
        notice.visibility = if (notice.text.isEmpty()) GONE else VISIBLE
        settings.visibility = if (nfc != null && !nfc.isEnabled) VISIBLE else GONE
        form.visibility = if (nfc != null && (capability != null || reading)) VISIBLE else GONE

        val served = reader
        keyBox.visibility = if (served != null) VISIBLE else GONE
        if (served != null) {
            accessChoice.visibility = if (served.keys.size > 1) VISIBLE else GONE
            chooseCan.isEnabled = !reading && served.keys.contains(Access.CAN)
            chooseMrz.isEnabled = !reading && served.keys.contains(Access.MRZ)
            consentText.text = served.consent.text
        }
        canBox.visibility = if (access == Access.CAN) VISIBLE else GONE
        mrzBox.visibility = if (access == Access.MRZ) VISIBLE else GONE
        arrayOf(can, documentNumber, birthDate, expiryDate).forEach {
            it.isEnabled = !reading
        }
        consent.isEnabled = !reading
        start.visibility = if (reading) GONE else VISIBLE
        // Start is enabled only when every condition holds, including that the discovered keys
        // accept the chosen type.
        start.isEnabled = !reading &&
            resumed &&
            nfc?.isEnabled == true &&
            capability != null &&
            served?.keys?.contains(access) == true &&
            consent.isChecked &&
            keyTyped()
        // Retry shows only after a discovery failure that kept the link, and only when no
        // discovery or read is running.
        retry.visibility = if (!reading && discoveryFailed && capability != null && discovery == null) {
            VISIBLE
        } else {
            GONE
        }
        progress.visibility = if (reading || discovery != null) VISIBLE else GONE
        cancel.visibility = if (reading) VISIBLE else GONE

        val finished = result
        resultBox.visibility = if (finished != null) VISIBLE else GONE
        if (finished != null) {
            val signature = finished.summary.dataSignature()
            dataSignature.text = "Signature des données : ${Messages.label(signature)}"
            val chip = finished.summary.chipAuthentication()
            chipAuthentication.text = "Authentification de la puce : ${Messages.label(chip)}"
            val which = Messages.documentLabel(finished.summary.documentKind())
            documentRead.text = which?.let { "Pièce lue : $it" }.orEmpty()
            documentRead.visibility = if (which != null) VISIBLE else GONE
        }
        // Hidden once the handoff deadline passes; the render scheduled with the HANDOFF token
        // makes that happen without user input.
        continueVideo.visibility = if (handoff.available(SystemClock.elapsedRealtime())) VISIBLE else GONE
    }

    /**
     * Builds the layout in code. Containers and inputs turn off state saving so nothing is
     * restored after recreation.
     */
    private fun build() {
        val density = resources.displayMetrics.density
        fun dp(value: Int): Int = (value * density).toInt()
        val padding = dp(20)

        val scroller = ScrollView(this).apply {
            isFillViewport = true
            isSaveEnabled = false
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            isSaveEnabled = false
            // Keep entered values out of autofill.
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            setPadding(padding, padding, padding, padding)
            // Keep the whole document form reachable above the software keyboard.
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                val bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.ime(),
                )
                // Adds system bar and keyboard insets to the base padding, so the keyboard never
                // covers the bottom fields.
                view.setPadding(
                    padding + bars.left,
                    padding + bars.top,
                    padding + bars.right,
                    padding + bars.bottom,
                )
                // Consuming the insets stops them from reaching child views.
                WindowInsetsCompat.CONSUMED
            }
        }
        scroller.addView(
            root,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
        setContentView(scroller)

        root.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    text("Vérification de pièce", 22f).apply {
                        setTypeface(typeface, Typeface.BOLD)
                        ViewCompat.setAccessibilityHeading(this, true)
                    },
                    LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f,
                    ),
                )
                addView(button("Fermer", android.R.attr.borderlessButtonStyle) { finish() })
            },
        )
        intro = text("", 16f)
        root.addView(intro)
        notice = text("", 16f)
        root.addView(notice)
        settings = button("Ouvrir les réglages NFC") { openNfcSettings() }
        root.addView(settings)

        form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        keyBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        accessChoice = RadioGroup(this).apply {
            orientation = LinearLayout.VERTICAL
            isSaveEnabled = false
        }
        chooseCan = RadioButton(this).apply {
            id = View.generateViewId()
            text = "Carte d’identité : le CAN à six chiffres"
            isSaveEnabled = false
        }
        chooseMrz = RadioButton(this).apply {
            id = View.generateViewId()
            text = "Passeport ou titre de séjour : la bande MRZ"
            isSaveEnabled = false
        }
        accessChoice.apply {
            addView(chooseCan)
            addView(chooseMrz)
            // Switching key type clears the typed fields and consent, so a half-typed key of the
            // other type is not kept.
            setOnCheckedChangeListener { _, checked ->
                val chosen = if (checked == chooseMrz.id) Access.MRZ else Access.CAN
                if (chosen != access) {
                    access = chosen
                    clearFields()
                }
                render()
            }
        }
        keyBox.addView(accessChoice)

        canBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        can = secretField(
            "CAN à six chiffres, imprimé sur la carte",
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD,
            arrayOf(InputFilter.LengthFilter(6)),
            EditorInfo.IME_ACTION_DONE,
        )
        canBox.addView(can)
        keyBox.addView(canBox)

        mrzBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        mrzBox.addView(
            text(
                "Recopiez trois éléments de la bande MRZ, les lignes de caractères " +
                    "en bas de la page de la photo : le numéro du document, la date " +
                    "de naissance et la date d’expiration, au format AAMMJJ (par " +
                    "exemple 850317 pour le 17 mars 1985). Les chiffres de contrôle " +
                    "ne sont pas demandés.",
                14f,
            ),
        )
        documentNumber = secretField(
            "Numéro du document (9 caractères au plus)",
            InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            arrayOf(
                InputFilter.AllCaps(),
                ALPHANUMERIC,
                InputFilter.LengthFilter(9),
            ),
            EditorInfo.IME_ACTION_NEXT,
        )
        mrzBox.addView(documentNumber)
        birthDate = secretField(
            "Date de naissance (AAMMJJ)",
            InputType.TYPE_CLASS_NUMBER,
            arrayOf(InputFilter.LengthFilter(6)),
            EditorInfo.IME_ACTION_NEXT,
        )
        mrzBox.addView(birthDate)
        expiryDate = secretField(
            "Date d’expiration de la pièce (AAMMJJ)",
            InputType.TYPE_CLASS_NUMBER,
            arrayOf(InputFilter.LengthFilter(6)),
            EditorInfo.IME_ACTION_DONE,
        )
        mrzBox.addView(expiryDate)
        keyBox.addView(mrzBox)

        consentText = text("", 14f)
        keyBox.addView(consentText)
        consent = CheckBox(this).apply {
            text = "J’accepte la lecture de la puce pour cette vérification de ma pièce."
            isSaveEnabled = false
            setOnCheckedChangeListener { _, _ -> render() }
        }
        keyBox.addView(consent)
        start = button("Lire la puce") { begin() }
        keyBox.addView(start)
        form.addView(keyBox)

        retry = button("Réessayer") {
            discoveryFailed = false
            discover()
            render()
        }
        form.addView(retry)
        progress = ProgressBar(this).apply { isIndeterminate = true }
        form.addView(progress)
        cancel = button("Annuler la lecture") { stopAttempt(Messages.of(ReadOutcome.Failure.CANCELLED)) }
        form.addView(cancel)
        root.addView(form)

        status = text("", 16f).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        root.addView(status)

        resultBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        resultBox.addView(
            text("Résultat de la lecture", 18f).apply {
                setTypeface(typeface, Typeface.BOLD)
                ViewCompat.setAccessibilityHeading(this, true)
            },
        )
        dataSignature = text("", 16f)
        resultBox.addView(dataSignature)
        chipAuthentication = text("", 16f)
        resultBox.addView(chipAuthentication)
        documentRead = text("", 16f)
        resultBox.addView(documentRead)
        resultBox.addView(
            text(
                "Ces contrôles ne vérifient pas la personne présente et ne " +
                    "constituent pas une approbation de son identité.",
                14f,
            ),
        )
        continueVideo = button("Continuer la vérification vidéo") { continueVideo() }
        resultBox.addView(continueVideo)
        root.addView(resultBox)

        // This runs after every view is assigned, because the group listener calls render.
        chooseCan.isChecked = true
    }

    /**
     * Creates a key field that is not saved, not autofilled, gives the keyboard no personalized
     * learning and offers no long-press, selection or insertion menu. Every change rerenders so
     * the start button follows the input.
     */
    private fun secretField(
        label: String,
        type: Int,
        limits: Array<InputFilter>,
        action: Int,
    ): EditText {
        return EditText(this).apply {
            inputType = type
            filters = limits
            hint = label
            isSingleLine = true
            isSaveEnabled = false
            // Keep access keys out of autofill and keyboard learning.
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING or action
            isLongClickable = false
            customSelectionActionModeCallback = NO_ACTIONS
            customInsertionActionModeCallback = NO_ACTIONS
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    sequence: CharSequence?,
                    offset: Int,
                    count: Int,
                    after: Int,
                ) = Unit

                override fun onTextChanged(
                    sequence: CharSequence?,
                    offset: Int,
                    before: Int,
                    count: Int,
                ) = Unit

                override fun afterTextChanged(value: Editable?) = render()
            })
            // Only fields with the Done action start a read from the keyboard, and only when the
            // start button is enabled.
            if (action != EditorInfo.IME_ACTION_DONE) return@apply
            setOnEditorActionListener { _, editorAction, _ ->
                if (editorAction == EditorInfo.IME_ACTION_DONE && start.isEnabled) {
                    begin()
                    true
                } else {
                    false
                }
            }
        }
    }

    /**
     * style is a theme attribute; the default gives a normal button, and the close button passes
     * the borderless one.
     */
    private fun button(
        label: String,
        style: Int = android.R.attr.buttonStyle,
        action: () -> Unit,
    ): Button = Button(this, null, style).apply {
        text = label
        isAllCaps = false
        setOnClickListener { action() }
    }

    /**
     * Text views get 8 dp of padding above and below.
     */
    private fun text(value: String, size: Float): TextView = TextView(this).apply {
        text = value
        textSize = size
        val gap = 8f
        setPadding(
            0,
            (resources.displayMetrics.density * gap).toInt(),
            0,
            (gap * resources.displayMetrics.density).toInt(),
        )
    }

    /**
     * Commands longer than maxTransceiveLength are refused with UnsupportedCommand before anything
     * is sent. SecurityException and IllegalStateException from a tag that is gone or closed
     * become IOException.
     */
    private class IsoDepCard(private val iso: IsoDep) : RelayLoop.Card {
        @Throws(IOException::class)
        override fun transceive(command: ByteArray): ByteArray {
            if (command.size > iso.maxTransceiveLength) {
                throw ObservedCard.UnsupportedCommand()
            }
            return try {
                iso.transceive(command)!!
            } catch (_: SecurityException) {
                throw IOException("Carte retirée.")
            } catch (_: IllegalStateException) {
                throw IOException("Carte retirée.")
            }
        }
    }

    private companion object {
        const val NO_APPROVAL =
            "Aucune identité n’a été approuvée."

        /**
         * NFC-A and NFC-B cover the card types read here. Skipping the NDEF check hands the tag
         * over without the platform probing it for NDEF first.
         */
        const val READER_FLAGS =
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK

        /**
         * Plain objects used only by identity as Handler tokens for selective removal.
         */
        private val EXPIRY = Any()
        private val HANDOFF = Any()

        // Keeps only ASCII letters and digits; null leaves the input unchanged.
        private val ALPHANUMERIC = InputFilter { sequence, start, end, _, _, _ ->
            val wanted = StringBuilder(end - start)
            for (index in start until end) {
                val character = sequence[index]
                val typeable =
                    character in 'A'..'Z' ||
                        character in 'a'..'z' ||
                        character in '0'..'9'
                if (typeable) wanted.append(character)
            }
            // Example: "A-1b" gives "A1b", so the "-" is dropped; "AB12" gives null and stays as
            // typed.
            wanted.takeIf { it.length != end - start }
        }

        private val NO_ACTIONS = object : ActionMode.Callback {
            // Returning false cancels any action mode, so no copy, cut or paste menu appears.
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean = false
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = false
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean = false
            override fun onDestroyActionMode(mode: ActionMode?) = Unit
        }

        /**
         * Closing is best effort; IO and runtime errors are ignored because the card may already
         * be gone.
         */
        private fun close(card: IsoDep?) {
            if (card == null) return
            try {
                card.close()
            } catch (_: IOException) {
            } catch (_: RuntimeException) {
            }
        }
    }
}
