/*
 * A toolbar view that holds a list of Action objects and decides which appear as icons in a row,
 * which go behind an overflow button, and which drive the fixed menu, back and done buttons.
 * Adding, removing, hiding or showing actions, changing mode, resizing and toggling progress all
 * call refresh, which merges requests into one layoutActions pass posted to the UI thread. That
 * pass filters actions by the mode bit mask and the hidden set, maps the labels "Menu", "Back" and
 * "Done" onto the fixed buttons, and fits the rest into the content width by level. Taps on a
 * fixed button perform the action with the matching label, and two taps on the bar itself within
 * 500 ms reach the enclosing WindowSlot.
 */
package com.evretor.app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.evretor.app.R
import com.evretor.app.core.AppContext
import com.evretor.app.util.dipToPxFloat
import com.evretor.app.util.nowMillis
import java.util.Collections

class ActionBar : FrameLayout, View.OnClickListener {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    private var hidden = false
    /**
     * True while a layout pass has been posted but has not yet run; refresh uses it to drop extra
     * requests, so several changes in a row cause one pass.
     */
    private var refreshPending = false
    /**
     * Time of the last counted tap on the bar itself, compared against the next tap to detect a
     * double tap.
     */
    private var lastBackTapTime: Long = 0
    /**
     * Kept in insertion order until layoutActions sorts it in place; an action equal to one
     * already present is merged into it instead of being added twice.
     */
    private val actions = ArrayList<Action>()
    /**
     * Hidden actions stay in actions and are only skipped during layout, so showAction can bring
     * them back.
     */
    private val hiddenActions = HashSet<Action>()
    /**
     * Bit mask matched against each action's category (any shared bit) or compared with its
     * showAsAction value; assigning it schedules a relayout.
     */
    var mode: Int = 1
        set(mode) {
            field = mode
            refresh()
        }

    val menuButton: ImageButton
    private val backButton: ImageButton
    private val doneButton: ImageButton
    private val progressBar: ProgressBar
    private val titleView: TextView
    private val contentLayout: LinearLayout

    /**
     * Views created per action, so each relayout reuses the same View instead of creating a new
     * one.
     */
    private val actionViews = HashMap<Action, View>()

    /**
     * Extra action placed last in the row whenever some actions have level 1 or don't fit; its
     * children are refilled on each layout pass and shown in a PopupMenu anchored to its own view.
     */
    private val overflowAction: Action

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflates with this view as root, so the findViewById calls below search the inflated
        // children.
        inflater.inflate(R.layout.actionbar, this)
        
        menuButton = findViewById<ImageButton>(R.id.menu_button)!!
        backButton = findViewById<ImageButton>(R.id.back_button)!!
        doneButton = findViewById<ImageButton>(R.id.done_button)!!

        // The bar itself listens for clicks so onClick can detect double taps on it.
        setOnClickListener(this)
        menuButton.setOnClickListener(this)
        backButton.setOnClickListener(this)
        doneButton.setOnClickListener(this)

        progressBar = findViewById<ProgressBar>(R.id.progress_bar)!!
        titleView = findViewById<TextView>(R.id.actionbar_title)!!
        contentLayout = findViewById<LinearLayout>(R.id.actionbar_content)!!

