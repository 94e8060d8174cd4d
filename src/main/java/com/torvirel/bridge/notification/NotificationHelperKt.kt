@file:JvmName("NotificationHelperKt")

package com.torvirel.bridge.notification

/**
 * NotificationHelper writes these keys and the receiver reads them, so both sides must use them.
 */
const val EXTRA_NOTIF_ID : String = "notif_id"

const val EXTRA_AMOUNT : String = "amount"

const val EXTRA_TYPE : String = "type"

const val EXTRA_CURRENCY : String = "currency"

const val EXTRA_DESCRIPTION : String = "description"

const val EXTRA_BANK_NAME : String = "bank_name"

const val EXTRA_IDEMPOTENCY_KEY : String = "idempotency_key"

/**
 * The receiver tells Add from Dismiss only by these action strings.
 */
const val ACTION_ADD : String = "com.torvirel.bridge.ACTION_ADD"

const val ACTION_DISMISS : String = "com.torvirel.bridge.ACTION_DISMISS"
