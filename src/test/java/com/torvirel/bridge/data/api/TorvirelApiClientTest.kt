/*
 * Checks the three ways fetchCategories fails: a 401, a 2xx body that isn't a JSON array, and a
 * server that no longer listens.
 */
package com.torvirel.bridge.data.api

import com.torvirel.bridge.TestApi
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class TorvirelApiClientTest {

    @Test
    fun refusedTokenUnreachableServerAndBadBodyAreFailures() {
        // A 401 comes back as AuthExpiredException itself, not wrapped in another exception.
        TestApi(mapOf("/categories" to (401 to ""))).use {
            assertTrue(TorvirelApiClient.fetchCategories("t").exceptionOrNull() is AuthExpiredException)
        }
        // The status is 200, so only the array parsing inside mapCatching fails.
        TestApi(mapOf("/categories" to (200 to "<html>"))).use {
            assertTrue(TorvirelApiClient.fetchCategories("t").isFailure)
        }
        // The server of the last block is stopped: nothing listens there now.
        assertTrue(TorvirelApiClient.fetchCategories("t").exceptionOrNull() is IOException)
    }
}
