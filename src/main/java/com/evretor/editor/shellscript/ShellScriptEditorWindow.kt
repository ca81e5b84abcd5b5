/*
 * Sets up a shell-script editor with block indentation, a run action and colour highlighting. init
 * adds rules that indent after do, then, else and "{" and outdent at done, fi, esac, ";;" and "}".
 * Run marks the script file executable and hands its path to the Console service's "runscript"
 * command. Each colour method registers regexes with editorView.
 */
package com.evretor.editor.shellscript

import android.graphics.Color
import com.evretor.app.R
import com.evretor.app.ui.UIAction
import com.evretor.app.util.Build
import com.evretor.app.util.resolveUriToFile
import com.evretor.console.Console
import com.evretor.editor.util.IndentingEditorWindow
import com.evretor.settings.PossibleValues
import com.evretor.settings.Setting
import com.evretor.settings.SettingType

@Build(packages = ["com.evretor.ide", "com.evretor.editor.shellscript", "com.evretor.terminal"])
class ShellScriptEditorWindow : IndentingEditorWindow() {
    companion object {
        /**
         * A name counts only in command position: at the start of text, or after a newline, ";",
         * "(", "|" or "&&". Leading spaces or tabs are included in the match. The closing
         * lookahead excludes assignments, so "date=1" is not coloured, while "; ls -l" colours "
         * ls".
         */
        private const val keywordPattern = "(?<=\\A|\n|;|\\(|\\||&&)(?: |\t)*(acpi|base64|basename|blkid|blockdev|bunzip2|bzcat|cal|cat|catv|chattr|chgrp|chmod|chown|chroot|chvt|cksum|clear|cmp|comm|count|cp|cpio|cut|date|df|dirname|dmesg|dos2unix|du|echo|egrep|eject|env|expand|factor|fallocate|false|fgrep|file|find|flock|free|freeramdisk|fsfreeze|fstype|fsync|grep|groups|halt|head|help|hexedit|hostid|hostname|hwclock|id|ifconfig|inotifyd|insmod|install|ionice|iorenice|iotop|kill|killall|killall5|link|ln|login|logname|losetup|ls|lsattr|lsmod|lspci|lsusb|makedevs|md5sum|mix|mkdir|mkfifo|mknod|mkpasswd|mkswap|mktemp|modinfo|mount|mountpoint|mv|nbd-client|nc|netcat|netstat|nice|nl|nohup|nproc|nsenter|od|oneit|partprobe|passwd|paste|patch|pgrep|pidof|pivot_root|pkill|pmap|poweroff|printenv|printf|ps|pwd|pwdx|readahead|readlink|realpath|reboot|renice|reset|rev|rfkill|rm|rmdir|rmmod|sed|seq|setsid|sha1sum|shred|sleep|sort|split|stat|strings|su|swapoff|swapon|switch_root|sync|sysctl|tac|tail|taskset|tee|time|timeout|top|touch|true|truncate|tty|tunctl|ulimit|umount|uname|uniq|unix2dos|unlink|unshare|uptime|usleep|uudecode|uuencode|vconfig|vmstat|w|wc|which|who|whoami|xargs|xxd|yes|cd|for|while|do|done|break|if|then|else|fi|case|in|esac|exit)(\\b)(?! *\\=)"
        private const val serialVersionUID: Long = 0
    }

    override fun init() {
        super.init()
        // "else" is only an offsetter here, so it opens a level without closing the one "then"
        // opened.
        addOffsetter("\\b(?:do|then|else)\\b")
        // Trailing spaces after the closing word are consumed with it. ";;" ends a case branch.
        addDeoffsetter("(?:\\b(?:done|fi|esac)\\b|;;) *")
        // Braces adjust indentation as well, independent of the keyword rules.
        addOffsetter("\\{")
        addDeoffsetter("\\}")
    }

    @UIAction(icon = R.drawable.ic_play_arrow_24dp, category = 1)
    fun Run() {
        val file = uri!!.resolveUriToFile(context)
        file.setExecutable(true)
        val console = appContext.getService(Console::class.java)
        console.execute("runscript", file.path)
    }

    @Setting(
            defaultInt = -16777055,
            category = "Editor.Shell script.Highlighting",
            type = SettingType.COLOR
    )
    fun Keywords(color: Int) {
        editorView.addHighlight(keywordPattern, color)
        // Uses the keyword colour for variable references too, e.g. "${PATH}" or "$HOME".
        editorView.addHighlight("\\$\\{.*?\\}|\\$(\\w|\\d|_)+?\\b", color)
    }

    @Setting(
            defaultInt = Color.MAGENTA,
            category = "Editor.Shell script.Highlighting",
            type = SettingType.COLOR
    )
    fun Comment(color: Int) {
        // "(?m)" makes "^" match at every line start, so only lines whose first non-space
        // character is "#" are coloured. The trailing comment in "echo a # b" is not.
        editorView.addHighlight("(?m)^\\s*#.*?(\n|\\z)", color)
    }

    @Setting(
            defaultInt = Color.MAGENTA,
            category = "Editor.Shell script.Highlighting",
            type = SettingType.COLOR
    )
    fun Quotes(color: Int) {
        // The body is limited to one line by "[^\n]", and an unclosed quote is coloured to the
        // line end.
        editorView.addHighlight("(?<![^\\\\]\\\\)'([^\n]*?(?<![^\\\\]\\\\)'|(.*?(\n|\\z)))", color)
    }

    @Setting(
            defaultInt = Color.MAGENTA,
            category = "Editor.Shell script.Highlighting",
            type = SettingType.COLOR
    )
    fun DoubleQuotes(color: Int) {
        // Same rule as Quotes with double quotes, including the backslash-escape check.
        editorView.addHighlight("(?<![^\\\\]\\\\)\"([^\n]*?(?<![^\\\\]\\\\)\"|(.*?(\n|\\z)))", color)
    }
    @Setting(defaultInt = 4, category = "Editor.Shell script")
    fun Indentation(indentation: Int) {
        this.indentation = indentation
    }
    @PossibleValues(values = ["Tabs", "Spaces"])
    @Setting(defaultString = "Spaces", category = "Editor.Shell script")
    fun IndentationType(type: String) {
        indentationType = type
    }
}
