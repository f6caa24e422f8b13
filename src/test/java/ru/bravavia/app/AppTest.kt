package ru.bravavia.app

import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Tests that launch the whole app through [Host.launch]. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @After fun endApp() = Host.end()
}
