/*
 * Holds one game's state: the order in which numbers are asked, the typed input, the round's
 * scores and the language selection. createNumber draws from a shuffled permutation, sometimes
 * choosing the reverse of the previous number, and repeats no number until the permutation is used
 * up. checkAnswer updates the scores. playCurrentNumber picks a language and plays from raw
 * resources or through TextToSpeech.
 */
package ch.obralix.welizahl

import android.content.Context
import android.os.Build
import android.speech.tts.TextToSpeech
import kotlin.random.Random

class WeliZahlModel {
    /**
     * Best-score counts that lead to a review request: i*(i+5)+2 and i*(i+6)+5 for i in 0..20,
     * which give 2, 8, 16… and 5, 12, 21….
     */
    val reviewValues = (0..maxParameterForReviewValuesFormula).map { it * (it + 5) + 2 }.plus(
        (0..maxParameterForReviewValuesFormula).map { it * (it + 6) + 5 }).toSet()

    private var permutation = listOf<Int>()
    private var permutationIndex = 0

    var currentInput = 0
    var currentNumber = 0
    /**
     * Remembered so that chooseLanguage can avoid the same language twice in a row.
     */
    private var lastLanguageUsed: WeliZahlLanguage? = null

    var correctNumbers = 0
    var wrongNumbers = 0

    var currentLanguages: MutableSet<WeliZahlLanguage> = mutableSetOf(WeliZahlLanguage.CH)
    var availableLanguages = mutableSetOf(WeliZahlLanguage.CH)
    var difficultNumbers: MutableSet<Int> = mutableSetOf()
    var maxScoreReached = 0
    var testMode = false
    /**
     * Numbers asked since the last randomPermutation. Both the reverse choice and the permutation
     * walk skip them.
     */
    private val usedNumbers = mutableSetOf<Int>()

    /**
     * Test mode uses 1..100 in order instead of a shuffle. This also clears usedNumbers and
     * rewinds the index, and it must run before the first createNumber because the permutation
     * starts empty.
     */
    fun randomPermutation() {
        permutation =
            if (!testMode) makeRandomPermutation(
                LARGEST_NUMBER,
                SLICE_LENGTH,
                difficultNumbers,
                DIFFICULT_NUMBERS_IN_SLICE,
                SINGLE_DIGIT_NUMBERS_IN_SLICE)
            else (1..LARGEST_NUMBER).toList()

        usedNumbers.clear()
        permutationIndex = 0
    }
    
    /**
     * Either asks the previous number reversed, such as 37 then 73, or takes the next unused
     * permutation entry. The reverse is chosen with probability PROBABILITY_FOR_REVERSE, and only
     * if canReverse holds and the reverse is unused. When the permutation is exhausted, a new one
     * is built and redrawn until it does not start with the current number.
     */
    fun createNumber() {
        currentNumber =
            if (currentNumber.canReverse() &&
                !usedNumbers.contains(currentNumber.reversed()) &&
                Random.nextDouble() < PROBABILITY_FOR_REVERSE)
                currentNumber.reversed()
            else {
                while (permutationIndex < LARGEST_NUMBER &&
                    usedNumbers.contains(permutation[permutationIndex])) permutationIndex += 1
                if (permutationIndex == LARGEST_NUMBER) {
                    do { randomPermutation() }
                    while (permutation[0] == currentNumber)
                }
                permutation[permutationIndex++]
            }
        usedNumbers.add(currentNumber)
        currentInput = 0
    }

    fun maxScoreReachedAppropriate() =
        reviewValues.contains(maxScoreReached)

    /**
     * Toggles the language of a menu item id; unknown ids change nothing.
     */
    fun setCurrentLanguage(itemID: Int) {
        itemToLanguageMap[itemID]?.let { language ->
            if (currentLanguages.contains(language)) currentLanguages.remove(language)
            else currentLanguages.add(language)
        }
    }

    fun resetScore() {
        correctNumbers = 0
        wrongNumbers = 0
        randomPermutation()
    }

    fun currentInputAsText() =
        if (currentInput > 0) "$currentInput" else ""

    fun inProgress() =
        currentNumber > 0

    fun sequenceDone() {
        currentInput = 0
        currentNumber = 0
    }

    // text to speech languages accept much larger numbers than the recorded Swiss German ones
    fun largestNumber() =
        if (!inProgress() &&
            !currentLanguages.contains(WeliZahlLanguage.CH))
            /**
             * Outside a round with CH unselected, only text to speech can be used, so the larger
             * limit applies.
             */
            LARGEST_NUMBER_TEXT_TO_SPEECH
        else LARGEST_NUMBER

    /**
     * 0 is never valid, so an empty input cannot be said.
     */
    fun currentInputValid(): Boolean = currentInput in 1..largestNumber()

    /**
     * Picks among languages that are both selected and supported, falling back to CH when none
     * remain. With repetition avoidance and two or more candidates, it draws again until the
     * choice differs from the last one.
     */
    private fun chooseLanguage(avoidRepetition: Boolean): WeliZahlLanguage {
        val languages = currentLanguages.intersect(availableLanguages)
        var chosenLanguage =
            if (languages.isEmpty()) WeliZahlLanguage.CH
            else languages.random()
        if (avoidRepetition && languages.size > 1) {
            while (chosenLanguage == lastLanguageUsed) chosenLanguage = languages.random()
        }
        lastLanguageUsed = chosenLanguage
        return chosenLanguage
    }

    /**
     * The context must be a MainActivity. Removing the failed language disables it in the menu and
     * keeps it from being chosen again, and the number is then played from raw resources.
     */
    private fun fallBackToSwissGerman(language: WeliZahlLanguage, context: Context, number: Int) {
        availableLanguages.remove(language)
        (context as MainActivity).updateMenu()
        playNumber(context, number)
    }

    /**
     * Says the asked number during a round, otherwise the typed number if it is in range. With
     * neither, it returns before choosing a language.
     */
    fun playCurrentNumber(context: Context, textToSpeech: TextToSpeech, avoidRepetition: Boolean) {
        val number =
            if (inProgress()) currentNumber
            else if (currentInputValid()) currentInput
            else return

        val chosenLanguage = chooseLanguage(avoidRepetition)

        if (chosenLanguage == WeliZahlLanguage.CH)
            playNumber(context, number)
        else {
            if (textToSpeech.setLanguage(languageToLocale[chosenLanguage])
                != TextToSpeech.LANG_AVAILABLE) {
                fallBackToSwissGerman(chosenLanguage, context, number)
            }
            else if ((if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    textToSpeech.speak(number.toString(), TextToSpeech.QUEUE_FLUSH, null)
                else
                    textToSpeech.speak(
                        number.toString(), TextToSpeech.QUEUE_FLUSH, null, "")) != TextToSpeech.SUCCESS) {
                fallBackToSwissGerman(chosenLanguage, context, number)
            }
        }
    }

    fun appendDigit(d: Int) {
        currentInput = 10 * currentInput + d
    }

    fun deleteDigit() {
        currentInput /= 10
    }

    /**
     * Returns whether the answer is right and whether its digits are swapped; number 47 with input
     * 74 gives (false, true). A wrong answer also takes back one correct answer, but never below
     * 0.
     */
    fun checkAnswer(): Pair<Boolean, Boolean> {
        val correct = currentInput == currentNumber
        if (correct) correctNumbers += 1
        else {
            wrongNumbers += 1
            if (correctNumbers > 0) correctNumbers -= 1
        }
        return Pair(correct,
            currentInput > 12 && currentNumber > 12 && currentInput.reversed() == currentNumber)
    }
}
