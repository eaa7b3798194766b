/*
 * Fetches a text list of file names over HTTP on a new thread and passes it to a callback, which
 * runs on that thread and not on the caller's.
 */
package unnamed

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class HttpHelper {

    // Asks the list page for the names of the files under rootPath (the answer is text, one name a
    // line) off the main thread, and hands them to onResult on that thread; null on any failure.
    fun fetchFileList(listUrl: String, rootPath: String, onResult: (ArrayList<String>?) -> Unit) {
        Thread {
            val fileList = try {
                // The path is URL-encoded, so Images/SimmeredJourney246 goes out as
                // path=Images%2FSimmeredJourney246.
                val url = URL(listUrl + "?path=" + URLEncoder.encode(rootPath, "UTF-8"))
                val connection = url.openConnection() as HttpURLConnection
                try {
                    // Any status but 200 gives null, while a 200 answer with no names gives an
                    // empty list.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) null
                    else connection.inputStream.bufferedReader()
                        .readLines().filterTo(ArrayList()) { it.isNotBlank() }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            onResult(fileList)
        }.start()
    }
}
