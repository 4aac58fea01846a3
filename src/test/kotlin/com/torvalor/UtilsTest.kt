/*
 * Tests the top-level helpers validateErrorMessage and convertMapToJson from the same package.
 */
package com.torvalor

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.io.IOException
import java.net.UnknownHostException
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    @Test
    fun networkFailuresReadAsABlockedApiAndOthersAsAConnectionError() {
        assertEquals("API is blocked", validateErrorMessage(UnknownHostException("api.example")))
        // Any IOException, including UnknownHostException, reads as a blocked API, and other
        // exceptions read as a connection error.
        assertEquals("API is blocked", validateErrorMessage(IOException()))
        assertEquals("Network connection error", validateErrorMessage(IllegalStateException()))
    }

    @Test
    fun mapsAndArraysBecomeJsonWithNumbersAsDoublesAndArrayNullsDropped() {
        val map = JavaOnlyMap.of(
            "count", 3.0,
            "on", true,
            "none", null,
            "inner", JavaOnlyMap.of("name", "x"),
            "list", JavaOnlyArray.of(1.0, null, JavaOnlyArray.of("a"))
        )
        // Both sides are parsed into JsonElements, so key order doesn't matter. The map's null
        // value is kept, while the array's null entry is dropped.
        assertEquals(
            Json.parseToJsonElement("""{"count":3,"on":true,"none":null,"inner":{"name":"x"},"list":[1,["a"]]}"""),
            Json.parseToJsonElement(convertMapToJson(map).toString())
        )
        assertNull(convertMapToJson(null))
    }
}
