/*
 * Boot step that suspends until the model has pulled its palette.
 */
package ru.bravavia.app

        private suspend fun bootPullPalette(model: RadioModel) { model.pullPalette() }
