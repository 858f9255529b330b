/*
 * Turns a text payload into a QR code image for Compose, cached per payload so recomposition does
 * not encode it again.
 */
package net.drabevik.turravpn.ui.util

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** The QR code of [payload] (dark on white, with a quiet zone), or null without one. */
@Composable
fun rememberQrImage(payload: String?): ImageBitmap? = remember(payload) {
    // Null and blank payloads give no image rather than an empty code.
    if (payload.isNullOrBlank()) return@remember null
    // Encoded at 512 by 512 pixels with a margin of two modules.
    val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 512, 512, mapOf(EncodeHintType.MARGIN to 2))
    // Pixels are filled row by row: index i is column i % width and row i / width, so with width
    // 512, index 1025 is column 1, row 2.
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
    }
    Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888).asImageBitmap()
}
