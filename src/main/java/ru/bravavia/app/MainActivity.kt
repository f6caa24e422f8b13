package ru.bravavia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
    private val radio: RadioModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent, so the first composition already sees the model state set by the
        // launch link.
        radio.openLink(intent?.data)
        setContent { AppRoot(radio) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the held intent so later reads of intent see this link, not the one that first
        // launched the activity.
        this@MainActivity.intent = intent
        // A link arriving while the activity is already running comes here instead of through
        // onCreate.
        radio.openLink(intent.data)
    }
}
