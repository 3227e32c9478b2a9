// Stands in for the class that Android's view binding generates from layout/activity_about.xml.
package ch.obralix.welizahl.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import ch.obralix.welizahl.R

class ActivityAboutBinding private constructor(val root: View) {
    val webView = root.findViewById<WebView>(R.id.webView)!!
    val version = root.findViewById<TextView>(R.id.version)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityAboutBinding(inflater.inflate(R.layout.activity_about, null))
    }
}
