package com.calbenor.callblock

/** What to do with an incoming call. */
enum class Action { RING, SILENCE, BLOCK }
