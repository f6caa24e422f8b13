package ru.bravavia.app

/**
 * Volatile so readers on other threads see each newly published snapshot.
 */
object SpectrumBus {
    /** Latest spectrum snapshot as JSON; not live until audio flows. */
    @Volatile var payload: String = "{\"live\":false}"
}
