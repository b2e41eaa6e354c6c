/*
 * Launch screen that queues a one-off cleanup of the visits database, then opens StartActivity
 * after 500 ms. The cleanup runs in CleanWorker through WorkManager, so it is not tied to this
 * activity's lifetime.
 */
package com.talrario.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.talrario.data.VisitsDatabase
import com.talrario.ui.Constants.PRESERVATION_TIME
import com.talrario.ui.start.StartActivity

import org.threeten.bp.LocalDate

import timber.log.Timber

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cleanVisits()

        // Start the real activity after a short delay
        Handler(mainLooper).postDelayed({
            // finish removes the splash from the back stack, so pressing back from StartActivity
            // does not return here.
            startActivity(Intent(this, StartActivity::class.java))
            finish()
        }, 500)
    }

    fun cleanVisits() {
        val cleanupWorkRequest = OneTimeWorkRequest.from(CleanWorker::class.java)
        WorkManager.getInstance(this.applicationContext)
            .enqueue(cleanupWorkRequest)
    }

    // Worker that removes orphaned and outdated entries from the database
    class CleanWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
        override fun doWork(): Result {
            // The three cleanups run in sequence. An exception in any one of them skips the later
            // ones, and the work is reported as failed, which WorkManager does not retry.
            return try {
                val db = VisitsDatabase.getInstance(applicationContext)

                // First clear any orphaned usersprofile
                db.userprofileDao().cleanupOrphans()

                // Then clear any orphaned visits
                db.visitDao().cleanupOrphans()

                // Then clear old visits
                db.visitDao().cleanupOldVisits(LocalDate.now().minusDays(PRESERVATION_TIME))
                Result.success()
            } catch (throwable: Throwable) {
                Timber.e(throwable, "Error clearing old visits")
                Result.failure()
            }
        }
    }
}
