// Stand-in for anko's doAsync (anko is not served by any registry here): runs the block on a background thread.
package org.jetbrains.anko

import kotlin.concurrent.thread

/**
 * Returns a raw new Thread, unlike anko, whose doAsync returns a Future from a shared executor.
 */
fun <T> T.doAsync(task: () -> Unit): Thread = thread {
    try {
        task()
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}
