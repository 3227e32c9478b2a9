package ch.obralix.welizahl

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import java.util.EnumSet
import java.util.Locale

const val DEBUG_VERSION = false
private const val ANIMATION_DURATION = 2000L
private val MAGIC_NUMBER = 7 * 13
internal val CORRECT_NUMBERS_NEEDED = 10
internal val CORRECT_NUMBERS_THRESHOLD = CORRECT_NUMBERS_NEEDED / 2
const val LARGEST_NUMBER = 100
private val SLICE_LENGTH = 9
private val SINGLE_DIGIT_NUMBERS = 9
private val SINGLE_DIGIT_NUMBERS_IN_SLICE = 2
private val DIFFICULT_NUMBERS_IN_SLICE = 4
private val DIFFICULT_NUMBERS_PREF_KEY = "welizahldifficultnumbers"
private val LARGEST_NUMBER_TEXT_TO_SPEECH = 19081961
/**
 * Bit mask with only the CH bit set, which is 1.
 */
internal val DEFAULT_LANGUAGE_SET_INT = setOf(WeliZahlLanguage.CH).toInt()
private val LANGUAGE_PREF_KEY = "welizahllanguage"
private val PREF_FILE = "welizahl.pr"
const val MAX_SCORE_REACHED_PREF_KEY = "welizahlmaxscorereached"
private val PROBABILITY_FOR_REVERSE = 0.6
private val maxParameterForReviewValuesFormula = 20
internal val itemToLanguageMap =
    mapOf(
        R.id.itCH to WeliZahlLanguage.CH,
        R.id.itDE to WeliZahlLanguage.DE,
        R.id.itEN to WeliZahlLanguage.EN,
        R.id.itFR to WeliZahlLanguage.FR,
        R.id.itIT to WeliZahlLanguage.IT,
        R.id.itCN to WeliZahlLanguage.CN,
        R.id.itES to WeliZahlLanguage.ES)
internal val languageToLocale =
    mapOf(
        WeliZahlLanguage.DE to Locale.GERMAN,
        WeliZahlLanguage.EN to Locale.ENGLISH,
        WeliZahlLanguage.FR to Locale.FRENCH,
        WeliZahlLanguage.IT to Locale.ITALIAN,
        WeliZahlLanguage.CN to Locale.CHINESE,
        WeliZahlLanguage.ES to Locale("es"))

internal fun playResource(context: Context, resource: String) {
    // MediaPlayer.create returns null when the resource cannot be played, and then nothing plays.
    // Each player releases itself after playing.
    MediaPlayer.create(context, Uri.parse("android.resource://ch.obralix.welizahl/raw/$resource"))
        ?.let {
            it.setOnCompletionListener { mp -> mp.release() }
            it.start() }
}

internal fun playNumber(context: Context, number: Int) {
    // Recordings exist as n1..n100, so other numbers are silently ignored.
    if (number in 1..100) playResource(context, "n$number")
}

/**
 * Bit n is set for ordinal n, e.g. {EN, FR} gives 4 or 8 = 12. Shift counts wrap at 32, so this
 * only holds for enums of up to 32 constants.
 */
fun <T : Enum<T>> Set<T>.toInt() = fold(0) { acc, x -> acc.or(1.shl(x.ordinal)) }

/**
 * Inverse of toInt. Set bits that match no ordinal are dropped.
 */
inline fun <reified T : Enum<T>> Int.toSet():
    MutableSet<T> {
    return EnumSet.allOf(T::class.java)
        .filterTo(mutableSetOf<T>()) { value -> 1.shl(value.ordinal) and this != 0
    }.toMutableSet()
}

/**
 * Only meaningful for 0..99, e.g. 47 gives 74.
 */
internal fun Int.reversed() =
    10 * (this % 10) + (this / 10) // two digit number reversed

/**
 * Excludes 1..12, numbers ending in 0 (30 would read back as 3) and numbers equal to their
 * reversal such as 44.
 */
fun Int.canReverse() =
    this > 12 &&
        this % 10 != 0 &&
        this != 10 * (this % 10) + (this / 10)

fun Int.min(other: Int) =
    if (this >= other) other
    else this

/**
 * The first sliceLength entries mix up to difficultNumbersInSlice difficult numbers with
 * singleDigitNumbersInSlice numbers from 1..9. The remaining numbers follow in random order.
 * singleDigitNumbersInSlice must not exceed the count of single-digit numbers, or subList throws.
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
    val singleDigitNumbers = (1..SINGLE_DIGIT_NUMBERS.min(largestNumber)).shuffled()
    val firstSlice =
        shuffledDifficultNumbers.subList(
            0, shuffledDifficultNumbers.size.min(difficultNumbersInSlice)) +
                singleDigitNumbers.subList(0, singleDigitNumbersInSlice)
    // A difficult single-digit number may be drawn twice, and the set collapses it. With 9, 4 and
    // 2 the slice then has 5 distinct numbers plus 4 from rest instead of 6 plus 3.
    val firstSliceSet = firstSlice.toSet()
    val rest = ((1..largestNumber).toSet().subtract(firstSliceSet)).shuffled()
    val permutation =
        (firstSliceSet.toList() +
            rest.subList(0, sliceLength - firstSliceSet.size)).shuffled() +
            rest.subList(sliceLength - firstSliceSet.size, rest.size)
    return permutation
}
