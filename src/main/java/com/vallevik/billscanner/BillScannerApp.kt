package com.vallevik.billscanner

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import kotlinx.coroutines.launch

/**
 * The Application: the one instance of the app, alive for the whole process.
 *
 * It starts the log ([AppLog]), installs the crash catcher ([CrashLogger]),
 * and builds the [AppContainer]. Everything else in the app reaches its
 * dependencies through that container.
 *
 * It also hands Coil an image loader whose network requests go through
 * the AOA image client.
 */
class BillScannerApp : Application(), SingletonImageLoader.Factory, Configuration.Provider {

    /** The composition-root DI container, built once in [onCreate]. */
    lateinit var container: AppContainer
        /**
         * Only onCreate assigns it.
         */
        private set

    override fun onCreate() {
        super.onCreate()
        // First, so the startup message below and any later logs reach the file.
        AppLog.init(this)
        CrashLogger.install(this)
        AppLog.i("App", "Started, version ${packageManager.getPackageInfo(packageName, 0).versionName}")
        // Built before start(), which needs it.
        container = AppContainer(this)
        container.start()
        // Start the repository, then resume any pending receipt uploads.
        container.appScope.launch { container.billRepository.onAppStart() }
        // A separate launch, so uploads resume alongside the repository start and do not wait for
        // ready.
        container.appScope.launch { container.uploads.resume() }
    }

    /**
     * WorkManager's settings when it starts on demand: a host that runs no content providers, such
     * as Robolectric, never starts it through the manifest's startup provider.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /** Route Coil's network fetcher through the AOA image client. */
    override fun newImageLoader(context: Context): ImageLoader =
        ImageLoader.Builder(context)
            .components {
                // The lambda reads container only when a request runs, so building the loader does
                // not touch it.
                add(
                    OkHttpNetworkFetcherFactory(callFactory = { container.aoa.imageClient }),
                    Uri::class,
                )
            }
            .build()
}
