package com.ralsanex.paysdk.internal.util

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The local checks the real-name form and repository run before anything is sent. */
class IdCardRulesTest {

    @Test
    fun idNumbersNeedChecksumAndARealPastBirthDate() {
        assertTrue(IdCard.isValid("440304198506151237"))
        // Spaces (ASCII and full-width) are dropped and a lowercase x counts as X.
        assertTrue(IdCard.isValid(" 110105 19491231　002x"))
        assertTrue(IdCard.isValid("110105491231002"))
        for (bad in listOf(
            "440304198506151238", // wrong check character
            "4403041985061512X7", // letter among the first 17
            "110105200002301237", // 30 February
            "110105299901011236", // born in the future
            "110105189901011239", // before 1900
            "110105491331002",    // 15 digits, month 13
            "11010549123100A",    // 15 with a letter
            "44030419850615123",  // 17 characters
            "",
        )) assertFalse(bad, IdCard.isValid(bad))
    }

    @Test
    fun namesAreChineseOrLatinInSegments() {
        for (ok in listOf("张三", "阿卜杜·热合曼", "John O'Neil", "Mary-Jane Smith", " 李四 ")) assertTrue(ok, IdCard.isValidName(ok))
        for (bad in listOf("", "   ", "张3", "张三 Li", "John  Smith", "·张三", "A".repeat(51))) assertFalse(bad, IdCard.isValidName(bad))
    }
}
