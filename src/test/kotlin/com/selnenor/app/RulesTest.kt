/*
 * Checks Api.isNewer against version 3.1.8 for each case in the table.
 */
package com.selnenor.app

import com.selnenor.app.data.Api
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun isNewerComparesNumericParts() {
        val cases = listOf(
            "3.2.0" to true, "3.1.9" to true, "3.1.10" to true, "4.0" to true, "3.1.8.1" to true,
            "3.1.8" to false, "3.1.8.0" to false, "3.1.7" to false, "3.1" to false, "2.9.99" to false, "" to false,
        )
        for ((v, newer) in cases) assertEquals(v, newer, Api.isNewer(v, "3.1.8"))
    }
}
