/*
 * Builds a ChangePassPresenter from three dependencies that it resolves through the Koin context.
 * It passes a VpnSdkRepository, a Storage and a UserInfoRepository to the presenter's constructor,
 * in that order. Each dependency is resolved with an empty-parameter supplier and a by-class
 * lookup for its own type. The ParameterProvider argument is never read.
 */
package com.dordezo.vpnwhitelabel.app

import com.dordezo.vpnwhitelabel.scopes.settings.password.ChangePassContract
import com.dordezo.vpnwhitelabel.scopes.settings.password.ChangePassPresenter
import com.dordezo.vpnwhitelabel.sdk.UserInfoRepository
import com.dordezo.vpnwhitelabel.sdk.VpnSdkRepository
import com.dordezo.vpnwhitelabel.utils.Storage
import org.koin.dsl.context.Context
import org.koin.dsl.context.ParameterProvider

internal class ChangePassPresenterFactory(private val context: Context) : (ParameterProvider) -> ChangePassContract.Presenter {

    override fun invoke(it: ParameterProvider): ChangePassContract.Presenter = ChangePassPresenter(
        context.koinContext.resolveInstance<VpnSdkRepository>(VpnSdkRepository::class, ChangePassVpnSdkEmptyParams, ChangePassVpnSdkByClass(context.koinContext, VpnSdkRepository::class)),
        context.koinContext.resolveInstance<Storage>(Storage::class, ChangePassStorageEmptyParams, ChangePassStorageByClass(context.koinContext, Storage::class)),
        context.koinContext.resolveInstance<UserInfoRepository>(UserInfoRepository::class, ChangePassUserInfoEmptyParams, ChangePassUserInfoByClass(context.koinContext, UserInfoRepository::class))
    )
}
