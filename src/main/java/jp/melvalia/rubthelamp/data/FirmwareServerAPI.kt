/*
 * Looks up the newest firmware release in an XML index on the product server and downloads
 * firmware images into the app's private file storage. Local files are named from the version and
 * the last URL path segment, so existsInLocal, downloadFirmwareIfNeeded and downloadFirmware all
 * resolve the same path for a given URL and version. fetchLatestVersionFromServer yields the
 * version and URL that callers then pass to the download methods. Both network calls block until
 * they finish or fail.
 */
package jp.melvalia.rubthelamp.data

import android.content.Context
import android.util.Log

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

import org.w3c.dom.Element
import org.w3c.dom.Node

object FirmwareServerAPI {
    private const val TAG = "FirmwareServerAPI"
    /**
     * Used in milliseconds for both the connect and read timeouts, and also as the buffer size in
     * bytes of the download stream.
     */
    const val TIMEOUT = 10000
    const val TEST_SERVER = "https://firmware.example/pc/jp/hp/ndl/e6eb79vp/"
    const val PRODUCT_SERVER = "https://firmware.example/pc/jp/hp/ndl/rphd610n/"

    fun fileName(firmwareUrl: String, version: String): String {
        // Example: a URL ending in "/fw/image.bin" with version "1.2.3" gives "1.2.3_image.bin"; a
        // URL with no slash keeps the whole string, because lastIndexOf gives -1 and the substring
        // starts at 0.
        return "${version}_${firmwareUrl.substring(firmwareUrl.lastIndexOf('/') + 1, firmwareUrl.length)}"
    }

    fun existsInLocal(context: Context, firmwareUrl: String, version: FirmwareVersion): Boolean {
        return context.getFileStreamPath(fileName(firmwareUrl, "$version")).exists()
    }

    fun fetchLatestVersionFromServer(): Pair<FirmwareVersion, String>? {
        Log.d(TAG, "fetchLatestVersionFromServer")
        try {
            val factory: DocumentBuilderFactory = DocumentBuilderFactory.newInstance()
            // Keep external entities of the fetched index from being resolved
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            } catch (e: ParserConfigurationException) {
                // Parser does not support these features
            }
            val docBuilder = factory.newDocumentBuilder()
            // Fetches and parses the index in one blocking call; any I/O or parse failure lands in
            // the outer catch and ends in null.
            val xmlData = docBuilder.parse("${PRODUCT_SERVER}index.xml")

            xmlData.documentElement.normalize()
            val nList = xmlData.getElementsByTagName("Release")
            for (index in 0 until nList.length) {
                val nNode = nList.item(index)
                if (nNode.nodeType == Node.ELEMENT_NODE) {
                    val element = nNode as Element
                    val nAttr = element.attributes
                    // The first attribute of the first Release element is taken as the version, so
                    // that element is treated as the latest; an element with no attributes throws
                    // and ends in null.
                    val latestVersionStr = nAttr.item(0).nodeValue
                    val url = element.textContent
                    // A version that is not four hex digits becomes NONE, which isValid reports as
                    // invalid.
                    val latestVersion = FirmwareVersion.from(latestVersionStr) ?: FirmwareVersion.NONE
                    Log.d(TAG, "latest version: $latestVersionStr")
                    Log.d(TAG, "url: $url")
                    return Pair(latestVersion, url)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached after any exception, or when the index holds no Release element.
        return null
    }

    fun downloadFirmwareIfNeeded(context: Context, firmwareUrl: String, version: FirmwareVersion): File? {
        Log.d(TAG, "downloadFirmwareIfNeeded")
        val outputPath = context.getFileStreamPath(fileName(firmwareUrl, "$version"))
        if (outputPath.exists()) { // already exists
            Log.d(TAG, "already exists")
            return outputPath
        }
        // Only a missing file is fetched; an existing file is returned without any check of its
        // contents.
        return downloadFirmware(context, firmwareUrl, version)
    }

    fun downloadFirmware(context: Context, firmwareUrl: String, version: FirmwareVersion): File? {
        val outputPath = context.getFileStreamPath(fileName(firmwareUrl, "$version"))
        if (outputPath.exists()) { // already exists
            Log.d(TAG, "already exists ${outputPath.path} delete")
            outputPath.delete()
        }

        var input: BufferedInputStream? = null
        var fos: FileOutputStream? = null
        try {
            val newUrl = URL(firmwareUrl)
            val connection = newUrl.openConnection()
            connection.readTimeout = TIMEOUT
            connection.connectTimeout = TIMEOUT
            connection.connect()
            input = BufferedInputStream(connection.getInputStream(), TIMEOUT)
            // If this is 0, the percentage division below throws and the download returns null;
            // -1, sent when the length is unknown, only yields odd logged percentages.
            val lengthOfFile = connection.contentLength
            Log.d(TAG, "length: $lengthOfFile")

            fos = context.openFileOutput(outputPath.name, Context.MODE_PRIVATE)

            val data = ByteArray(1024)
            var progress = 0
            var lastProgress = progress
            var count = 0

            Log.d(TAG, "Start download")
            // The first pass writes zero bytes because count starts at 0; after that, each pass
            // adds the previous read to progress and writes it, and the loop ends when read
            // returns -1.
            while (count != -1) {
                progress += count
                // Integer percent: 512 of 2048 bytes gives 25, and only a change in this value is
                // logged.
                val p = (progress * 100 / lengthOfFile)
                if (lastProgress != p) {
                    Log.d(TAG, "Progress: $p")
                    lastProgress = p
                }
                fos!!.write(data, 0, count)
                count = input.read(data)
            }
            Log.d(TAG, "Finish download")
        } catch (e: Exception) {
            e.printStackTrace()
            // A download that broke off leaves no file, so the next call fetches it again.
            outputPath.delete()
            return null
        } finally {
            Log.d(TAG, "Close")
            // Runs on success and failure alike; on failure, the partial file was already deleted
            // in the catch before the streams are closed here.
            fos?.flush()
            fos?.close()
            input?.close()
        }
        return outputPath
    }
}
