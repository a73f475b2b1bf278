/*
 * Koin factory that builds a UserInfoRepository in two steps. It first resolves a Storage instance
 * from the same Koin context, then passes that Storage to the constructor.
 */
package com.dordezo.vpnwhitelabel.app

import com.dordezo.vpnwhitelabel.sdk.UserInfoRepository
import com.dordezo.vpnwhitelabel.utils.Storage
import org.koin.dsl.context.Context
import org.koin.dsl.context.ParameterProvider

internal class UserInfoRepositoryFactory(private val context: Context) :
    (ParameterProvider) -> UserInfoRepository {

    /**
     * The incoming ParameterProvider is not read.
     */
    override fun invoke(it: ParameterProvider): UserInfoRepository {
        // Resolution uses the UserInfo parameter supplier and a lookup over every Storage
        // definition; an exception from resolution propagates and no repository is built.
        val storage = context.koinContext.resolveInstance<Storage>(
            Storage::class,
            /* function = */ UserInfoEmptyParams,
            /* lookup = */ UserInfoSearchAll(context.koinContext, Storage::class)
        )
        return UserInfoRepository(
            storage
        )
    }
}
