/*
 * Koin factory that builds the settings presenter. Each call resolves three dependencies from the
 * Koin context. Each lookup is paired with an empty parameter map and with a search over all
 * registry definitions of that class.
 */
package com.dordezo.vpnwhitelabel.app

import com.dordezo.vpnwhitelabel.scopes.settings.SettingsContract
import com.dordezo.vpnwhitelabel.scopes.settings.SettingsPresenter
import com.dordezo.vpnwhitelabel.sdk.VpnSdkRepository
import com.dordezo.vpnwhitelabel.utils.AppInfoProvider
import com.dordezo.vpnwhitelabel.utils.Storage
import org.koin.dsl.context.Context
import org.koin.dsl.context.ParameterProvider

// Builds the settings presenter from the Storage, VpnSdkRepository and AppInfoProvider beans in Koin.
internal class AppModule12SettingsPresenter(private val context: Context) : Function1<ParameterProvider, SettingsContract.Presenter> {
    /**
     * Arguments follow the order of SettingsPresenter's constructor: Storage, then
     * VpnSdkRepository, then AppInfoProvider. Each resolveInstance call gets its own search object
     * built on the same koinContext, so the search class must match the resolved class.
     */
    override fun invoke(it: ParameterProvider): SettingsContract.Presenter = SettingsPresenter(
            context.koinContext.resolveInstance(Storage::class, AppModule12EmptyParams3,
                    AppModule12SearchAll4(context.koinContext, Storage::class)),
            context.koinContext.resolveInstance(VpnSdkRepository::class, AppModule12EmptyParams7,
                    AppModule12SearchAll8(context.koinContext, VpnSdkRepository::class)),
            context.koinContext.resolveInstance(AppInfoProvider::class, AppModule12EmptyParams11,
                    AppModule12SearchAll12(context.koinContext, AppInfoProvider::class)))
}
