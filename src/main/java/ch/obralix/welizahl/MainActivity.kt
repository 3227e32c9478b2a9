/*
 * Drives a number-listening game: a number is said, the player types it on a digit keypad and
 * checks it, and ten correct answers finish a round. Button handlers call into one WeliZahlModel
 * held in the companion object and then redraw the keypad with updateUI. doGo scores an answer,
 * plays a fading feedback icon, and then either asks the next number or grades the round. Numbers
 * are played from raw resources for CH or spoken through TextToSpeech for the other languages,
 * whose support is reported asynchronously in onInit. The chosen languages, the best-score count
 * and the missed numbers are kept in private shared preferences and reloaded in onCreate.
 */
package ch.obralix.welizahl

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import ch.obralix.welizahl.databinding.ActivityMainBinding
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import java.util.EnumSet
import java.util.Locale

const val DEBUG_VERSION = false
private const val ANIMATION_DURATION = 2000L
private val MAGIC_NUMBER = 7 * 13
internal val CORRECT_NUMBERS_NEEDED = 10
/**
 * This is half of CORRECT_NUMBERS_NEEDED, so 5. From this many correct answers on, restarting asks
 * for confirmation first.
 */
internal val CORRECT_NUMBERS_THRESHOLD = CORRECT_NUMBERS_NEEDED / 2
/**
 * This is the upper bound of playNumber's range, the size of every permutation and the keypad
 * limit during a round.
 */
const val LARGEST_NUMBER = 100
/**
 * makeRandomPermutation places the chosen difficult and single-digit numbers within the first
 * SLICE_LENGTH entries.
 */
internal val SLICE_LENGTH = 9
private val SINGLE_DIGIT_NUMBERS = 9
internal val SINGLE_DIGIT_NUMBERS_IN_SLICE = 2
internal val DIFFICULT_NUMBERS_IN_SLICE = 4
private val DIFFICULT_NUMBERS_PREF_KEY = "welizahldifficultnumbers"
/**
 * Upper bound for typed input when no round runs and CH is not selected. It also bounds a number
 * passed in the launching intent's URI.
 */
internal val LARGEST_NUMBER_TEXT_TO_SPEECH = 19081961
/**
 * Bitmask of the set holding only CH. Ordinal 0 gives the value 1.
 */
internal val DEFAULT_LANGUAGE_SET_INT = setOf(WeliZahlLanguage.CH).toInt()
private val LANGUAGE_PREF_KEY = "welizahllanguage"
private val PREF_FILE = "welizahl.pr"
const val MAX_SCORE_REACHED_PREF_KEY = "welizahlmaxscorereached"
/**
 * Chance that createNumber asks the digit-reversed previous number next.
 */
internal val PROBABILITY_FOR_REVERSE = 0.6
/**
 * Largest parameter fed into the two formulas that build WeliZahlModel.reviewValues.
 */
internal val maxParameterForReviewValuesFormula = 20
/**
 * Maps the menu's language checkbox ids to languages. It is used both to toggle a language and to
 * refresh the checkmarks.
 */
internal val itemToLanguageMap =
    mapOf(
        R.id.itCH to WeliZahlLanguage.CH,
        R.id.itDE to WeliZahlLanguage.DE,
        R.id.itEN to WeliZahlLanguage.EN,
        R.id.itFR to WeliZahlLanguage.FR,
        R.id.itIT to WeliZahlLanguage.IT,
        R.id.itCN to WeliZahlLanguage.CN,
        R.id.itES to WeliZahlLanguage.ES)
/**
 * CH has no entry because it is played from raw resources instead of TextToSpeech.
 */
internal val languageToLocale =
    mapOf(
        WeliZahlLanguage.DE to Locale.GERMAN,
        WeliZahlLanguage.EN to Locale.ENGLISH,
        WeliZahlLanguage.FR to Locale.FRENCH,
        WeliZahlLanguage.IT to Locale.ITALIAN,
        WeliZahlLanguage.CN to Locale.CHINESE,
        WeliZahlLanguage.ES to Locale("es"))

