package com.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File

/** Software draw of the window (NATIVE graphics). captureToImage() times out under Robolectric (frame-commit callback never fires). */
fun Activity.snapshot(): Bitmap {
    val v = window.decorView
    return Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
}

fun saveScreenshot(bitmap: Bitmap, file: File) {
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screenshot: ${file.absolutePath} ${bitmap.width}x${bitmap.height}")
}
