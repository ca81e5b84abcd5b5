/*
 * Small Android helpers: an interrupt-proof sleep on a monotonic clock, dp-to-pixel conversion,
 * Long sums, readable byte sizes, main-thread toasts, child-view lists, wait/notify on a plain
 * object and copying a content Uri into the cache directory.
 */
package com.evretor.app.util

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.evretor.app.core.AppContext
import com.evretor.filemanager.copyStream
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Sleeps for at least duration ms: after an interrupt it works out the time left from the start
 * and sleeps again.
 */
fun sleepFor(duration: Long) {
	val start = nowMillis()
	
	while (true) {
		val amount = duration - (nowMillis() - start)
		if (amount <= 0) {
			break
		}
		
		try {
			Thread.sleep(amount)
		} catch (_: InterruptedException) {
			// ignore
		}
	}
}

/**
 * nanoTime only measures elapsed time, so clock changes do not shift it.
 */
fun nowMillis() = System.nanoTime() / (1000 * 1000)

fun dipToPx(context: Context, dip: Int): Float =
		TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				dip.toFloat(),
				context.resources.displayMetrics
		)

fun dipToPxFloat(context: Context, dip: Float): Float =
		TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				dip,
				context.resources.displayMetrics
		)

inline fun <T> Array<out T>.sumOfArray(selector: (T) -> Long): Long {
	var accumulator = 0L
	this.forEach { accumulator += selector(it) }
	return accumulator
}

inline fun <T> Collection<T>.sumOfCollection(selector: (T) -> Long): Long {
	var accumulator = 0L
	this.forEach { accumulator += selector(it) }
	return accumulator
}

private val kilobyte: BigDecimal = BigDecimal(1024)
private val megabyte: BigDecimal = kilobyte * BigDecimal(1024)
private val gigabyte: BigDecimal = megabyte * BigDecimal(1024)

/**
 * Division keeps two decimals with HALF_EVEN rounding: 1536 becomes 1536.00 / 1024 = 1.50, shown
 * as "1.5 kb", and 500 shows as "500 bytes".
 */
fun formatSize(size: Long): String =
		if (size == 0L) {
			"0 bytes"
		} else {
			val bigSize = BigDecimal(size).setScale(2)
			
			when {
				bigSize < kilobyte -> "${bigSize.stripTrailingZeros().toPlainString()} bytes"
				bigSize < megabyte -> "${(bigSize.divide(kilobyte, RoundingMode.HALF_EVEN)).stripTrailingZeros()
					.toPlainString()} kb"
				bigSize < gigabyte -> "${(bigSize.divide(megabyte, RoundingMode.HALF_EVEN)).stripTrailingZeros()
					.toPlainString()} mb"
				else -> "${(bigSize.divide(gigabyte, RoundingMode.HALF_EVEN)).stripTrailingZeros()
					.toPlainString()} gb"
			}
		}

fun isMainThread() = Looper.getMainLooper().thread == Thread.currentThread()

fun showToast(context: Context, message: CharSequence) {
	if (isMainThread()) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show()
	} else {
		// Off the main thread the call is posted to the UI thread and runs again there, taking the
		// first branch.
		AppContext.runOnUiThread {
			showToast(context, message)
		}
	}
}

fun ViewGroup.getChildViews(): List<View> {
	val views = mutableListOf<View>()
	
	for (i in 0 until childCount) {
		views += getChildAt(i)
	}
	
	return views
}

/**
 * Pair this with notifyWaiters on the same object; a notify sent before the wait starts is lost.
 */
fun waitOn(lock: Any) {
	synchronized(lock) {
		(lock as java.lang.Object).wait()
	}
}

fun notifyWaiters(lock: Any) {
	synchronized(lock) {
		(lock as java.lang.Object).notify()
	}
}

fun Uri.resolveUriToFile(context: Context): File {
	if (scheme == "file") {
		// the Uri is already a file
		return File(path)
	} else {
		// The cache file is named after the Uri path with '/' changed to '@', so "/images/1"
		// becomes "@images@1", and later copies from the same path overwrite it.
		val tmpFile = File(AppContext.getCacheDir(), path!!.replace('/', '@'))
		
		val inputStream = context.contentResolver.openInputStream(this)!!
		val outStream = FileOutputStream(tmpFile)
		copyStream(inputStream, outStream)
		inputStream.close()
		outStream.close()
		
		return tmpFile
	}
}
