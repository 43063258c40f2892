package com.example.pulse_messenger

import android.app.Activity
import android.content.Intent
import android.media.MediaRecorder
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.File

// Records a video message from the camera and mic while showing the preview; a tap stops it and
// hands the file's path back in the "path" extra.
class VideoMessageRecorderActivity : Activity(), SurfaceHolder.Callback {
    private var recorder: MediaRecorder? = null
    private var file: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preview = SurfaceView(this)
        preview.holder.addCallback(this)
        preview.setOnClickListener { stopRecording() }
        setContentView(preview)
    }

    // The recorder needs the preview's surface, which exists only from here on.
    override fun surfaceCreated(holder: SurfaceHolder) {
        val output = File(cacheDir, "video_${System.currentTimeMillis()}.mp4")
        @Suppress("DEPRECATION")
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setVideoSource(MediaRecorder.VideoSource.CAMERA)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setOutputFile(output.absolutePath)
            setPreviewDisplay(holder.surface)
            prepare()
            start()
        }
        file = output
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    // Leaving without a tap frees the camera and mic.
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        recorder?.release()
        recorder = null
    }

    private fun stopRecording() {
        val mediaRecorder = recorder ?: return
        // stop throws when no valid data was recorded, as after a tap at once; the recorder is
        // released all the same and the caller gets no path.
        val stopped = runCatching { mediaRecorder.stop() }.isSuccess
        mediaRecorder.release()
        recorder = null
        if (stopped) setResult(RESULT_OK, Intent().putExtra("path", file!!.absolutePath)) else file!!.delete()
        finish()
    }
}
