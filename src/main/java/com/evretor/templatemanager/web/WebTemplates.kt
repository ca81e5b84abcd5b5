/*
 * Produces an HTML5 "Hello, World!" starter page indented by the editor's Html/Xml indentation
 * setting, and builds a project as a new folder holding that page as index.html. Both web dialogs
 * use writeTemplate, and createProject relies on it for the project's first page.
 */
package com.evretor.templatemanager.web

import com.evretor.app.core.AppContext
import com.evretor.editor.repeatText
import com.evretor.filemanager.writeText
import com.evretor.settings.SettingsManager
import java.io.File

object WebTemplates {

    fun writeTemplate(appContext: AppContext, output: File) {
        val settings = appContext.getService(SettingsManager::class.java)
        val builder = StringBuilder()
        // The setting is cast to Number, so a missing or non-numeric value makes this cast throw.
        val indentation = (settings.getValue("Editor.Html/Xml.Indentation") as Number).toInt()
        // builder holds one indentation unit; a setting of 4 gives four spaces, used once for head
        // and body.
        repeat(indentation) {
            builder.append(' ')
        }
        val text = "<!DOCTYPE html>\n\n" + "<html>\n" + builder +
                "<head>\n" + builder.repeatText(2) +
                "<meta http-equiv=\"CONTENT-TYPE\" content=\"text/html; charset=UTF-8\">\n" +
                builder.repeatText(2) +
                "<title>Hello, World!</title>\n" + builder +
                "</head>\n" + builder + "<body>\n" +
                builder.repeatText(2) + "<h1>\n" +
                builder.repeatText(3) + "Hello, World!\n" +
                builder.repeatText(2) + "</h1>\n" + builder +
                "</body>\n" + "</html>\n"
        writeText(text, output)

    }

    // Creates the project folder with its index.html from the page template.
    fun createProject(appContext: AppContext, dir: File): Boolean {
        // mkdirs returns false both when the folder already exists and when it can't be made, and
        // in either case nothing is written; an IOException from writeTemplate is not caught here
        // and reaches the caller.
        if (!dir.mkdirs()) return false
        writeTemplate(appContext, File(dir, "index.html"))
        return true
    }
}
