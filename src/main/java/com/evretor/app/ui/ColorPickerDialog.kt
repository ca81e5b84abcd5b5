/*
 * A dialog with four sliders for alpha, red, green and blue, each 0 to 255, that previews the
 * combined color and passes it to a listener on confirm. The four component fields hold the
 * current values; each slider change updates its field, its label and the preview swatch. setColor
 * splits an ARGB int into the fields and moves the sliders, which fires onProgressChanged for any
 * slider whose value changes. The positive button requires onColorPickedListener to be set,
 * reports Color.argb of the fields and closes the dialog.
 */
package com.evretor.app.ui

import android.graphics.Color
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.evretor.app.R
import com.evretor.app.core.AppContext

class ColorPickerDialog : Dialog, SeekBar.OnSeekBarChangeListener {

    var onColorPickedListener: OnColorPickedListener? = null
    /**
     * Components start at 255, opaque white, and the constructor pushes them into the sliders.
     */
    private var alpha = 255
    private var red = 255
    private var green = 255
    private var blue = 255

    private val alphaController: SeekBar
    private val alphaValue: TextView
    private val redController: SeekBar
    private val redValue: TextView
    private val greenController: SeekBar
    private val greenValue: TextView
    private val blueController: SeekBar
    private val blueValue: TextView
    private val colorPreviewer: View

    constructor(appContext: AppContext) : super(appContext) {
        setTitle("Pick a color...")
        setContent(R.layout.colorpickerdialog)

        alphaController = findViewById(R.id.alpha_controller)
        // max is raised before any progress is set; with SeekBar's default max of 100, a progress
        // of 255 would be clamped.
        alphaController.max = 255
        alphaController.setOnSeekBarChangeListener(this)
        alphaValue = findViewById(R.id.alpha_value)

        redController = findViewById(R.id.red_controller)
        redController.max = 255
        redController.setOnSeekBarChangeListener(this)
        redValue = findViewById(R.id.red_value)

        greenController = findViewById(R.id.green_controller)
        greenController.max = 255
        greenController.setOnSeekBarChangeListener(this)
        greenValue = findViewById(R.id.green_value)

        blueController = findViewById(R.id.blue_controller)
        blueController.max = 255
        blueController.setOnSeekBarChangeListener(this)
        blueValue = findViewById(R.id.blue_value)

        colorPreviewer = findViewById(R.id.color_previewer)

        // Runs after every view is bound, because a progress change calls onProgressChanged, which
        // updates a label and the preview view.
        alphaController.progress = alpha
        redController.progress = red
        greenController.progress = green
        blueController.progress = blue

        setPositiveButtonText("Ok")
    }

    /**
     * Delegates to the primary constructor first, so the sliders exist before setColor moves them.
     */
    constructor(appContext: AppContext, color: Int) : this(appContext) {
        setColor(color)
    }

    /**
     * For example 0x80FF0000 gives alpha 128, red 255, green 0 and blue 0.
     */
    fun setColor(color: Int) {
        alpha = Color.alpha(color)
        red = Color.red(color)
        green = Color.green(color)
        blue = Color.blue(color)

        alphaController.progress = alpha
        redController.progress = red
        greenController.progress = green
        blueController.progress = blue
    }

    /**
     * Identity checks choose which field and label to update; the red slider's own background is
     * tinted too.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (seekBar === alphaController) {
            alpha = progress
            alphaValue.text = Integer.toString(alpha)
        } else if (seekBar === redController) {
            red = progress
            redController.setBackgroundColor(Color.argb(255, red, 0, 0))
            redValue.text = Integer.toString(red)
            redValue.setTextColor(Color.argb(255, red, 0, 0))
        } else if (seekBar === greenController) {
            green = progress
            greenValue.text = Integer.toString(green)
            greenValue.setTextColor(Color.argb(255, 0, green, 0))
        } else if (seekBar === blueController) {
            blue = progress
            blueValue.text = Integer.toString(blue)
            blueValue.setTextColor(Color.argb(255, 0, 0, blue))
        }

        // The preview is redrawn from all four fields after any slider moves.
        colorPreviewer.setBackgroundColor(Color.argb(alpha, red, green, blue))
    }

    override fun onPositiveButtonClicked() {
        // Throwing here skips close, so the dialog stays open when no listener is set.
        if (onColorPickedListener == null) throw IllegalStateException("OnColorPickedListener has not been set on this ColorPickerDialog.")
        onColorPickedListener!!.onColorPicked(Color.argb(alpha, red, green, blue))
        close()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {

    }

    interface OnColorPickedListener {
        fun onColorPicked(color: Int)
    }

    companion object {
        private const val serialVersionUID = 0L
    }

}
