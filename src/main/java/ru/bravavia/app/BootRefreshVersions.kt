/*
 * Boot step that suspends until the model has refreshed its versions.
 */
package ru.bravavia.app

        private suspend fun bootRefreshVersions(model: RadioModel) { model.refreshVersions() }
