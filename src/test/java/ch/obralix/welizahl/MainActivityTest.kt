/*
 * Drives MainActivity and AboutActivity under Robolectric through clicks on their views and menus,
 * then checks both the screen and the WeliZahlModel shared through MainActivity's companion. That
 * model outlives each activity, so resetModel returns it to a known state before every test and
 * hooks media players so that played() can list what was heard. Extension helpers on MainActivity
 * type digits, press Go and advance the main looper so that delayed feedback settles. Text to
 * speech runs through Robolectric's shadow: each test adds the languages the engine offers and
 * reports a successful start through onInit.
 */
package ch.obralix.welizahl

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * This is the file the app reads at start: the first test writes values here and expects the
     * model to load them.
     */
    private val prefs = app.getSharedPreferences("welizahl.pr", Context.MODE_PRIVATE)
    /**
     * Index i holds the id of digit key i, so type can index this list with a character minus '0'.
     */
    private val digits = listOf(R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
        R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9)
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    /** The model outlives activities and tests alike, as it lives in MainActivity's companion. */
    private val model = MainActivity::class.java.getDeclaredField("model")
        .apply { isAccessible = true }.get(null) as WeliZahlModel

    @Before
    fun resetModel() {
        // Ends any round left over from an earlier test and zeroes the score, because the model is
        // not rebuilt between tests.
        model.sequenceDone()
        model.resetScore()
        model.testMode = false
        // Only Swiss German counts as available until a test reports an engine start through
        // onInit.
        model.availableLanguages = mutableSetOf(WeliZahlLanguage.CH)
        // Every media file reports a duration of 1000 ms and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    }

    /**
     * Data sources in the order the players were created, so a test can compare the exact sequence
     * of sounds.
     */
    private fun played() = players.map { it.dataSource }

    /**
     * Builds the source a player gets for a raw resource, for example recording("n47") for the
     * number 47.
     */
    private fun recording(name: String) =
        DataSource.toDataSource(app, Uri.parse("android.resource://ch.obralix.welizahl/raw/$name"))

    private fun start(languages: Int? = null, intent: Intent? = null): MainActivity {
        // The stored value is a language bit mask, and null leaves whatever is stored. commit
        // writes it before setup runs the activity's start.
        languages?.let { prefs.edit().putInt("welizahllanguage", it).commit() }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** 91 typed before Start gives the numbers 1, 2, 3 ... in order. */
    private fun startTestRound() = start().apply { type(91); click(R.id.startButton) }

    private fun MainActivity.view(id: Int) = findViewById<View>(id)!!
    /**
     * performClick returns true only when a click listener ran, so a key without a listener fails
     * the test.
     */
    private fun MainActivity.click(id: Int) = assertTrue(view(id).performClick())
    private fun MainActivity.input() = (view(R.id.inputNumber) as TextView).text.toString()
    /**
     * type(47) clicks the 4 key and then the 7 key.
     */
    private fun MainActivity.type(number: Int) = "$number".forEach { click(digits[it - '0']) }
    /**
     * Gives the resource id the feedback image's drawable was created from.
     */
    private fun MainActivity.icon() =
        shadowOf((view(R.id.feedbackImageView) as ImageView).drawable).createdFromResId
    private fun MainActivity.menuItem(id: Int) = findViewById<Toolbar>(R.id.toolbar)!!.menu.findItem(id)
    private fun MainActivity.answer(number: Int) {
        type(number)
        click(R.id.goButton)
        // Moves the main looper clock forward 2 seconds so that work the app posts after an answer
        // has run before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /**
     * Throws ClassCastException if the latest dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun dialogMessage() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Reports a successful start of the latest text to speech engine to the app, which this test
     * must trigger itself.
     */
    private fun onInit() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        .onInitListener.onInit(TextToSpeech.SUCCESS)

    @Test
    fun startRestoresPreferencesAndTakesTheNumberFromTheIntent() {
        // The "x" entry is not a number, and the assertion below expects only 13 to reach the
        // model.
        prefs.edit().putInt("welizahlmaxscorereached", 7)
            .putStringSet("welizahldifficultnumbers", setOf("13", "x")).commit()
        // Mask 0b110 sets bits 1 and 2, which the next line expects to be DE and EN. The link's
        // number 47 ends up as the typed input.
        val activity = start(0b110, Intent(Intent.ACTION_VIEW, Uri.parse("welizahl://number/47")))
        assertEquals(setOf(WeliZahlLanguage.DE, WeliZahlLanguage.EN), model.currentLanguages)
        assertEquals(7, model.maxScoreReached)
        assertEquals(setOf(13), model.difficultNumbers)
        assertEquals("47", activity.input())
        assertEquals("WeliZahl", activity.supportActionBar!!.title)
    }

    @Test
    fun digitsAppendDeleteRemovesAndDigitsPastTheLargestNumberAreDisabled() {
        val activity = start()
        // With empty input, 0 is disabled because a number cannot start with it.
        assertFalse(activity.view(R.id.button0).isEnabled)
        activity.type(10)
        assertEquals("10", activity.input())
        assertTrue(activity.view(R.id.button0).isEnabled) // 100 is the largest number in CH
        // 1 is disabled after "10" because 101 would exceed 100.
        assertFalse(activity.view(R.id.button1).isEnabled)
        activity.click(R.id.delButton)
        assertEquals("1", activity.input())
    }

    @Test
    fun sayPlaysTheRecordingInSwissGerman() {
        val activity = start()
        activity.type(47)
        activity.click(R.id.sayButton)
        assertEquals(listOf(recording("n47")), played())
    }

    @Test
    fun saySpeaksAnAvailableLanguageAndFallsBackWhenItFails() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.ITALY)
        // Chooses Italian alone as the bit for IT's ordinal, after Italian was made available to
        // the engine.
        val activity = start(1 shl WeliZahlLanguage.IT.ordinal)
        onInit()
        val textToSpeech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        activity.type(47)
        activity.click(R.id.sayButton)
        assertEquals("47", textToSpeech.lastSpokenText)

        // After the reset, the engine no longer offers Italian, so Say falls back to the recording
        // and the IT menu item turns disabled.
        ShadowTextToSpeech.reset() // the engine loses Italian
        activity.click(R.id.sayButton)
        assertEquals(listOf(recording("n47")), played())
        assertFalse(activity.menuItem(R.id.itIT).isEnabled)
    }

    @Test
    fun startWithoutALanguageAsksForOne() {
        // Mask 0 means no language is chosen, so Start asks for one and no number is drawn.
        start(0).click(R.id.startButton)
        assertEquals(app.getString(R.string.strChooseLanguage), dialogMessage())
        assertEquals(0, model.currentNumber)
    }

    @Test
    fun startWith91TogglesTestModeAndAsksOnceHalfTheRoundIsDone() {
        val activity = startTestRound()
        for (number in 1..5) {
            assertEquals(number, model.currentNumber)
            activity.answer(number)
        }
        activity.click(R.id.startButton)
        // Five of the ten numbers are answered, so the confirmation shows 50. Confirming restarts
        // the round from the number 1 with the score at zero.
        assertEquals(app.getString(R.string.strAreYouSure, 50), dialogMessage())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, model.correctNumbers)
        assertEquals(1, model.currentNumber)
    }

    @Test
    fun wrongAnswersShowTheNumberAndJoinTheDifficultSet() {
        val activity = start()
        activity.click(R.id.startButton)
        // Sets the number so that 74 is the swapped-digit answer.
        model.currentNumber = 47
        activity.type(74)
        activity.click(R.id.goButton)
        assertEquals(R.drawable.ic_checkerrorswap, activity.icon())
        assertEquals("47", (activity.view(R.id.correctNumber) as TextView).text)
        assertEquals(setOf("47"), prefs.getStringSet("welizahldifficultnumbers", null))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.GONE, activity.view(R.id.correctNumber).visibility)

        // Picks 1 or 2, whichever differs from the current number, so the answer is surely wrong
        // and has no swapped digits.
        activity.answer(if (model.currentNumber == 1) 2 else 1)
        assertEquals(R.drawable.ic_checkerror, activity.icon())
        assertEquals(0, model.correctNumbers)
        assertEquals(2, model.wrongNumbers)
    }

    @Test
    fun tenRightAnswersRingTheBellsSaveTheBestScoreAndGrade() {
        val activity = startTestRound()
        for (number in 1..10) activity.answer(number)
        // The recording of each number plays when it is answered, and the bells play once at the
        // end of the round.
        assertEquals((1..10).map { recording("n$it") } + recording("bells"), played())
        assertEquals(R.drawable.ic_checkok, activity.icon())
        assertEquals(1, prefs.getInt("welizahlmaxscorereached", 0))
        assertEquals(app.getString(R.string.strExcellent), dialogMessage())
        assertFalse(model.inProgress())
    }

    @Test
    fun theMenuTogglesLanguagesAndOffersOnlyAvailableOnes() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        val activity = start()
        assertTrue(shadowOf(activity).clickMenuItem(R.id.itEN))
        // 0b101 keeps CH's bit 0 and adds EN's bit 2.
        assertEquals(0b101, prefs.getInt("welizahllanguage", 0))
        // The EN item stays disabled until the engine reports its start, even though the US locale
        // is available.
        assertFalse(activity.menuItem(R.id.itEN).isEnabled)
        onInit()
        assertTrue(activity.menuItem(R.id.itEN).isEnabled && activity.menuItem(R.id.itEN).isChecked)
        // French stays disabled because the engine was never given it.
        assertFalse(activity.menuItem(R.id.itFR).isEnabled)
    }

    /** Robolectric's system answers no navigation up; this records where the app asked to go. */
    @Implements(Activity::class)
    class UpRecorder : ShadowActivity() {
        @Implementation
        fun navigateUpTo(intent: Intent) = true.also { upIntent = intent }

        companion object { var upIntent: Intent? = null }
    }

    @Test
    @Config(shadows = [UpRecorder::class])
    fun aboutShowsTheBestScoreAndGoesUpToMainActivity() {
        prefs.edit().putInt("welizahlmaxscorereached", 7).commit()
        val main = start()
        assertTrue(shadowOf(main).clickMenuItem(R.id.aboutWeliZahl))
        val about = Robolectric.buildActivity(AboutActivity::class.java,
            shadowOf(main).nextStartedActivity).setup().get()
        val version = about.findViewById<TextView>(R.id.version)!!.text
        assertTrue(version.toString(), version.contains("Best score: 7"))
        assertEquals("WeliZahl", about.supportActionBar!!.title)
        assertTrue(shadowOf(about).clickMenuItem(android.R.id.home))
        assertEquals(MainActivity::class.java.name, UpRecorder.upIntent!!.component!!.className)
        // New qualifiers apply only to activities built after this call, so the landscape About
        // activity shows the longer title.
        RuntimeEnvironment.setQualifiers("land")
        val landscape = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("About WeliZahl", landscape.supportActionBar!!.title)
    }

    @Test
    fun leavingClosesTheDialogAndShutsTextToSpeechDownWhileTheRoundSurvivesRotation() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().click(R.id.startButton)
        val number = model.currentNumber
        controller.get().type(4)
        // recreate builds a new activity, yet the model in the companion keeps the drawn number
        // and the typed input.
        controller.recreate()
        assertEquals(number, model.currentNumber)
        assertEquals("4", controller.get().input())

        // CH was the only language, so toggling it off leaves none, and Start then opens the
        // language dialog.
        shadowOf(controller.get()).clickMenuItem(R.id.itCH) // no language left
        controller.get().click(R.id.startButton)
        assertTrue(dialog().isShowing)
        controller.pause()
        assertFalse(dialog().isShowing)
        val textToSpeech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        controller.stop().destroy()
        assertTrue(textToSpeech.isShutdown)
    }
}
