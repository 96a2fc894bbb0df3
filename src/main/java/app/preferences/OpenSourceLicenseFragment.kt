/*
 * Shows the bundled open-source license HTML in a WebView. It reads the raw resource byte by byte
 * into memory, turns it into text and loads that text. On API 28 and above the page is passed
 * Base64-encoded with an explicit UTF-8 charset. Older versions receive the text directly.
 */
package app.preferences

import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.jalvivex.calendarplus.widgets.integration.R
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset

class OpenSourceLicenseFragment : Fragment() {

    var webView: WebView? = null
    var rootView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.opensource_license_layout, container, false)

        webView = rootView?.findViewById(R.id.webView)

        val `is` = resources.openRawResource(R.raw.opensource_license)
        val outputStream = ByteArrayOutputStream()

        try {
            var i = `is`.read()
            while (i != -1) {
                outputStream.write(i)
                i = `is`.read()
            }
            // On a read error, the bytes collected so far are still displayed.
            `is`.close()
        } catch (e: IOException) {
        }

        // Decoded with the platform default charset, then encoded again as UTF-8 on the Base64
        // path.
        val data = outputStream.toString()
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                val unencodedHtml = data
                val encodedHtml = Base64.encodeToString(unencodedHtml.toByteArray(Charset.forName("UTF-8")), Base64.DEFAULT)
                webView?.loadData(encodedHtml, "text/html; charset=utf-8", "base64")
            } catch (ignored: Exception) {
            }

        } else {
            webView?.loadDataWithBaseURL(null, data, "text/html", "utf-8", null)
        }

        return rootView
    }
}
