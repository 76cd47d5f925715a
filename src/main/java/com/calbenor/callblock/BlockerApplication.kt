/*
 * Exposes an app-wide coroutine scope on the IO dispatcher and a LocalStore created on first
 * access.
 */
package com.calbenor.callblock

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class BlockerApplication : Application() {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope's other children.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val store by lazy { LocalStore(this) }
}
