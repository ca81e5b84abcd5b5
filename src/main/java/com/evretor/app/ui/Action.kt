/*
 * Models a UI action: a label with an optional icon and child actions, handled either by a
 * callback or by a reflected method on a target. Actions are built from UIAction-annotated methods
 * by findActions and createAction, and each "::" in an annotation location nests the method's
 * action one level deeper under labelled parent nodes. createView turns an action into an icon or
 * text button that is its own click, long-click and touch listener. A tap performs the handler, a
 * long press shows a hint toast, and holding a pressable action repeats it on a timer. Sorting
 * orders by priority and then by lower-cased label.
 */
package com.evretor.app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import com.evretor.app.R
import com.evretor.app.util.dipToPxFloat
import com.evretor.app.util.isEnabled
import java.lang.reflect.Method
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * Equality and hashing use the label only, so actions with the same label count as one, which
 * merge relies on.
 */
class Action() : View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, Comparable<Action> {
    /**
     * Drawable id. 0 means no icon, which makes createView build a text button and makes merge
     * keep the current icon.
     */
    private var iconRes: Int = 0
    var label: String? = null
        private set
    /**
     * When true, views get no click or long-click listener, onClick does nothing, and onTouch
     * starts no repeat.
     */
    private var disabled: Boolean = false
    private var pressable: Boolean = false
    /**
     * After perform runs, collapses the window bar, but only when target is a Window.
     */
    private var hideWindowBarOnTap: Boolean = false
    /**
     * Sub-actions. In the location constructor only the innermost node carries the handler, and
     * its parents only hold labels.
     */
    val children = ArrayList<Action>()
    var category: Int = 1
        private set
    var showAsAction: Int = 0
        private set
    var priority: Int = 0
    /**
     * Shown by a long click. When it is empty, the label is shown instead.
     */
    private var hint: String? = ""
    /**
     * Defaults to 5, which merge treats as unset. LevelComparator sorts lower levels first.
     */
    var level: Int = 5
        private set
    /**
     * In perform, a callback takes precedence over method and target.
     */
    private var callback: OnActionSelectedListener? = null
    private var method: Method? = null
    private var target: Any? = null
    /**
     * A daemon timer, so a held press never keeps the process alive. It is shared by all presses
     * of this action.
     */
    private val timer = Timer(true)
    private var repeatTask: TimerTask? = null
    var pressCount: Int = 0
    var repeatRate: Int = 1

    interface OnActionSelectedListener {
        fun onActionSelected(action: Action): Boolean
    }

    /**
     * Orders by level ascending, e.g. level 1 before level 5, and equal levels compare as 0.
     */
    class LevelComparator : Comparator<Action> {
        override fun compare(lhs: Action, rhs: Action): Int {
            return if (lhs.level == rhs.level)
                0
            else
                if (lhs.level > rhs.level) 1 else -1
        }
    }

    /**
     * perform ignores the lambda's Boolean result.
     */
    constructor(icon: Int, label: String, callback: () -> Boolean):
            this(icon, label) {
        this.callback = object : OnActionSelectedListener {
            override fun onActionSelected(action: Action): Boolean {
                return callback()
            }
        }
    }

    constructor(icon: Int, label: String):
            this(icon) {
        this.label = label
    }

    constructor(icon: Int) : this() {
        iconRes = icon
    }

    /**
     * Peels off one "::" segment per level and recurses on the rest. For "File::Save", this node
     * is labelled File and its child Save, and Save's child is the leaf built from the empty
     * remainder.
     */
    constructor(action: UIAction, method: Method, target: Any, compositeLabel: String) : this() {
        // An empty location makes this action the leaf itself, carrying the annotation fields and
        // the handler.
        if (compositeLabel.isNotEmpty()) {
            val separatorIndex = compositeLabel.indexOf("::")
            if (separatorIndex == -1) {
                label = compositeLabel
                children.add(Action(action, method, target, ""))
            } else {
                label = compositeLabel.substring(0, separatorIndex)
                children.add(Action(action, method, target, compositeLabel.substring(separatorIndex + 2)))
            }
        } else {
            iconRes = action.icon
            hint = action.hint
            level = action.level
            disabled = action.disabled
            pressable = action.pressable
            hideWindowBarOnTap = action.hideWindowBarOnTap
            // An empty annotation label falls back to the method name, e.g. openFile becomes "open
            // File".
            label =
                if (action.label.isNotEmpty()) action.label
                else splitCamelCase(method.name)
            category = action.category
            showAsAction = action.showAsAction
            priority = action.priority
            this.method = method
            this.target = target
        }
    }


