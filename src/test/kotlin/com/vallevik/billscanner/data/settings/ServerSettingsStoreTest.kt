package com.vallevik.billscanner.data.settings

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServerSettingsStoreTest {

    @Test
    fun `mode and address are read back after a restart of the store`() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        ServerSettingsStore(context).apply { load() }.update { it.copy(mode = ServerMode.FAKE, baseUrl = "https://aoa.example/") }
        val again = ServerSettingsStore(context).load()
        assertEquals(ServerMode.FAKE, again.mode)
        assertEquals("https://aoa.example", again.baseUrl)
    }
}
