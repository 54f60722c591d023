/*
 * Copies a bundled asset into the app's private files directory and returns the resulting File.
 * The one-name overload uses the asset name as the output name too.
 */
package jp.melvalia.kh.khflutter.util

import android.content.Context
import java.io.File
import java.io.IOException

private const val BUFFER_SIZE = 4096
fun Context.copyAssetFile(fileName: String, overwrite: Boolean = false): File {
    return copyAssetFile(fileName, fileName, overwrite)
}
fun Context.copyAssetFile(assetFileName: String, outFileName: String, overwrite: Boolean): File {
    val outFile = File(filesDir, outFileName)
    // An existing file is returned as is, with no check of its size or content.
    if (!overwrite && outFile.exists()) {
        return outFile
    }
    val input = resources.getAssets().open(assetFileName)
    // openFileOutput writes into filesDir under the same name, so outFile points at the data
    // written here.
    val fos = openFileOutput(outFileName, Context.MODE_PRIVATE)
    val buf = ByteArray(BUFFER_SIZE)
    try {
        var length = input.read(buf)
        while (length != -1) {
            fos.write(buf, 0, length)
            length = input.read(buf)
        }
    } catch (e: IOException) {
        // A broken copy is not left behind to be returned as complete later.
        outFile.delete()
        throw e
    } finally {
        fos.close()
        input.close()
    }
    return outFile
}
