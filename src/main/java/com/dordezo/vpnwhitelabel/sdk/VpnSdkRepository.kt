/*
 * Wraps blocking calls on the VPNUFacade singleton in RxJava Singles and Completables for sign-in,
 * registration, account checks and VPN control. Signing in or registering fills the shared state
 * (userEmail, servers, lastServer, accountStatus) through initUserData. startVpn later reads
 * accountStatus to choose a protocol, so one of those calls, or getAccountStatusAsync, must finish
 * before a connection is started. Each Async method does its work only when subscribed, and
 * exceptions thrown inside reach the subscriber as onError.
 */
package com.dordezo.vpnwhitelabel.sdk

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountStatus
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUProtoConfig
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUServer
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatus
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatusChangedListener
import com.dordezo.vpnwhitelabel.model.User
import io.reactivex.Completable
import io.reactivex.Single

class VpnSdkRepository {
    /**
     * Holds only the non-VPS servers from the servers manager and is rebuilt on each successful
     * sign-in or registration.
     */
    var servers: ArrayList<VPNUServer> = ArrayList()
    lateinit var userEmail: String
    /**
     * Because it is lateinit, reading it before initUserData or getKSAccountStatus has assigned it
     * throws UninitializedPropertyAccessException.
     */
    lateinit var accountStatus: KSAccountStatus
    var lastServer: VPNUServer? = null
    var isConnected: Boolean = false

    /**
     * Single.defer postpones the blocking auth call until subscription, so calling authAsync alone
     * sends nothing.
     */
    fun authAsync(login: String, password: String) = Single.defer { Single.just(auth(login, password)) }

    @Throws(KSException::class)
    private fun auth(login: String, password: String): User {
        val userInfo = VPNUFacade.getInstance().authorizer.authorizeWithLogin(login, password)
        if (userInfo == null) {
            logout()
        }
        val user = User(userInfo.userName, login, password)
        userEmail = login
        // Servers, last server and account status are loaded only after the authorizer has
        // returned user info for these credentials.
        initUserData()
        return user
    }

    fun registerAsync(login: String, password: String, marketingEmail: Boolean) =
        Single.defer { Single.just(register(login, password, marketingEmail)) }

    @Throws(KSException::class)
    private fun register(login: String, password: String, marketingEmail: Boolean): User {
        val userInfo =
            VPNUFacade.getInstance().authorizer.registerWithLogin(login, password, marketingEmail)
        if (userInfo == null) {
            logout()
        }
        val user = User(userInfo.userName, login, password)
        userEmail = login
        initUserData()
        return user
    }

    fun isUserExistAsync(email: String) = Single.defer { Single.just(isUserExist(email)) }
    private fun isUserExist(email: String): Boolean {

        // The request is sent without a session, because the email being checked belongs to
        // someone who is not signed in.
        val request = VPNUFacade.getInstance().requestBuilder.buildAuthRequest("04161eb489")
        request.setUseSession(false)
        request.putParameterObject("email", email)

        val requestTransport = VPNUFacade.getInstance().requestTransport

        val response = try {
            requestTransport.sendRequest(request)
        } catch (e: KSException) {
            if (e.response.responseCode == 402) {
                return false
            } else {
                throw KSException(null)
            }
        }
        // A response that arrives without an exception but has a code other than the success code
        // also gives false.
        return response.responseCode == KSResponse.KS_RESULT_CODE_SUCCESS
    }

    fun getAccountStatusAsync() = Single.defer { Single.just(getKSAccountStatus()) }
    private fun getKSAccountStatus() : KSAccountStatus {
        // The fetched status is cached in accountStatus so that startVpn can read the preferred
        // protocol from it later.
        accountStatus = VPNUFacade.getInstance().accountManager.status
        return accountStatus
    }

    fun startVpnAsync(server: VPNUServer) = Completable.fromAction { startVpn(server) }
    private fun startVpn(server: VPNUServer) {
        val vpnuConfigurator = VPNUFacade.getInstance().vpnuConfigurator
        vpnuConfigurator.prepare()

        // Only the first entry of the preferred protocol list is used, so an empty list throws
        // IndexOutOfBoundsException.
        val prefProtocol = accountStatus.prefferedProtocol
        vpnuConfigurator.setup(server, VPNUProtoConfig(prefProtocol[0]))
        vpnuConfigurator.startVpn()
    }

    fun stopVpnAsync() = Completable.fromAction {
        stopVpn()
    }
    private fun stopVpn() {
        VPNUFacade.getInstance().vpnuConfigurator.stopVpn()
    }

    fun getVpnStatusAsync() = Single.defer { Single.just(getVpnStatus()) }
    private fun getVpnStatus(): OpenVpnStatus {
        val vpnuConfigurator = VPNUFacade.getInstance().vpnuConfigurator
        return vpnuConfigurator.vpnStatus
    }
    fun setVpnStatusListener(listener: OpenVpnStatusChangedListener) {
        val vpnuConfigurator = VPNUFacade.getInstance().vpnuConfigurator
        vpnuConfigurator.addOnStatusChangedListener(listener)
    }
    fun forgotPassAsync(email: String) = Single.defer { Single.just(forgotPass(email)) }
    private fun forgotPass(email: String): Boolean {
        // The result is the authorizer's Boolean for the recovery request; no response code is
        // inspected here.
        return VPNUFacade.getInstance().authorizer.recoverPassword(email)
    }

    fun changePassAsync(oldPass: String, newPass: String) = Single.defer { Single.just(changePass(oldPass, newPass)) }
    private fun changePass(oldPass: String, newPass: String): Boolean {
        val requestTransport = VPNUFacade.getInstance().requestTransport

        val requestParams = hashMapOf<String, String?>()
        requestParams["password"] = oldPass
        requestParams["newpassword"] = newPass
        // The old and new passwords travel as the parameters "password" and "newpassword". The
        // Boolean result comes from isResultSuccessful rather than from a specific code.
        val response = requestTransport.sendRequest(VPNUFacade.getInstance().requestBuilder.buildAuthRequest("changeaccountpassword", requestParams))
        return response.isResultSuccessful
    }

    fun logoutAsync() = Completable.fromAction {
        logout()
    }

    @Throws(KSException::class)
    private fun logout() {
        // The running VPN is stopped before the configurator is told about the logout; both steps
        // use the same configurator.
        stopVpn()
        VPNUFacade.getInstance().vpnuConfigurator.onLogout()
    }

    private fun initUserData() {
        VPNUFacade.getInstance().vpnuConfigurator.prepare()
        val vpnuServersManager = VPNUFacade.getInstance().serversManager
        val accountManager = VPNUFacade.getInstance().accountManager

        // Clearing the list first keeps a second sign-in from appending duplicates of the same
        // servers.
        servers.clear()
        vpnuServersManager.servers.forEach {
            if (!it.isVps) {
                servers.add(it)
            }
        }

        lastServer = VPNUFacade.getInstance().vpnuConfigurator.lastConfiguredServer

        accountStatus = accountManager.status
    }
}
