package com.evretor.settings

import android.os.Looper
import com.evretor.app.core.AppActivity
import com.evretor.app.core.AppContext
import com.evretor.workspace.Workspace
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    open class Base : OnSettingsAppliedListener {
        val calls = ArrayList<String>()
        @Setting(category = "T", defaultInt = 1)
        open fun size(size: Int) { calls.add("base $size") }
        @Setting(category = "T", defaultString = "Spaces")
        fun type(type: String) { calls.add("type $type") }
        override fun onSettingsApplied() { calls.add("applied") }
    }

    class Derived : Base() {
        @Setting(category = "T", defaultInt = 2)
        override fun size(size: Int) { calls.add("derived $size") }
        @Setting(category = "T", defaultBoolean = true)
        fun on(on: Boolean) { calls.add("on $on") }
    }

    @Test
    fun applySettingsCallsEachMemberOnceWithTheMostDerivedDefaultOrTheStoredValue() {
        val context = RuntimeEnvironment.getApplication()
        val target = Derived()
        applySettings(context, target)
        assertEquals(setOf("derived 2", "on true", "type Spaces"), target.calls.dropLast(1).toSet())
        assertEquals(listOf(3, "applied"), listOf(target.calls.size - 1, target.calls.last()))

        settingsPreferences(context).edit().putInt("T.size", 7).commit()
        target.calls.clear()
        applySettings(context, target)
        assertEquals(true, target.calls.contains("derived 7"))
    }

    private fun startApp(): AppContext {
        val appContext = Robolectric.buildActivity(AppActivity::class.java).setup().get().appContext
        shadowOf(Looper.getMainLooper()).idle()
        return appContext
    }

    @Test
    fun managerKnowsSettingsOfClassesNeverOpenedAndSetsStaticFields() {
        val manager = startApp().getService(SettingsManager::class.java)
        assertEquals(4, (manager.getValue("Editor.Html/Xml.Indentation") as Number).toInt())
        manager.setValue("Workspace.Workspace Path", "/tmp/ws")
        assertEquals("/tmp/ws", Workspace.getWorkspacePath())
    }
}
