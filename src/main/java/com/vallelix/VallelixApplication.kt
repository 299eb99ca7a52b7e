/*
 * Starts the app's dependency graph when the process starts and serves the Android injector for
 * activities and fragments. onCreate stores the instance and the built AppComponent in the
 * companion, and then injects this class so that androidInjector is filled before any activity
 * asks for it.
 */
package com.vallelix

import android.app.Application
import com.vallelix.dagger.AppComponent
import com.vallelix.dagger.DaggerAppComponent
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import javax.inject.Inject

class VallelixApplication : Application(), HasAndroidInjector {

    @Inject
    lateinit var androidInjector: DispatchingAndroidInjector<Any>

    override fun onCreate() {
        super.onCreate()
        application = this
        // The component must be assigned before inject is called. Code that reads the companion's
        // lateinit properties before this line throws UninitializedPropertyAccessException.
        appComponent = DaggerAppComponent.factory().create(this)
        appComponent.inject(this)
    }

    override fun androidInjector() = androidInjector

    companion object {
        lateinit var appComponent: AppComponent

        lateinit var application: VallelixApplication
    }
}