/**
 * Plays a raw resource by name. MediaPlayer.create returns null when the resource cannot be
 * opened, and then nothing plays. Each player releases itself on completion, so callers keep no
 * reference to it.
 */
internal fun playResource(context: Context, resource: String) {
    MediaPlayer.create(context, Uri.parse("android.resource://ch.obralix.welizahl/raw/$resource"))
        ?.let {
            it.setOnCompletionListener { mp -> mp.release() }
            it.start() }
}

internal fun playNumber(context: Context, number: Int) {
    // The resource name is n followed by the number, for example n42. Numbers outside
    // 1..LARGEST_NUMBER play nothing.
    if (number in 1..LARGEST_NUMBER) playResource(context, "n$number")
}

/**
 * Packs an enum set into a bitmask with one bit per ordinal. {DE, FR} has ordinals 1 and 3, so 2
 * or 8 gives 10. This lets the language selection be stored as a single preference int.
 */
fun <T : Enum<T>> Set<T>.toInt() = fold(0) { acc, x -> acc.or(1.shl(x.ordinal)) }

/**
 * Inverse of toInt: it keeps each constant whose ordinal bit is set, so 10 gives {DE, FR}. Bits
 * with no matching constant are ignored.
 */
inline fun <reified T : Enum<T>> Int.toSet():
    MutableSet<T> {
    return EnumSet.allOf(T::class.java)
        .filterTo(mutableSetOf<T>()) { value -> 1.shl(value.ordinal) and this != 0
    }
}

/**
 * Swaps the tens and units digits. For example, 37 gives 73, and a single digit 5 gives 50.
 */
internal fun Int.reversed() =
    10 * (this % 10) + (this / 10) // two digit number reversed

/**
 * True only for numbers above 12 that do not end in 0 and differ from their reversal. 13 qualifies
 * (31), 20 fails on the trailing zero, and 44 fails because it reverses to itself.
 */
fun Int.canReverse() =
    this > 12 &&
        this % 10 != 0 &&
        this != 10 * (this % 10) + (this / 10)

fun Int.min(other: Int) =
    if (this >= other) other
    else this

/**
 * Orders 1..largestNumber so that the first sliceLength entries mix up to difficultNumbersInSlice
 * shuffled difficult numbers with singleDigitNumbersInSlice shuffled single digits, and the rest
 * follows in random order. Example with largestNumber 100, sliceLength 9, difficult numbers {5,
 * 37, 62} and counts 4 and 2: all three difficult numbers plus the digits 5 and 8 give {62, 5, 37,
 * 8}, because the duplicate 5 collapses. Five random others fill the slice to nine, and the
 * remaining 91 follow, for 100 in all.
 */
fun makeRandomPermutation(
    largestNumber: Int,
    sliceLength: Int,
    difficultNumbers: Set<Int>,
    difficultNumbersInSlice: Int,
    singleDigitNumbersInSlice: Int,
    ): List<Int>
{
    val shuffledDifficultNumbers = difficultNumbers.shuffled()
    // The range is capped at largestNumber so that a small range still yields only numbers inside
    // it.
    val singleDigitNumbers = (1..SINGLE_DIGIT_NUMBERS.min(largestNumber)).shuffled()
    val firstSlice =
        shuffledDifficultNumbers.subList(
            0, shuffledDifficultNumbers.size.min(difficultNumbersInSlice)) +
                singleDigitNumbers.subList(0, singleDigitNumbersInSlice)
    // The set drops a number that is both difficult and single-digit, so the slice can start with
    // fewer than the requested count before it is filled.
    val firstSliceSet = firstSlice.toSet()
    val rest = ((1..largestNumber).toSet().subtract(firstSliceSet)).shuffled()
    // Only the first slice is shuffled again so the guaranteed numbers are spread through it. The
    // tail keeps rest's order.
    return (firstSliceSet.toList() +
            rest.subList(0, sliceLength - firstSliceSet.size)).shuffled() +
            rest.subList(sliceLength - firstSliceSet.size, rest.size)
}

