package me.melvinor.smsgateway

import android.app.Application
import androidx.room.Room
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.gson.gson
import me.melvinor.smsgateway.data.AppDatabase
import me.melvinor.smsgateway.helpers.SettingsHelper
import me.melvinor.smsgateway.modules.calls.CallsService
import me.melvinor.smsgateway.modules.calls.CallsSettings
import me.melvinor.smsgateway.modules.gateway.GatewayService
import me.melvinor.smsgateway.modules.gateway.GatewaySettings
import me.melvinor.smsgateway.modules.localserver.LocalServerSettings
import me.melvinor.smsgateway.modules.messages.vm.MessagesListViewModel
import me.melvinor.smsgateway.modules.orchestrator.OrchestratorService
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@App)
            modules(module {
                single { GatewaySettings(androidContext()) }
                single { CallsSettings(androidContext()) }
                single { LocalServerSettings(androidContext()) }
                single { SettingsHelper(androidContext()) }
                single { Room.databaseBuilder(androidContext(), AppDatabase::class.java, "gateway.db").build().messagesDao() }
                // A 4xx answer throws ClientRequestException.
                single { HttpClient(OkHttp) { expectSuccess = true; install(ContentNegotiation) { gson() } } }
                single { GatewayService(get(), get(), get()) }
                single { CallsService(get(), get()) }
                single { OrchestratorService(get(), get(), get(), get()) }
                viewModel { MessagesListViewModel(get()) }
            })
        }
    }
}
