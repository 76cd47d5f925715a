/*
 * Stored rule keyed by numberKey; number keeps the typed text, and label may be blank.
 */
package com.calbenor.callblock

data class NumberRule(
    val numberKey: String,
    val blocked: Boolean,
    val number: String,
    val label: String,
)
