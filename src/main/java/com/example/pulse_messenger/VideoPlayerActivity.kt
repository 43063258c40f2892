package com.example.pulse_messenger

import android.app.Activity
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView

// Plays the video file named by the "path" extra, with the system's playback controls.
class VideoPlayerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoView = VideoView(this)
        videoView.setMediaController(MediaController(this))
        videoView.setVideoPath(intent.getStringExtra("path"))
        setContentView(videoView)
        videoView.start()
    }
}
