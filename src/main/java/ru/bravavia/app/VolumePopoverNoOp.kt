/*
 * Holds an empty callback that does nothing when invoked.
 */
package ru.bravavia.app

internal val VolumePopoverNoOp: () -> Unit = {}