    /**
     * Merges only actions with equal labels. A zero icon, zero priority and level 5 count as unset
     * and never overwrite. Children are appended unless an equal one is there already.
     */
    fun merge(action: Action) {
        if (!this.equals(action)) return
        if (action.iconRes != 0) this.iconRes = action.iconRes
        if (action.priority != 0) this.priority = action.priority
        if (action.level != 5) this.level = action.level
        if (action.callback != null) this.callback = action.callback
        if (action.method != null) this.method = action.method
        if (action.target != null) this.target = action.target
        // Children match by label, so an incoming child whose label already exists is dropped
        // rather than merged into the existing one.
        this.children.addAll(action.children.filter { it !in this.children })
    }

    override fun equals(other: Any?): Boolean {
        return if (other is Action)
            this.label == other.label
        else
            false
    }

    override fun hashCode(): Int {
        // Requires a non-null label. An action built from only an icon throws here, and also in
        // compareTo.
        return label!!.hashCode()
    }

    /**
     * Order: positive priorities ascending, then 0, then negatives from most to least negative.
     * For example, 2, -1, 0, 1, -5 sort as 1, 2, 0, -5, -1. Equal priorities fall back to a
     * case-insensitive label comparison.
     */
    override fun compareTo(other: Action): Int {
        if (priority == other.priority)
            return label!!.lowercase(Locale.getDefault()).compareTo(other.label!!.lowercase(Locale.getDefault()))

        if (priority > 0 && other.priority > 0) {
            return if (priority < other.priority) -1 else 1
        } else if (priority < 0 && other.priority < 0) {
            // Equal priorities have already returned above, so in practice "<=" only sees the "<"
            // case.
            return if (priority <= other.priority) -1 else 1
        } else if (priority == 0) {
            return if (other.priority <= 0) -1 else 1
        } else if (other.priority == 0) {
            return if (priority > 0) -1 else 1
        } else if (priority > other.priority) {
            return -1
        } else if (priority < other.priority) {
            return 1
        }
        return 0
    }

    /**
     * With an icon this delegates to createIconView. Otherwise it builds a bold white text button
     * of size 30 with no padding.
     */
    fun createView(context: Context): View {
        if (this.iconRes != 0) {
            return createIconView(context)
        } else {
            val button = Button(context)
            button.text = label
            button.textSize = 30f
            button.setTypeface(null, Typeface.BOLD)
            button.setTextColor(Color.WHITE)
            button.setBackgroundResource(R.drawable.state_selector)
            if (!disabled) {
                button.setOnClickListener(this)
                button.setOnLongClickListener(this)
            }

            // Set even for disabled actions. onTouch returns false, so the click and long-click
            // listeners still get the events.
            button.setOnTouchListener(this)
            button.setPadding(0, 0, 0, 0)
            return button
        }
    }

    /**
     * Makes a square button defaultSize dip wide, tints the icon with actionBarAccent and uses the
     * theme's selectableItemBackground. Throws IllegalStateException when iconRes is 0.
     */
    fun createIconView(context: Context): ImageView {
        val button: ImageButton
        if (this.iconRes != 0) {
            button = ImageButton(context)

            val size = dipToPxFloat(context, defaultSize).toInt()

            val params = LinearLayout.LayoutParams(
                size,
                size
            )

            button.layoutParams = params

            button.setColorFilter(context.resources.getColor(R.color.actionBarAccent))
            button.setImageResource(iconRes)
            val typedValue = TypedValue()
            context.theme.resolveAttribute(
                android.R.attr.selectableItemBackground, typedValue, true
            )
            button.setBackgroundResource(typedValue.resourceId)
            if (!disabled) {
                button.setOnClickListener(this)
                button.setOnLongClickListener(this)
            }

            button.setOnTouchListener(this)
            return button
        }
        throw IllegalStateException("No icon set")
    }

    /**
     * With neither a callback nor a method nothing runs, but the window bar may still collapse.
     */
    fun perform(v: View) {
        if (callback != null)
            callback!!.onActionSelected(this)
        else
            invokeMethod(v)
        if (hideWindowBarOnTap) (target as? Window)?.unexpandWindowBar()
    }

    /**
     * Picks arguments from the parameter types, in this order: none; exactly Action, which gets
     * this action; any two parameters, which get this action and the view; a type the view's class
     * fits, such as View or Any; or a primitive boolean, which gets true. Exceptions thrown by the
     * method arrive wrapped by Method.invoke.
     */
    private fun invokeMethod(v: View) {
        if (method == null) return
        val params = method!!.parameterTypes
        if (params.size == 0) {
            method!!.invoke(target)
        } else if (params.size == 1 && params[0] === Action::class.java) {
            method!!.invoke(target, this)
        } else if (params.size == 2) {
            method!!.invoke(target, this, v)
        } else if (params.size == 1 && params[0].isAssignableFrom(
                v.javaClass
            )
        ) {
            method!!.invoke(target, v)
        } else if (params.size == 1 && params[0] === Boolean::class.javaPrimitiveType) {
            method!!.invoke(target, true)
        } else {
            throw IllegalArgumentException("$method has unsupported parameters")
        }
    }

