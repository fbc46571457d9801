package com.example.lyra.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.example.lyra.data.models.DocumentAttachment

private fun loadThumbnail(doc: DocumentAttachment): Bitmap? {
    return try {
        // This first decode reads only the dimensions into options and allocates no pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(doc.filePath, options)
        var sampleSize = 1
        val targetSize = 160
        // Double the sample size until both dimensions fit within the thumbnail size
        while (options.outWidth / sampleSize > targetSize || options.outHeight / sampleSize > targetSize) {
            // For example, a 1000x600 image stops at 8, giving 125x75.
            sampleSize *= 2
        }
        val finalOptions = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
        }
        BitmapFactory.decodeFile(doc.filePath, finalOptions)
    } catch (e: Exception) {
        // Any decode failure yields no thumbnail.
        null
    }
}