        overflowAction = Action(R.drawable.ic_more_vert_48dp, "Overflow") {
            showOverflowMenu()
            true
        }
    }

    private fun setHidden(hidden: Boolean) {
        this.hidden = hidden
    }

    var title: String
        get() = titleView.text.toString()
        set(title) {
            // Setting a title always makes the title view visible.
            titleView.visibility = VISIBLE
            titleView.text = title
        }

    /**
     * Walks up the parent chain and returns the nearest WindowSlot ancestor, or null when there is
     * none, in which case a double tap does nothing.
     */
    private val slot: WindowSlot?
        get() {
            var parent = getParent()
            while (parent != null) {
                if (parent is WindowSlot) {
                    return parent
                }
                parent = parent.getParent()
            }
            return null
        }

    /**
     * ORs the flag into mode through its setter, so each call schedules a refresh even if the bit
     * was already set; for example mode 1 with flag 4 becomes 5.
     */
    fun addMode(flag: Int) {
        mode = mode or flag
    }

    /**
     * Clears only the given bits; for example mode 5 with flag 1 becomes 4.
     */
    fun removeMode(flag: Int) {
        mode = mode and flag.inv()
    }

    fun hasMode(flag: Int): Boolean {
        return (mode and flag) != 0
    }

    /**
     * An action equal to one already present is merged into the existing instance, which keeps its
     * position; otherwise the new action is appended.
     */
    fun addAction(action: Action?) {
        if (action == null)
            throw NullPointerException("Passed action is null")
        if (actions.contains(action))
            actions[actions.indexOf(action)].merge(action)
        else
            actions.add(action)
        refresh()
    }

    /**
     * Same merge-or-append rule as addAction, but refresh is requested once after the whole batch.
     */
    fun addActions(actions: Collection<Action>) {
        for (action in actions) {
            if (this.actions.contains(action))
                this.actions[this.actions.indexOf(action)].merge(action)
            else
                this.actions.add(action)
        }
        refresh()
    }

    fun removeAction(action: Action) {
        actions.remove(action)
        refresh()
    }

    fun removeActions(actions: Collection<Action>) {
        this.actions.removeAll(actions)
        refresh()
    }

    /**
     * Linear search returning the first action whose label equals the argument, or null; onClick
     * uses it to find the Menu, Back and Done actions.
     */
    fun findAction(label: String): Action? {
        for (action in actions) {
            if (action.label == label) return action
        }
        return null
    }

    fun showAction(action: Action) {
        // HashSet.remove returns false when the action was not hidden, so no refresh is scheduled
        // in that case.
        if (hiddenActions.remove(action)) {
            refresh()
        }
    }

    fun showActionByLabel(label: String) {
        val action = findAction(label) ?: throw IllegalArgumentException("An action with the label $label does not exist.")

        showAction(action)
    }

    fun hideAction(action: Action) {
        // Refreshes only when the action was not already hidden.
        if (hiddenActions.add(action)) {
            refresh()
        }
    }

    fun hideActionByLabel(label: String) {
        val action = findAction(label) ?: throw IllegalArgumentException("An action with the label $label does not exist.")
        hideAction(action)
    }

    /**
     * Unknown labels are ignored here, whereas hideActionByLabel throws for them.
     */
    fun hideActionIfPresent(label: String) {
        val action = findAction(label)
        if (action != null) {
            hideAction(action)
        }
    }

    //Progress bar
    fun setProgressVisible(visible: Boolean) {
        // INVISIBLE keeps the progress bar's space reserved, so showing or hiding it does not
        // shift neighbouring views.
        progressBar.visibility = if (visible)
            VISIBLE
        else
            INVISIBLE
        refresh()
    }

    private fun showOverflowMenu() {
        // findActionView throws if the overflow action is not among the row's children at this
        // moment.
        val menu = PopupMenu(context, findActionView(overflowAction))
        menu.addActions(overflowAction.children)
        menu.showMenu()
    }

    override fun onClick(view: View) {
        if (view == this) {
            // A second tap within 500 ms of the recorded one counts as a double tap; the recorded
            // time is only updated on taps outside that window.
            if (nowMillis() - lastBackTapTime <= 500) {
                slot?.handleDoubleBackTap()
            } else {
                lastBackTapTime = nowMillis()
            }
        } else if (view == menuButton) {
            // Throws if no action labelled "Menu" is in the list; layout shows this button only
            // when such an action passed the filter.
            val action = findAction("Menu")!!
            action.perform(view)
        } else if (view == backButton) {
            val action = findAction("Back")!!
            action.perform(view)
        } else if (view == doneButton) {
            val action = findAction("Done")!!
            action.perform(view)
        }
    }

    /**
     * A width change alters how many items fit, so the row is laid out again.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        refresh()
    }

    /**
     * Only the first call since the last pass posts work; the flag is cleared before layoutActions
     * runs, so a refresh called from inside the pass can post a new one.
     */
    fun refresh() {
        if (refreshPending) return
        refreshPending = true
        AppContext.runOnUiThread {
            refreshPending = false
            layoutActions()
        }
    }

    private fun layoutActions() {
        contentLayout.removeAllViews()
        // Sorts the stored list itself by Action's natural order, which sets the left-to-right
        // order of the row.
        actions.sort()

        //Layout actions in row
        val itemSize = dipToPxFloat(context, Action.defaultSize).toInt()
        // Width is 0 before the first measure, so any nonempty row stops at the maxItemCount check
        // below, and onSizeChanged triggers another pass later.
        val maxSize = contentLayout.width

        //Prepare
        val out = ArrayList<Action>()
        // An action passes when it is not hidden and either shares a bit with mode or has a
        // nonzero showAsAction equal to mode; with mode 5, category 4 and showAsAction 5 pass,
        // category 2 and showAsAction 4 don't.
        val withResolvedMode = actions.filter { action -> !hiddenActions.contains(action) && ((action.category and mode) != 0 || (action.showAsAction != 0 && action.showAsAction == mode)) }
        var hasMenu = false
        var hasBack = false
        var hasDone = false
        //Deal with menu
        for (action in withResolvedMode) {
            // Unlabelled actions can't match a fixed button and go straight to the row.
            if (action.label == null) {
                out.add(action)
                continue
            }
            when (action.label) {
                "Menu" -> {hasMenu = true}
                "Back" -> {hasBack = true}
                "Done" -> {hasDone = true}
                else -> out.add(action)
            }
        }
        //Decide on menu;
        val oldMenuVis = menuButton.visibility
        if(hasMenu)
            menuButton.visibility= View.VISIBLE
        else
            menuButton.visibility= View.GONE
        val oldBackVis = backButton.visibility
        if(hasBack)
            backButton.visibility= View.VISIBLE
        else
            backButton.visibility= View.GONE
        val oldDoneVis = doneButton.visibility
        if(hasDone)
            doneButton.visibility= View.VISIBLE
        else
            doneButton.visibility= View.GONE

        // A button changed its visibility: lay out again on the next pass
        if (oldMenuVis != menuButton.visibility || oldBackVis != backButton.visibility || oldDoneVis != doneButton.visibility) {
            // The row was already cleared above, so it stays empty until the queued pass, which
            // then sees unchanged visibilities and continues.
            refresh()
            return
        }

        //Categorize by priority
        val overFlow = ArrayList<Action>()
        for (action in ArrayList(out)) {
            // Level 1 actions always go to the overflow menu, whatever the available width.
            if (action.level == 1) {
                out.remove(action)
                overFlow.add(action)
            }
        }
        //Calculate width
        var requiredWidth = itemSize * out.size
        if (!overFlow.isEmpty())
            // One slot is reserved for the overflow button itself.
            requiredWidth += itemSize

        //Determine how many items we need to move to overflow
        if (requiredWidth > maxSize) {
            //How many items fit
            val maxItemCount = maxSize / itemSize
            if(maxItemCount==0)
                return //We cant even handle the overflow action
            // The sort is stable, so after the reverse, actions of equal level leave from the end
            // of the natural order.
            Collections.reverse(out) //Will be in reverse order
            Collections.sort(out, Action.LevelComparator())

            // Removes from the front until the remaining actions plus the overflow button fit;
            // with 5 actions and 4 slots, 2 move to overflow and 3 stay.
            while (!out.isEmpty() && (out.size + 1 > maxItemCount)) {
                overFlow.add(out.removeAt(0))
            }
            // Restores natural order for the actions that stay visible.
            Collections.sort(out)
        }

        //Add overflow action if needed
        if (!overFlow.isEmpty()) {
            // Children are replaced on each pass, so actions that fit again after a resize leave
            // the menu.
            overflowAction.children.clear()
            overflowAction.children.addAll(overFlow)

            out.add(overflowAction)
        }
        attachActionViews(out)
    }

    /**
     * The tag stores the action so findActionView can map a child back to it by identity.
     */
    private fun attachActionViews(actions: Collection<Action>) {
        for (action in actions) {
            var view = actionViews[action]
            if (view == null) {
                view = action.createView(context)
                view.tag = action
                actionViews[action] = view
            }
            contentLayout.addView(view)
        }
    }

    /**
     * The three fixed labels map to their buttons; any other action must be a current child of the
     * row, so one moved to overflow or not yet laid out causes an exception.
     */
    fun findActionView(action: Action): View {
        if(action.label=="Menu")
            return menuButton
        if(action.label=="Back")
            return backButton
        if(action.label=="Done")
            return doneButton
        for (i in 0..contentLayout.childCount - 1) {
            val child = contentLayout.getChildAt(i)
            if (child.tag === action) return child
        }
        throw IllegalArgumentException("This actionbar does not contain the passed action")
    }

}
