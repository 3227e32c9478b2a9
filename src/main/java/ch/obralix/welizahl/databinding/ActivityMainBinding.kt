// Stands in for the class that Android's view binding generates from layout/activity_main.xml.
package ch.obralix.welizahl.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.Toolbar
import ch.obralix.welizahl.R

class ActivityMainBinding private constructor(val root: View) {
    val toolbar = root.findViewById<Toolbar>(R.id.toolbar)!!
    val includes = ContentMainBinding(root.findViewById(R.id.includes)!!)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null))
    }
}