/**
 * Implements OnInitListener so that the TextToSpeech created in onCreate reports back to onInit.
 */
class MainActivity : AppCompatActivity(), TextToSpeech.OnInitListener {
    private lateinit var binding: ActivityMainBinding
    /**
     * The dialog currently shown. Each dialog's dismiss listener clears it, and onPause closes it.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Null until onCreateOptionsMenu runs, so updateMenu does nothing before then.
     */
    private var mainMenu: Menu? = null

    /**
     * Redraws the keypad from the model. A digit button is enabled only if appending its digit
     * stays within largestNumber. With input 10 and limit 100, pressing 0 gives 100 and stays
     * enabled, while 1 gives 101 and is disabled.
     */
    private fun updateUI() {
        with(binding.includes) {
            progressBar.progress = model.correctNumbers
            inputNumber.text = model.currentInputAsText()
            goButton.visibility = if (model.inProgress()) {
                View.VISIBLE
            } else {
                View.GONE
            }
            goButton.isEnabled = model.currentInput > 0
            delButton.isEnabled = model.currentInput > 0
            // Say works during a round, or outside one when the typed number is in range.
            sayButton.isEnabled = model.inProgress() || model.currentInputValid()
            val largestNumber: Int = model.largestNumber()
            arrayOf(
                button1,
                button2,
                button3,
                button4,
                button5,
                button6,
                button7,
                button8,
                button9
            ).forEach { button ->
                button.isEnabled = (model.currentInput * 10 + (button.tag as String).toInt()) <= largestNumber
            }
            // 0 needs a non-zero input first, so no leading zero can be typed.
            button0.isEnabled =
                (model.currentInput > 0) && ((model.currentInput * 10) <= largestNumber)
        }
    }

    /**
     * Advances the model, speaks the new number without avoiding the previous language, and then
     * refreshes the buttons.
     */
    private fun newNumber() {
        model.createNumber()
        model.playCurrentNumber(this, textToSpeech, false)
        updateUI()
    }

