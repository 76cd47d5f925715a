package androidx.compose.ui.platform

import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize

/**
 * An interface to get information about the window associated with the current compose hierarchy.
 */
interface WindowInfo {
    /**
     * Gets whether the window that the current compose hierarchy is added to is focused
     * or not.
     */
    val isWindowFocused: Boolean

    /**
     * Gets the current [PointerKeyboardModifiers] state.
     *
     * This states tracks which modifier keys are currently pressed.
     */
    val keyboardModifiers: PointerKeyboardModifiers
        get() = WindowInfoImpl.globalKeyboardModifiers.value

    /**
     * Gets the current window container size in [IntSize] values.
     *
     * Defaults to a size of [Int.MIN_VALUE] in both dimensions.
     */
    val containerSize: IntSize
        get() = IntSize(Int.MIN_VALUE, Int.MIN_VALUE)

    /**
     * Gets the current window container size in [DpSize] values.
     */
    val containerDpSize: DpSize
        get() = DpSize.Unspecified
}
