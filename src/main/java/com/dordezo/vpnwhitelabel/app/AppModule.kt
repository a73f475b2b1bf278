/*
 * Declares the Koin dependency graph: shared SDK, storage, purchase and app-info objects,
 * short-lived dialog and network helpers, and one presenter per screen bound to its contract
 * interface. Koin resolves each get() from the constructor parameter's type when the instance is
 * first created, so the order of declarations in the block does not matter.
 */
package com.dordezo.vpnwhitelabel.app

import com.dordezo.vpnwhitelabel.scopes.auth.AuthContract
import com.dordezo.vpnwhitelabel.scopes.auth.AuthPresenter
import com.dordezo.vpnwhitelabel.scopes.purchase.PurchaseContract
import com.dordezo.vpnwhitelabel.scopes.purchase.PurchasePresenter
import com.dordezo.vpnwhitelabel.scopes.servers.ServersContract
import com.dordezo.vpnwhitelabel.scopes.servers.ServersPresenter
import com.dordezo.vpnwhitelabel.scopes.settings.SettingsContract
import com.dordezo.vpnwhitelabel.scopes.settings.SettingsPresenter
import com.dordezo.vpnwhitelabel.scopes.settings.password.ChangePassContract
import com.dordezo.vpnwhitelabel.scopes.settings.password.ChangePassPresenter
import com.dordezo.vpnwhitelabel.scopes.vpn.VpnContract
import com.dordezo.vpnwhitelabel.scopes.vpn.VpnPresenter
import com.dordezo.vpnwhitelabel.sdk.PurchaseManager
import com.dordezo.vpnwhitelabel.sdk.UserInfoRepository
import com.dordezo.vpnwhitelabel.sdk.VpnConnection
import com.dordezo.vpnwhitelabel.sdk.VpnSdkRepository
import com.dordezo.vpnwhitelabel.utils.AppInfoProvider
import com.dordezo.vpnwhitelabel.utils.DialogProvider
import com.dordezo.vpnwhitelabel.utils.NetworkProvider
import com.dordezo.vpnwhitelabel.utils.Storage
import org.koin.dsl.module.applicationContext

// Singletons are declared with bean, per-request instances with factory
val appModule = applicationContext {
    bean { VpnSdkRepository() }
    bean { VpnConnection() }
    // Storage, UserInfoRepository, PurchaseManager and AppInfoProvider each take one injected
    // argument whose type must be declared here or supplied to Koin elsewhere, otherwise
    // resolution fails at runtime.
    bean { Storage(get()) }
    bean { UserInfoRepository(get()) }
    bean { PurchaseManager(get()) }
    bean { AppInfoProvider(get()) }
    factory { DialogProvider() }
    factory { NetworkProvider(get()) }
    // Presenters are registered under their Contract.Presenter interface, so activities must
    // request that interface type; each request yields a new presenter while its bean dependencies
    // stay shared.
    factory<AuthContract.Presenter> { AuthPresenter(get(), get(), get(), get()) }
    factory<VpnContract.Presenter> { VpnPresenter(get()) }
    factory<ServersContract.Presenter> { ServersPresenter(get(), get()) }
    factory<SettingsContract.Presenter> { SettingsPresenter(get(), get(), get()) }
    factory<PurchaseContract.Presenter> { PurchasePresenter(get(), get(), get()) }
    factory<ChangePassContract.Presenter> { ChangePassPresenter(get(), get(), get()) }
}
