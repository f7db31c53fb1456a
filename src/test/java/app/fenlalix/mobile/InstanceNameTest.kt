package app.fenlalix.mobile

import org.junit.Assert.assertEquals
import org.junit.Test

class InstanceNameTest {
    @Test
    fun cutsLongNamesWithinSixtyThreeBytesWithoutSplittingACharacter() {
        assertEquals("Pixel", InstanceName.truncate("Pixel"))
        // 31 two-byte characters take 62 bytes; the next one would make 64.
        assertEquals("é".repeat(31), InstanceName.truncate("é".repeat(40)))
        // A four-byte character that doesn't fit is left out whole.
        assertEquals("a".repeat(60), InstanceName.truncate("a".repeat(60) + "😀"))
    }
}
