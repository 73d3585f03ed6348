// Stand-in for React Native's ImageStoreManager: reads the content at a uri and hands it back as
// base64 text through the success callback, or the reason through the error callback.
package com.facebook.react.modules.camera

import android.content.Context
import android.net.Uri
import app.task.Base64Encoder
import com.facebook.react.bridge.Callback

class ImageStoreManager(val context: Context) {
  companion object {
    @JvmStatic
    fun a(manager: ImageStoreManager?, uri: String?, success: Callback?, error: Callback?) {
      try {
        val stream = manager!!.context.contentResolver.openInputStream(Uri.parse(uri))
            ?: throw java.io.FileNotFoundException(uri)
        val text = stream.use { Base64Encoder.encode(it) }
        success?.invoke(text)
      } catch (e: Exception) {
        error?.invoke("Could not convert $uri: ${e.message}")
      }
    }
  }
}
