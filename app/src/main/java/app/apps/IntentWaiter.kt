/*
 * Turns an asynchronous IntentSender result into a blocking call. Create the sender, hand it to a
 * system API, then call takeIntent, which waits on a zero-capacity queue until the binder stub's
 * send passes over the result Intent.
 */
package app.apps

import android.content.IIntentReceiver
import android.content.IIntentSender
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.os.IBinder

import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit

class IntentWaiter {
    private val resultQueue = SynchronousQueue<Intent?>()

    private val sender: IIntentSender.Stub = object : IIntentSender.Stub() {
        override fun send(
            code: Int, resultData: Intent?, resolvedType: String?, whitelistToken: IBinder?,
            finishedReceiver: IIntentReceiver?, requiredPermission: String?, options: Bundle?
        ) {
            try {
                // The offer waits at most 5 seconds for a thread in takeIntent; after that it
                // returns false and the result is not handed over.
                resultQueue.offer(resultData, 5, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                throw RuntimeException(e)
            }
        }
    }

    fun createIntentSender(): IntentSender {
        return IntentSender(sender as IIntentSender)
    }

    fun takeIntent(): Intent? {
        return try {
            resultQueue.take()
        } catch (e: InterruptedException) {
            throw RuntimeException(e)
        }
    }
}
