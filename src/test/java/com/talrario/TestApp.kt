package com.talrario

import android.content.ContentProvider
import android.content.pm.PackageManager
import com.talrario.data.Prefs
import com.talrario.data.VisitsDatabase
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric

/**
 * App as Android starts it, for Robolectric (robolectric.properties): the manifest's content providers
 * (WorkManager's and Firebase's initialisers) are created before App.onCreate, which Robolectric does
 * not do by itself; the singletons of the previous test's app are dropped first.
 */
class TestApp : App() {

    @Suppress("UNCHECKED_CAST")
    override fun onCreate() {
        stopKoin()
        for ((owner, field) in listOf(VisitsDatabase::class.java to "instance", Prefs::class.java to "sharedInstance")) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        super.onCreate()
    }
}
