package app.binding

/** The views of the main screen (layout main_layout_iframe) that MainActivity keeps. */
class InstanceRegistry {
    var widgetConfig: Any? = null
    var youtubePlayerContainer: Any? = null
    var youtubePlayerView: Any? = null
}
