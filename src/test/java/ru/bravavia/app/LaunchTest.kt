package ru.bravavia.app

import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchTest : AppTest() {
    @Test fun launchShowsTheSixStationsAndTheGetAppStrip() {
        val activity = Host.launch().first.get()
        Host.idle(100)
        val texts = Host.texts(activity.window.decorView)
        for (name in listOf("RNDM", "WARP", "BOC", "UTAH", "110", "DNB")) assertTrue(texts.toString(), name in texts)
        assertTrue(texts.toString(), texts.any { it == I18n.t("ru", "get.app") || it == I18n.t("en", "get.app") })
    }
}