    /**
     * Shown instead of playing or checking when every language has been unchecked in the menu.
     */
    private fun warnEmptyLanguages() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.strChooseLanguage)
        builder.setPositiveButton(R.string.strOk) { _, _ ->
            // Do nothing
        }
        builder.setOnDismissListener {
            alertDialog = null
        }
        alertDialog = builder.create()
        alertDialog?.show()
    }

    /**
     * Starts a new round. With at least half the needed answers already correct, the reset waits
     * for the Yes button; otherwise the score resets at once.
     */
    private fun doStart() {
        if (model.currentLanguages.isEmpty()) {
            warnEmptyLanguages()
        } else {
            if (
                model.correctNumbers >= CORRECT_NUMBERS_THRESHOLD
            ) {
                val builder = AlertDialog.Builder(this)
                builder.setMessage(
                    getString(
                        R.string.strAreYouSure,
                        model.correctNumbers * 100 / CORRECT_NUMBERS_NEEDED
                    )
                )
                builder.setPositiveButton(R.string.strYes) { _, _ ->
                    model.resetScore()
                    newNumber()
                }
                builder.setNegativeButton(R.string.strNo) { _, _ ->
                    // Do nothing
                }
                // Back cannot close this question, so only Yes or No ends it.
                builder.setCancelable(false)
                builder.setOnDismissListener {
                    alertDialog = null
                }
                alertDialog = builder.create()
                alertDialog?.show()
            } else {
                // Starting with 91 entered toggles the test mode
                if (model.currentInput == MAGIC_NUMBER) {
                    model.testMode = !model.testMode
                }
                model.resetScore()
                newNumber()
            }
        }
    }

    /**
     * Repeats the current number, or says the typed one outside a round. When several languages
     * are selected, it picks one other than the last used.
     */
    private fun doSay() {
        if (model.currentLanguages.isEmpty()) {
            warnEmptyLanguages()
        } else {
            model.playCurrentNumber(this, textToSpeech, true)
        }
        updateUI()
    }

    /**
     * Fades the feedback icon from transparent to opaque over ANIMATION_DURATION. It then hides
     * the icon and the correct-number label and either asks the next number or only refreshes the
     * buttons.
     */
    private fun animate(iconId: Int, withNewNumber: Boolean) {
        with(binding.includes) {
            feedbackImageView.setImageResource(iconId)
            feedbackImageView.alpha = 0f
            feedbackImageView.visibility = View.VISIBLE
            // View elevation exists from Lollipop on. Raising the icon one unit above the highest
            // control keeps it drawn on top of them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val elevation =
                    arrayOf<View>(
                        sayButton,
                        delButton,
                        goButton,
                        button0,
                        button1,
                        button2,
                        button3,
                        button4,
                        button5,
                        button6,
                        button7,
                        button8,
                        button9,
                        inputNumber,
                        correctNumber,
                        progressBar
                    ).map { it.elevation }.maxOrNull() ?: 0f
                feedbackImageView.elevation = elevation + 1
            }
            feedbackImageView.bringToFront()
            val anim = ValueAnimator.ofFloat(0f, 1f)
            anim.interpolator = LinearInterpolator()
            anim.duration = ANIMATION_DURATION
            anim.addUpdateListener { valueAnimator ->
                feedbackImageView.alpha = valueAnimator.animatedValue as Float
            }
            anim.addListener(object : Animator.AnimatorListener {
                // Only the end callback acts, so the next number comes after the feedback has been
                // seen.
                override fun onAnimationEnd(animator: Animator) {
                    feedbackImageView.visibility = View.GONE
                    correctNumber.visibility = View.GONE
                    if (withNewNumber) {
                        newNumber()
                    } else {
                        updateUI()
                    }
                }

                override fun onAnimationStart(animator: Animator) {}

                override fun onAnimationCancel(animator: Animator) {}

                override fun onAnimationRepeat(animator: Animator) {}
            })
            anim.start()
        }
    }

    /**
     * Ends a round with a message chosen by the wrong-answer count: 0, 1, 2 or more. The score
     * resets and the keypad refreshes before the dialog shows. Only a perfect round whose
     * already-incremented best-score count is one of the model's reviewValues leads to the review
     * flow, whether the dialog is confirmed or cancelled.
     */
    private fun grade() {
        val smiley = model.wrongNumbers == 0
        fun possiblyAskForReview() {
            if (smiley && model.maxScoreReachedAppropriate()) {
                askForReview()
            }
        }
        val builder = AlertDialog.Builder(this)
        when (model.wrongNumbers) {
            0 -> {
                builder.setMessage(R.string.strExcellent)
            }

            1 -> {
                builder.setMessage(R.string.strVeryGood)
            }

            2 -> {
                builder.setMessage(R.string.strGood)
            }

            else -> {
                builder.setMessage(R.string.strMorePractice)
            }
        }
        builder.setPositiveButton(R.string.strOk) { _, _ ->
            possiblyAskForReview()
        }
        builder.setOnCancelListener { _ ->
            possiblyAskForReview()
        }
        builder.setOnDismissListener {
            alertDialog = null
        }
        // Resetting here also builds a fresh permutation for the next round.
        model.resetScore()
        updateUI()
        alertDialog = builder.create()
        alertDialog?.show()
    }

    /**
     * Stores the difficult numbers as a string set, which onCreate parses back into ints.
     */
    private fun updateDifficultNumbers() {
        getSharedPreferences(PREF_FILE, MODE_PRIVATE).edit().apply {
            putStringSet(
                DIFFICULT_NUMBERS_PREF_KEY,
                model.difficultNumbers.map { "$it" }.toSet()
            )
            apply()
        }
    }

    /**
     * Checks the typed answer. checkAnswer must run first, because it updates the counters that
     * the progress bar and the end-of-round test read. A correct answer removes the number from
     * the difficult set and a wrong one adds it, and each change is saved at once.
     */
    private fun doGo() {
        with(binding.includes) {
            if (model.currentLanguages.isEmpty()) {
                warnEmptyLanguages()
            } else {
                // Disabled right away so the same answer is not checked again while the feedback
                // plays.
                goButton.isEnabled = false
                val (allOk, digitsSwapped) = model.checkAnswer()
                progressBar.progress = model.correctNumbers
                if (allOk) {
                    if (model.difficultNumbers.contains(model.currentNumber)) {
                        model.difficultNumbers.remove(model.currentNumber)
                        updateDifficultNumbers()
                    }
                    // This becomes false at the tenth correct answer, which ends the round instead
                    // of asking another number.
                    val withNewNumber = model.correctNumbers < CORRECT_NUMBERS_NEEDED
                    animate(R.drawable.ic_checkok, withNewNumber)
                    if (!withNewNumber) {
                        if (model.wrongNumbers == 0) {
                            playResource(this@MainActivity, "bells")
                            // Counts perfect rounds only. The saved value also decides in grade
                            // whether a review is requested.
                            model.maxScoreReached += 1
                            getSharedPreferences(PREF_FILE, MODE_PRIVATE).edit()
                                .apply {
                                    putInt(
                                        MAX_SCORE_REACHED_PREF_KEY,
                                        model.maxScoreReached
                                    )
                                    apply()
                                }
                        }
                        grade()
                        // Clears currentNumber so inProgress turns false and the keypad returns to
                        // free input. The animation's end then only refreshes the UI.
                        model.sequenceDone()
                    }
                } else {
                    if (!model.difficultNumbers.contains(model.currentNumber)) {
                        model.difficultNumbers.add(model.currentNumber)
                        updateDifficultNumbers()
                    }
                    animate(
                        if (digitsSwapped) {
                            R.drawable.ic_checkerrorswap
                        } else {
                            R.drawable.ic_checkerror
                        },
                        true
                    )
                    // The correct number stays visible until the animation ends and hides it.
                    correctNumber.apply {
                        visibility = View.VISIBLE
                        text = model.currentNumber.toString()
                    }
                }
            }
        }
    }

    /**
     * Runs once the engine is ready, and only then can languages be probed. A locale counts as
     * supported only when the check returns exactly LANG_AVAILABLE, and the menu is refreshed to
     * enable those items.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            model.availableLanguages.addAll(
                languageToLocale.filter { (_, locale) ->
                    textToSpeech.isLanguageAvailable(locale) == TextToSpeech.LANG_AVAILABLE
                }.keys
            )
            updateMenu()
        } else Log.e("MainActivity", "Initialization of textToSpeech failed!")
    }

    private lateinit var textToSpeech: TextToSpeech

    private var manager: ReviewManager? = null
    private var reviewInfo: ReviewInfo? = null
    /**
     * Requests review info ahead of time so askForReview can launch without waiting. Below
     * Lollipop, or if the request fails, reviewInfo stays null and askForReview does nothing.
     */
    private fun initReviews() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            manager = ReviewManagerFactory.create(this)
            manager?.requestReviewFlow()?.addOnCompleteListener { request ->
                if (request.isSuccessful) {
                    reviewInfo = request.result
                } else Log.e("MainActivity", "Initialization of review manager failed!")
            }
        }
    }

    private fun askForReview() {
        reviewInfo?.let { reviewInfo ->
            manager?.launchReviewFlow(this, reviewInfo)
                ?.addOnFailureListener { e ->
                    Log.e("MainActivity", "askForReview launchReviewFlow failed ($e)!")
                }?.addOnCompleteListener { _ ->
                    Log.e("MainActivity", "askForReview launchReviewFlow succeeded!")
                }
        }
    }

    /**
     * Each digit button carries its digit as a string tag.
     */
    private fun digitClicked(v: View) {
        model.appendDigit((v.tag as String).toInt())
        updateUI()
    }

    /**
     * Wires the keypad, starts TextToSpeech and the review request, accepts a start number from
     * the intent URI, and restores the saved settings.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        binding.includes.apply {
            arrayOf(
                button0,
                button1,
                button2,
                button3,
                button4,
                button5,
                button6,
                button7,
                button8,
                button9
            ).forEach { button -> button.setOnClickListener(::digitClicked) }
            delButton.setOnClickListener {
                model.deleteDigit()
                updateUI()
            }
            sayButton.setOnClickListener { doSay() }
            goButton.setOnClickListener { doGo() }
            startButton.setOnClickListener { doStart() }
        }
        textToSpeech = TextToSpeech(this, this)
        initReviews()
        // A last path segment that is a number in 1..LARGEST_NUMBER_TEXT_TO_SPEECH pre-fills the
        // input. For example, a segment of 250 leaves 250 ready to be said; anything else is
        // ignored.
        intent.data?.let { intentUri ->
            intentUri.lastPathSegment?.toIntOrNull()?.let { inputNumberFromIntent ->
                if ((1 <= inputNumberFromIntent) && (inputNumberFromIntent <= LARGEST_NUMBER_TEXT_TO_SPEECH)) {
                    model.currentInput = inputNumberFromIntent
                }
            }
        }
        binding.includes.apply {
            correctNumber.visibility = View.GONE
            feedbackImageView.visibility = View.GONE
            // Progress is counted in correct answers, from 0 to 10.
            progressBar.max = CORRECT_NUMBERS_NEEDED
        }
        getSharedPreferences(PREF_FILE, MODE_PRIVATE).apply {
            model.currentLanguages =
                getInt(
                    LANGUAGE_PREF_KEY,
                    DEFAULT_LANGUAGE_SET_INT
                ).toSet<WeliZahlLanguage>()
            model.maxScoreReached = getInt(MAX_SCORE_REACHED_PREF_KEY, 0)
            // Entries that are not positive numbers become 0 and are dropped. A missing key yields
            // an empty set.
            model.difficultNumbers = (getStringSet(
                DIFFICULT_NUMBERS_PREF_KEY,
                LinkedHashSet<String>()
            ))?.map { it.toIntOrNull() ?: 0 }?.filter { it > 0 }
                ?.toMutableSet() ?: LinkedHashSet()
        }
        updateUI()
    }

    override fun onDestroy() {
        textToSpeech.stop()
        textToSpeech.shutdown()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Dismissing here also runs the dialog's dismiss listener, which clears alertDialog.
        alertDialog?.dismiss()
    }

    /**
     * Checks a language only when it is both selected and supported, and disables unsupported
     * ones. It is called after onInit, menu creation, a toggle and a speech fallback.
     */
    fun updateMenu() {
        mainMenu?.let { menu ->
            itemToLanguageMap.forEach { (itemId, language) ->
                menu.findItem(itemId).apply {
                    isChecked = (language in model.currentLanguages) && (language in model.availableLanguages)
                    isEnabled = language in model.availableLanguages
                }
            }
        }
    }

    @Suppress("UNUSED")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        mainMenu = menu
        updateMenu()
        return true
    }

    @Suppress("UNUSED")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // A language item toggles its language, refreshes the menu and the keypad limits, and
        // saves the selection as a bitmask. The about item opens AboutActivity with the best-score
        // count, and anything else goes to the superclass.
        return itemToLanguageMap[item.itemId]?.let { language ->
            model.setCurrentLanguage(item.itemId)
            updateMenu()
            updateUI()
            getSharedPreferences(PREF_FILE, MODE_PRIVATE).edit().apply {
                putInt(LANGUAGE_PREF_KEY, model.currentLanguages.toInt())
                apply()
            }
            true
        } ?: run {
            when (item.itemId) {
                R.id.aboutWeliZahl ->
                    startActivity(
                        Intent(
                            this,
                            AboutActivity::class.java
                        ).putExtra(MAX_SCORE_REACHED_PREF_KEY, model.maxScoreReached)
                    )

                else -> return super.onOptionsItemSelected(item)
            }
            true
        }
    }

    companion object {
        /**
         * Because it lives in the companion object, the model and any round in progress outlive
         * activity recreation, such as on rotation, for as long as the process lives.
         */
        private val model = WeliZahlModel()
    }
}
