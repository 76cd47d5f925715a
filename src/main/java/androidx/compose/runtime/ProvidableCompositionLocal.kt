package androidx.compose.runtime

/**
 * A [CompositionLocal] that can provide values to the composition using [provides].
 */
abstract class ProvidableCompositionLocal<T>(
    defaultFactory: () -> T
) : CompositionLocal<T>(defaultFactory) {
    /**
     * Construct a [ProvidedValue] datatype for this [ProvidableCompositionLocal] and [value].
     */
    public infix fun provides(value: T): ProvidedValue<T> = defaultProvidedValue(value)

    /**
     * Construct a [ProvidedValue] datatype for this [ProvidableCompositionLocal] and [value]
     * that only applies if the value is not already provided.
     */
    public infix fun providesDefault(value: T): ProvidedValue<T> =
        defaultProvidedValue(value).ifNotAlreadyProvided()

    internal abstract fun defaultProvidedValue(value: T): ProvidedValue<T>

    /**
     * Construct a [ProvidedValue] data type for this [ProvidableCompositionLocal] that
     * [compute]s its value from the values that have already been provided.
     */
    public fun providesComputed(compute: CompositionLocalAccessorScope.() -> T): ProvidedValue<T> =
        ProvidedValue(this, null, false, null, null, compute, false)

    /**
     * Reuses a compatible previous holder; every null result falls through to a fresh holder.
     */
    override fun updatedStateOf(
        value: ProvidedValue<T>,
        previous: ValueHolder<T>?
    ): ValueHolder<T> =
        when {
            previous is DynamicValueHolder<T> ->
                if (value.isDynamic) {
                    // Writes into the existing state so readers of it see the change without a new
                    // holder.
                    previous.state.value = value.effectiveValue
                    previous
                } else null
            previous is StaticValueHolder<T> ->
                if (value.isStatic && value.effectiveValue == previous.value) previous else null
            // Compared by reference, so a new lambda instance on each call replaces the holder.
            previous is ComputedValueHolder<T> ->
                if (value.compute === previous.compute) previous else null
            else -> null
        } ?: valueHolderOf(value)

    private fun valueHolderOf(value: ProvidedValue<T>): ValueHolder<T> = when {
        // Dynamic is checked first; without a supplied state one is made, using structural
        // equality when no policy is given.
        value.isDynamic -> DynamicValueHolder(
            value.state ?: mutableStateOf(value.value, value.mutationPolicy ?: structuralEqualityPolicy())
        )
        value.compute != null -> ComputedValueHolder(value.compute)
        value.state != null -> DynamicValueHolder(value.state)
        else -> StaticValueHolder(value.effectiveValue)
    }
}
