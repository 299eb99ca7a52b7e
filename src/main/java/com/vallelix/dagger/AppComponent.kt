/*
 * Builds the app's Dagger graph from a single Context. It wires Retrofit, SharedPreferences, the
 * local store and the Rx schedulers, and generates injectors for two activities and one fragment.
 * Classes that are not injected reach the API and preferences through the provision properties on
 * VallelixApplication.appComponent.
 */
package com.vallelix.dagger

import android.content.Context
import android.content.SharedPreferences
import com.vallelix.VallelixApplication
import com.vallelix.api.VallelixApi
import com.vallelix.storage.DBHandler
import com.vallelix.storage.IDBHandler
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.SelectNetworkActivity
import com.vallelix.ui.fragments.DebugFragment
import dagger.Binds
import dagger.BindsInstance
import dagger.Component
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.android.support.AndroidSupportInjectionModule
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import javax.inject.Qualifier
import javax.inject.Singleton
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Qualifiers let two Scheduler bindings coexist. Without them Dagger would report a duplicate
 * binding.
 */
@Qualifier
annotation class IoScheduler

@Qualifier
annotation class TimerScheduler

/**
 * Singleton bindings, such as the API, DBHandler and NetworkRepositoryRx, are created once for
 * each component, so every consumer shares their state.
 */
@Singleton
@Component(modules = [AndroidSupportInjectionModule::class, AppModule::class])
interface AppComponent {
    val preferences: SharedPreferences
    val api: VallelixApi

    fun inject(application: VallelixApplication)

    @Component.Factory
    interface Factory {
        // The passed Context becomes a bindable instance. VallelixApplication passes itself, so
        // everything injected with Context gets the application.
        fun create(@BindsInstance context: Context): AppComponent
    }
}

@Module
abstract class AppModule {
    /**
     * Each ContributesAndroidInjector generates a subcomponent, and that is what lets
     * AndroidInjection.inject work for this class.
     */
    @ContributesAndroidInjector
    abstract fun selectNetworkActivity(): SelectNetworkActivity

    @ContributesAndroidInjector
    abstract fun mainActivity(): MainActivity

    @ContributesAndroidInjector
    abstract fun debugFragment(): DebugFragment

    /**
     * Requests for IDBHandler receive the singleton DBHandler.
     */
    @Binds
    abstract fun dbHandler(dbHandler: DBHandler): IDBHandler

    companion object {
        /** The API's base URL is the system property vallelix.api, so runs and tests can point it at this machine. */
        @Provides
        @Singleton
        fun api(): VallelixApi = Retrofit.Builder()
            .baseUrl(System.getProperty("vallelix.api", "http://localhost:8080/"))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build()
            .create(VallelixApi::class.java)

        /**
         * Not scoped, but getSharedPreferences returns the same object for the same file name, so
         * every injection point shares one preferences file.
         */
        @Provides
        fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences("vallelix", Context.MODE_PRIVATE)

        /**
         * Blocking I/O work goes here; periodic or timed work goes to the computation pool below.
         */
        @Provides
        @IoScheduler
        fun ioScheduler(): Scheduler = Schedulers.io()

        @Provides
        @TimerScheduler
        fun timerScheduler(): Scheduler = Schedulers.computation()
    }
}
