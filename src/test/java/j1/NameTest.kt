package j1

import org.junit.Assert.assertEquals
import org.junit.Test

class NameTest {
    @Test
    fun cutsLongNamesWithinSixtyThreeBytesWithoutSplittingACharacter() {
        assertEquals("Pixel", b_2.K("Pixel"))
        // 31 two-byte characters take 62 bytes; the next one would make 64.
        assertEquals("é".repeat(31), b_2.K("é".repeat(40)))
        // A four-byte character that doesn't fit is left out whole.
        assertEquals("a".repeat(60), b_2.K("a".repeat(60) + "😀"))
    }
}
