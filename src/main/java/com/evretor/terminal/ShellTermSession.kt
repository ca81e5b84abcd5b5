package com.evretor.terminal

/**
 * A [TermSession] running an interactive shell (or [shell], when not empty) with the environment
 * [env] on a pseudo-terminal, which `script` opens, so that the shell prompts, echoes, reads "\r"
 * as Enter and turns Ctrl-C into an interrupt. Throws IOException when it can't start.
 */
class ShellTermSession(shell: String, env: Map<String, String>) : TermSession() {
    init {
        val builder = ProcessBuilder("script", "-qfc", shell.ifEmpty { "bash" }, "/dev/null")
        builder.environment().putAll(env)
        start(builder.redirectErrorStream(true).start())
    }
}
