package ru.bravavia.app

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Tests of the app on its host: each starts from a fresh install's settings and ends its app. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val context get() = RuntimeEnvironment.getApplication()

    /**
     * commit, not apply, so the cleared settings are on disk before the test launches the app.
     */
    @Before fun freshSettings() { LoudnessStore.prefs(context).edit().clear().commit() }

    @After fun endApp() = Host.end()
}
