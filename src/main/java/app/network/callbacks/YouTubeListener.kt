package app.network.callbacks

import i4.c_2
import i4.d_2
import i4.e_2
import j4.a_2

/**
 * Player listener that remembers the playing state, the current second, the last video id
 * and an HTML5 player error.
 */
class YouTubeListener : a_2() {
    var ready = false
    var playing = false
    var error: c_2? = null
    var videoId: String? = null
    var currentSecond = 0f

    override fun a(youTubePlayer: e_2, second: Float) {
        currentSecond = second
    }

    override fun b(youTubePlayer: e_2, error: c_2) {
        when (error) {
            // Only the HTML5 player error is kept. Other errors leave the field as it was, and
            // nothing here clears it.
            c_2.HTML_5_PLAYER -> this.error = error
            else -> {}
        }
    }

    override fun d(youTubePlayer: e_2, state: d_2) {
        when (state) {
            d_2.PLAYING -> playing = true
            // Buffering and other states leave playing unchanged.
            d_2.ENDED, d_2.PAUSED -> playing = false
            else -> {}
        }
    }

    override fun e(youTubePlayer: e_2, videoId: String) {
        this.videoId = videoId
    }
}
