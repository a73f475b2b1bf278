/*
 * Koin factory that builds the purchase presenter. Each call resolves three dependencies from the
 * Koin context. Each lookup is paired with an empty parameter map and with a search over all
 * registry definitions of the requested class.
 */
package com.dordezo.vpnwhitelabel.app

import com.dordezo.vpnwhitelabel.scopes.purchase.PurchaseContract
import com.dordezo.vpnwhitelabel.scopes.purchase.PurchasePresenter
import com.dordezo.vpnwhitelabel.sdk.PurchaseManager
import com.dordezo.vpnwhitelabel.sdk.VpnSdkRepository
import com.dordezo.vpnwhitelabel.utils.Storage
import org.koin.dsl.context.Context
import org.koin.dsl.context.ParameterProvider

// Builds the purchase presenter from the VpnSdkRepository, Storage and PurchaseManager beans in Koin.
internal class AppModule13PurchasePresenter(private val context: Context) : Function1<ParameterProvider, PurchaseContract.Presenter> {
    /**
     * Arguments follow PurchasePresenter's constructor order: VpnSdkRepository, then Storage, then
     * PurchaseManager. Each lookup's search object is built for the same class it resolves, so a
     * changed type must be changed in both places.
     */
    override fun invoke(it: ParameterProvider): PurchaseContract.Presenter = PurchasePresenter(
            context.koinContext.resolveInstance(VpnSdkRepository::class, AppModule13EmptyParams3,
                    AppModule13SearchAll4(context.koinContext, VpnSdkRepository::class)),
            context.koinContext.resolveInstance(Storage::class, AppModule13EmptyParams7,
                    AppModule13SearchAll8(context.koinContext, Storage::class)),
            context.koinContext.resolveInstance(PurchaseManager::class, AppModule13EmptyParams11,
                    AppModule13SearchAll12(context.koinContext, PurchaseManager::class)))
}
