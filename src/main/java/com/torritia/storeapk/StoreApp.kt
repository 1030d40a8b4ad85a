package com.torritia.storeapk

import android.app.Application
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

// Aplicación: guarda el contexto que usa provideApi() y programa la búsqueda de actualizaciones
class StoreApp : Application(), Configuration.Provider {

    /**
     * No manifest merger adds WorkManager's initializer, so WorkManager asks the app for this on
     * first use.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        instance = this
        // KEEP leaves an already scheduled check as it is, so each start doesn't reset its period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "update_check",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<UpdateCheckWorker>(12, TimeUnit.HOURS).build()
        )
    }

    companion object {
        lateinit var instance: StoreApp
            private set
    }
}
