package ru.bravavia.app

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Sets the volume from the touch height on press and while dragging. */
suspend fun AwaitPointerEventScope.volumeGesture(
    radio: RadioModel,
) {
    val down = awaitFirstDown()
    // The press alone sets the volume, so a tap without movement still takes effect.
    radio.setVolume(volumeFromY(down.position.y, size.height.toFloat()))
    // Tracks only the pointer that went down and stops when it lifts.
    drag(down.id) { change ->
        radio.setVolume(volumeFromY(change.position.y, size.height.toFloat()))
    }
}
