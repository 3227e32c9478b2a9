// Stands in for the class that Android's view binding generates from layout/content_main.xml.
package ch.obralix.welizahl.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import ch.obralix.welizahl.R

/**
 * Looks up each view of the main content layout under the given root, once at construction, and
 * keeps it in a typed field. Unlike the activity bindings, it inflates nothing and takes a root
 * that is already inflated, such as the view ActivityMainBinding finds under R.id.includes. Every
 * lookup ends in !!, so a layout missing any of these ids fails with a NullPointerException while
 * the binding is built.
 */
class ContentMainBinding(root: View) {
    val progressBar = root.findViewById<ProgressBar>(R.id.progressBar)!!
    val inputNumber = root.findViewById<TextView>(R.id.inputNumber)!!
    val correctNumber = root.findViewById<TextView>(R.id.correctNumber)!!
    val feedbackImageView = root.findViewById<ImageView>(R.id.feedbackImageView)!!
    val goButton = root.findViewById<Button>(R.id.goButton)!!
    val delButton = root.findViewById<Button>(R.id.delButton)!!
    val sayButton = root.findViewById<Button>(R.id.sayButton)!!
    val startButton = root.findViewById<Button>(R.id.startButton)!!
    /**
     * The ten digit keys are separate fields, from 0 to 9, and no list gathers them.
     */
    val button0 = root.findViewById<Button>(R.id.button0)!!
    val button1 = root.findViewById<Button>(R.id.button1)!!
    val button2 = root.findViewById<Button>(R.id.button2)!!
    val button3 = root.findViewById<Button>(R.id.button3)!!
    val button4 = root.findViewById<Button>(R.id.button4)!!
    val button5 = root.findViewById<Button>(R.id.button5)!!
    val button6 = root.findViewById<Button>(R.id.button6)!!
    val button7 = root.findViewById<Button>(R.id.button7)!!
    val button8 = root.findViewById<Button>(R.id.button8)!!
    val button9 = root.findViewById<Button>(R.id.button9)!!
}