    /**
     * Intermediate location nodes have neither, so this is false for them.
     */
    fun hasHandler(): Boolean {
        return callback != null || method != null
    }

    /**
     * A second guard, since views of disabled actions get no click listener anyway.
     */
    override fun onClick(v: View) {
        if (disabled)
            return


        perform(v)

    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            if (pressable && !disabled) {
                // While held, the action repeats and speeds up the longer it is pressed
                repeatTask = object : TimerTask() {
                    override fun run() {
                        // run executes on the timer thread, so view.post moves the counting and
                        // perform onto the view's thread.
                        view.post {
                            pressCount++
                            if (pressCount >= 5)
                                // Ticks 1 to 4 press once, 5 to 9 press twice, and 10 onward press
                                // four times, which starts about 1.85 s in at 150 ms per tick.
                                repeatRate = 2
                            if (pressCount >= 10)
                                repeatRate = 4
                            // Each tick performs the action repeatRate times, so a long hold fires
                            // four times per 150 ms tick.
                            for (i in 0 until repeatRate)
                                perform(view)
                        }
                    }
                }
                // A cancelled TimerTask cannot be rescheduled, so each press creates a new task.
                // The first tick waits 500 ms, so a tap is pressed once, by onClick alone.
                timer.scheduleAtFixedRate(repeatTask, 500, 150)
            }
        } else if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            // Also reached when no task was scheduled for this press. repeatTask may then be null
            // or a task that was already cancelled.
            if (repeatTask != null)
                repeatTask!!.cancel()
            pressCount = 0
            repeatRate = 1
        }
        // Never consumes the touch, so the view's own click and long-click detection still run.
        return false
    }

    /**
     * Returning true consumes the long press, so the view does not also deliver a click for it.
     */
    override fun onLongClick(v: View): Boolean {
        if (!disabled) {
            var lbl = hint
            if (lbl!!.isEmpty()) lbl = label
            Toast.makeText(v.context, lbl, Toast.LENGTH_LONG).show()
        }
        return true
    }

    /**
     * Falls back to "action" when there is no label, unlike hashCode and compareTo, which need
     * one.
     */
    override fun toString(): String {
        if (label != null)
            return label!!
        return "action"
    }

    companion object {
        /**
         * Side length of icon buttons, in dip.
         */
        val defaultSize = 48f


        /**
         * Puts a space before every uppercase character except the first and keeps the case, e.g.
         * "openNewFile" becomes "open New File" and "URL" becomes "U R L".
         */
        fun splitCamelCase(s: String): String {
            val sb = StringBuilder()
            for (i in s.indices) {
                if (i > 0 && s[i].isUpperCase()) {
                    sb.append(" " + s[i])
                } else
                    sb.append(s[i])
            }
            return sb.toString()
        }
    }

}

/**
 * Collects the children of each enabled action whose location starts with path. The actions
 * themselves are not added. A disabled class gives an empty list.
 */
fun findActions(path: String, obj: Any): List<Action> {
    val clazz = obj.javaClass
    if (!isEnabled(clazz)) return ArrayList<Action>()
    // getMethods, so only public methods are scanned, inherited ones included.
    val methods = clazz.methods
    val actions = ArrayList<Action>()
    for (m in methods) {
        if (!isEnabled(m)) continue
        val action = m.getAnnotation(UIAction::class.java)
        if (action != null) {
            // indexOf == 0 means the location starts with path.
            if (action.location.indexOf(path) == 0) {
                // For location "File::Save" this adds the Save node holding the leaf, and for
                // "File" alone it adds the leaf. The prefix test is textual, so path "Fi" also
                // matches "File", and an empty path matches everything.
                actions.addAll(Action(action, m, obj, action.location).children)
            }
        }
    }
    // Sorting uses compareTo, so every collected action needs a label.
    actions.sort()
    return actions
}

/**
 * Gives one entry per enabled annotated method. That entry is the leaf itself for an empty
 * location, and otherwise the top node of its "::" path. Top nodes with the same label from
 * different methods stay separate here.
 */
fun findActions(obj: Any): List<Action> {
    val actions = ArrayList<Action>()
    val clazz = obj.javaClass
    if (!isEnabled(clazz)) return ArrayList<Action>()
    val methods = clazz.methods
    for (m in methods) {
        if (!isEnabled(m)) continue
        val action = m.getAnnotation(UIAction::class.java)
        if (action != null)
            actions.add(Action(action, m, obj, action.location))
    }
    actions.sort()
    return actions
}

/**
 * Returns null for a disabled method but throws IllegalArgumentException when UIAction is absent.
 * The result has the same shape as an entry from findActions(obj).
 */
fun createAction(method: Method, obj: Any): Action? {
    if (!isEnabled(method)) return null
    val action = method.getAnnotation(UIAction::class.java)
            ?: throw IllegalArgumentException("Method " + method.name + " is not an action")
    return Action(action, method, obj, action.location)
}
