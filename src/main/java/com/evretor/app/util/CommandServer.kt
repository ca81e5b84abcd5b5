/*
 * Serves one-line text commands from local clients on a background thread, using a loopback port
 * from 7000 to 7009. The constructor binds the socket and builds the thread, and start launches
 * it. Each loop pass accepts one connection, reads the command, runs "contenturi" or "open"
 * against the FileManager service, writes the reply and closes the socket. stop closes the server
 * socket, which ends the loop, and after that start throws.
 */
package com.evretor.app.util

import com.evretor.app.core.AppContext
import com.evretor.filemanager.FileManager
import com.evretor.filemanager.readStreamText
import com.evretor.filemanager.writeTextTo
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketException

class CommandServer(private val appContext: AppContext) {
	
	private val serverSocket: ServerSocket
	private val serverThread: Thread
	var port: Int = 0
		private set
	
	private fun handleConnection() {
		// Blocks until a client connects; once stop closes the socket this throws SocketException,
		// which ends the thread's loop.
		val socket = serverSocket.accept() ?: return
		try {
			val inStream: InputStream = socket.getInputStream()
		
			val command = readStreamText(inStream)
			// Splits at the first space, so "open /sdcard/a b.txt" gives name "open" and argument
			// "/sdcard/a b.txt", and paths may contain spaces; with no space the argument is
			// empty.
			val (commandName, commandArgs) =
					if (command.contains(' ')) {
						command.substring(0, command.indexOf(' ')) to
								command.substring(command.indexOf(' ')).trim()
					} else {
						command to ""
					}
		
			val result =
					when (commandName) {
						"contenturi" -> getContentUri(commandArgs)
						"open" -> openPath(commandArgs)
						else -> throw IllegalArgumentException("Unknown command $commandName")
					}
		
			val outStream: OutputStream = socket.getOutputStream()
			writeTextTo(result, outStream)
		
		} catch (e: Exception) {
			// An unknown command or a failed file operation ends this connection only.
			e.printStackTrace()
		} finally {
			socket.close()
		}
	}
	
	private fun getContentUri(path: String): String {
		val fileManager = appContext.getService(FileManager::class.java)
		
		return fileManager.getUriForFile(File(path)).toString()
	}
	
	private fun openPath(path: String): String {
		val fileManager = appContext.getService(FileManager::class.java)
		
		// Windows are views: they are opened on the UI thread, not on the server thread.
		AppContext.runOnUiThread { fileManager.openFile(File(path)) }
		
		// The open is only queued for the UI thread, so the reply is empty and does not confirm
		// success.
		return ""
	}
	
	fun start() {
		if (serverSocket.isClosed) {
			throw IllegalStateException("This instance has already been stopped")
		}
		
		// Thread.start throws if called a second time, so start can run only once per instance.
		serverThread.start()
	}
	
	fun stop() {
		serverSocket.close()
	}
	
	init {
		val socket: ServerSocket? = run {
			for (i in 1..10) {
				try {
					// Tries ports 7000 through 7009 in order, and port ends up holding the one
					// that bound.
					port = i + 6999
					
					return@run ServerSocket(port, 0, InetAddress.getLoopbackAddress())
					
				} catch(e: Exception) {
					e.printStackTrace()
				}
			}
			
			null
		}
		
		if (socket == null) {
			throw IllegalStateException("Couldn't open a server socket")
		}
		
		serverSocket = socket
		serverThread = Thread {
			try {
				while (true) {
					handleConnection()
				}
			} catch(e: SocketException) {
				// thrown when `stop` is called to stop the server
				// log the stack trace if this isn't the
				// ordinary cause
				if (!serverSocket.isClosed) {
					e.printStackTrace()
				}
			}
		}
	}
	
}
