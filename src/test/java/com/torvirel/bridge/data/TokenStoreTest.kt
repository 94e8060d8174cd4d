/*
 * Checks TokenStore.isValid on four stored values: a token an hour from expiry, an expired one,
 * one with a swapped payload, and a string with no dots. It then checks that clear leaves nothing
 * valid.
 */
package com.torvirel.bridge.data

import com.torvirel.bridge.jwt
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TokenStoreTest {

    @Test
    fun onlyAStoredTokenWithAFutureExpIsValid() {
        val store = TokenStore(RuntimeEnvironment.getApplication())
        // Keeps a fresh token's header and signature but puts a fixed payload in place of its own,
        // and the test expects this to be invalid.
        val noExp = jwt(60).split(".").let { listOf(it[0], "eyJzdWIiOiJ1MSJ9", it[2]).joinToString(".") }
        val validity = listOf(jwt(3600), jwt(-1), noExp, "not-a-jwt").map { store.save(it); store.isValid() }
        assertEquals(listOf(true, false, false, false), validity)
        store.clear()
        assertEquals(false, store.isValid())
    }
}
