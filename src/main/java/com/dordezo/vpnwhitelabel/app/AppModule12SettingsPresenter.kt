package com.dordezo.vpnwhitelabel.app

import com.dordezo.vpnwhitelabel.scopes.settings.SettingsContract
import com.dordezo.vpnwhitelabel.scopes.settings.SettingsPresenter
import org.koin.dsl.context.Context
import org.koin.dsl.context.ParameterProvider

// Builds the settings presenter from the Storage, VpnSdkRepository and AppInfoProvider beans in Koin.
internal class AppModule12SettingsPresenter(private val context: Context) : Function1<ParameterProvider, SettingsContract.Presenter> {
    /**
     * Arguments follow SettingsPresenter's constructor order: Storage, VpnSdkRepository,
     * AppInfoProvider. Each is resolved anew on every call, with empty parameters, from all
     * definitions of its type. The ParameterProvider is ignored, and a resolved bean of another
     * type fails at its cast.
     */
    override fun invoke(it: ParameterProvider): SettingsContract.Presenter = SettingsPresenter(context
            .koinContext.resolveInstance(com.dordezo.vpnwhitelabel.utils
            .Storage::class, AppModule12EmptyParams3,
            AppModule12SearchAll4(context.koinContext, com.dordezo.vpnwhitelabel.utils.Storage::class)) as com
                .dordezo.vpnwhitelabel.utils.Storage, context.koinContext.resolveInstance(com.dordezo.vpnwhitelabel.sdk
                .VpnSdkRepository::class, AppModule12EmptyParams7,
                AppModule12SearchAll8(context.koinContext, com.dordezo.vpnwhitelabel
                        .sdk.VpnSdkRepository::class)) as com.dordezo.vpnwhitelabel
            .sdk.VpnSdkRepository, context.koinContext.resolveInstance(com.dordezo.vpnwhitelabel.utils
            .AppInfoProvider::class, AppModule12EmptyParams11,
            AppModule12SearchAll12(context.koinContext, com.dordezo.vpnwhitelabel
                    .utils.AppInfoProvider::class)) as com.dordezo.vpnwhitelabel
            .utils.AppInfoProvider)
}
