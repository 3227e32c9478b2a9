/*
 * Checks the game rules through WeliZahlModel and top-level functions, with no activity involved:
 * the random permutation, the order in which numbers are drawn, scoring, the language bit mask,
 * digit reversal and the largest number. Each test that needs a model builds its own.
 */
package ch.obralix.welizahl

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun permutationHoldsEachNumberOnceAndTheDifficultOnesAndTwoSingleDigitsFirst() {
        // Expects every number from 1 to 100 once, the three difficult numbers among the first 9,
        // and at least 2 single digits among the first 9.
        val permutation = makeRandomPermutation(100, 9, setOf(47, 74, 88), 4, 2)
        assertEquals((1..100).toList(), permutation.sorted())
        val first = permutation.take(9)
        assertTrue(first.containsAll(setOf(47, 74, 88)))
        assertTrue(first.count { it in 1..9 } >= 2)
    }

    @Test
    fun numbersFollowThePermutationOrTheReversalAndDoNotRepeatAcrossPermutations() {
        val model = WeliZahlModel().apply { testMode = true; randomPermutation() }
        val numbers = (1..100).map { model.createNumber(); model.currentNumber }
        assertEquals((1..100).toList(), numbers.sorted())
        numbers.forEachIndexed { i, number ->
            val used = numbers.take(i)
            // In test mode, each number is either the smallest unused one or the reversal of the
            // number before it, when that number can reverse.
            assertTrue("$used, $number", number == (1..100).first { it !in used } ||
                used.last().canReverse() && number == used.last().reversed())
        }
        assertTrue(numbers.zipWithNext().any { (previous, next) -> next == previous.reversed() })

        model.testMode = false
        // Outside test mode, 1000 draws pass the end of the first permutation and never repeat the
        // previous number.
        val more = (1..1000).map { model.createNumber(); model.currentNumber }
        (listOf(numbers.last()) + more).zipWithNext { previous, next -> assertNotEquals(previous, next) }
    }

    @Test
    fun answersFlagSwappedDigitsAndTheScoreNeverDropsBelowZero() {
        val model = WeliZahlModel().apply { currentNumber = 47; currentInput = 74 }
        // 47 against 74 is wrong with swapped digits, and the score stays at 0 instead of going
        // negative.
        assertEquals(Pair(false, true), model.checkAnswer())
        assertEquals(0, model.correctNumbers)
        model.currentInput = 47
        assertEquals(Pair(true, false), model.checkAnswer())
        assertEquals(1, model.correctNumbers)
        model.currentNumber = 12
        model.currentInput = 21
        // 12 cannot reverse, so 21 counts as plainly wrong, and the score drops from 1 back to 0.
        assertEquals(Pair(false, false), model.checkAnswer())
        assertEquals(0, model.correctNumbers)
        assertEquals(2, model.wrongNumbers)
    }

    @Test
    fun languageSetsRoundTripThroughTheBitMask() {
        // EN's bit 2 (4) plus FR's bit 3 (8) gives 12.
        assertEquals(12, setOf(WeliZahlLanguage.EN, WeliZahlLanguage.FR).toInt())
        assertEquals(setOf(WeliZahlLanguage.EN, WeliZahlLanguage.FR), 12.toSet<WeliZahlLanguage>())
        // Bit 10 matches no language, so it is dropped.
        assertEquals(setOf(WeliZahlLanguage.CH), (1 or (1 shl 10)).toSet<WeliZahlLanguage>())
    }

    @Test
    fun onlyTwoDigitNumbersWithADifferentReversalCanReverse() {
        assertTrue(47.canReverse())
        assertFalse(12.canReverse())
        // 30 would reverse to 03, and 44 reverses to itself.
        assertFalse(30.canReverse())
        assertFalse(44.canReverse())
    }

    @Test
    fun theLargestNumberGrowsOnlyOutsideARoundWithoutSwissGerman() {
        val model = WeliZahlModel()
        assertEquals(100, model.largestNumber())
        model.currentLanguages = mutableSetOf(WeliZahlLanguage.EN)
        // With only English and no round running, the limit rises to 19081961. Setting a current
        // number of 5 brings it back to 100.
        assertEquals(19081961, model.largestNumber())
        model.currentNumber = 5
        assertEquals(100, model.largestNumber())
    }
}
