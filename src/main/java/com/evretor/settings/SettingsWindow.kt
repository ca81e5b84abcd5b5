/*
 * Builds a scrolling list of every declaration the SettingsManager knows, with a bold heading for
 * each category and one row per setting holding a label and an editing control. init sorts the
 * declarations so that each category's rows sit together, then adds a heading whenever the
 * category changes. createControl reads the current value through the manager and picks a spinner,
 * a colour button, a folder button, a switch or a text field. Every listener writes back through
 * manager.setValue, which stores the value and passes it on to static fields or to the open
 * windows that declare it.
 */
package com.evretor.settings

import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.evretor.app.ui.ColorPickerDialog
import com.evretor.app.ui.Window
import com.evretor.app.util.dipToPx
import com.evretor.filemanager.FileDialog
import java.io.File

/**
 * Lists every known setting by category, each with the control its type implies. Each control
 * carries its setting's key as its tag.
 */
class SettingsWindow : Window() {

    override fun init() {
        title = "Settings"
        val manager = appContext.getService(SettingsManager::class.java)
        val list = LinearLayout(context)
        list.orientation = LinearLayout.VERTICAL
        val padding = dipToPx(context, 8).toInt()
        list.setPadding(padding, padding, padding, padding)
        var category: String? = null
        // Category comes first so that a category's rows are contiguous, which the heading check
        // below relies on; index orders the rows within a category and key breaks ties.
        val declarations = manager.declarations.values.sortedWith(
                compareBy({ it.setting.category }, { it.setting.index }, { it.key }))
        for (d in declarations) {
            // category starts as null, so the first row whose category is not null gets a heading,
            // and so does every later row whose category differs from the row before it.
            if (d.setting.category != category) {
                category = d.setting.category
                list.addView(TextView(context).apply {
                    text = category
                    setTypeface(null, Typeface.BOLD)
                    setPadding(0, padding * 2, 0, 0)
                })
            }
            val row = LinearLayout(context)
            // An empty setting name falls back to the name of the declaring field or method; width
            // 0 with weight 1 gives the label whatever space the control leaves.
            row.addView(TextView(context).apply { text = d.setting.name.ifEmpty { d.member.name } },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(createControl(manager, d).apply { tag = d.key })
            list.addView(row)
        }
        setContent(ScrollView(context).apply { addView(list) })
    }

    private fun createControl(manager: SettingsManager, d: SettingDeclaration): View {
        // getValue is null only for a key missing from declarations, and d comes from those same
        // declarations.
        val value = manager.getValue(d.key)!!
        val values: List<Any>? = d.possibleValues?.let {
            // For int settings the int list is used, so a spinner item has the same type as the
            // stored value and can compare equal to it.
            if (d.isInt) it.intValueList.toList() else it.values.toList()
        }
        return when {
            values != null -> Spinner(context).apply {
                adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, values)
                // indexOf gives -1 when the stored value is not among the choices; the spinner
                // then shows the first choice without storing it.
                setSelection(values.indexOf(value).coerceAtLeast(0), false)
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                        // The comparison keeps the listener from writing when the spinner reports
                        // the selection that is already stored, such as a callback for the
                        // selection set above.
                        if (values[position] != manager.getValue(d.key)) manager.setValue(d.key, values[position])
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
            }
            d.setting.type == SettingType.COLOR -> Button(context).apply {
                // A colour value is an ARGB int, shown as the button's background.
                setBackgroundColor(value as Int)
                setOnClickListener {
                    // The dialog starts from the value read at click time, so a colour picked
                    // earlier in this window is its starting point.
                    val dialog = ColorPickerDialog(appContext, manager.getValue(d.key) as Int)
                    dialog.onColorPickedListener = object : ColorPickerDialog.OnColorPickedListener {
                        override fun onColorPicked(color: Int) {
                            manager.setValue(d.key, color)
                            setBackgroundColor(color)
                        }
                    }
                    dialog.open()
                }
            }
            d.setting.type == SettingType.FILE -> Button(context).apply {
                text = value.toString()
                setOnClickListener {
                    // The folder dialog opens at the stored path and lets only a directory be
                    // chosen; the chosen path is stored as a string and becomes the button text.
                    val dialog = FileDialog(appContext, File(manager.getValue(d.key).toString()))
                    dialog.setMode(FileDialog.SELECT_DIR_MODE)
                    dialog.setOnFileSelectedListener(FileDialog.OnFileSelectedListener { file ->
                        manager.setValue(d.key, file.path)
                        text = file.path
                        true
                    })
                    dialog.open()
                }
            }
            d.isBoolean -> Switch(context).apply {
                isChecked = value as Boolean
                setOnCheckedChangeListener { _, checked -> manager.setValue(d.key, checked) }
            }
            else -> EditText(context).apply {
                setText(value.toString())
                if (d.isInt) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {
                        val text = s.toString()
                        // Text settings store every edit; int settings store only text that
                        // parses, so typing "-5" skips "-" and stores -5, and an emptied field
                        // leaves the stored value as it was.
                        if (!d.isInt) manager.setValue(d.key, text)
                        else text.toIntOrNull()?.let { manager.setValue(d.key, it) }
                    }

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                })
            }
        }
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
