package com.torvirel.bridge.data.api

/**
 * The API answered 401: the sign-in token was refused, so the user must sign in again.
 */
class AuthExpiredException : Exception("The sign-in token was refused (HTTP 401)")
