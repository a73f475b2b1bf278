/*
 * Drives the VPN screen: it pushes account details and connection state from the SDK repository
 * into the view, and turns user actions into start and stop calls on that repository. Each
 * repository call runs on the io scheduler and delivers its result on the main thread, where the
 * view is touched. Connection state reaches the view through the status listener set in
 * initialize, or through a one-off query, and a CONNECTED status also schedules an account refresh
 * five seconds later. The view must be assigned before initialize or any other call, and
 * isConnected on the repository is written here and read by reconnectVpn.
 */
package com.dordezo.vpnwhitelabel.scopes.vpn

import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatus
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnStatusChangedListener
import com.dordezo.vpnwhitelabel.sdk.VpnSdkRepository
import com.dordezo.vpnwhitelabel.ui.VpnButton
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Timer
import java.util.TimerTask

class VpnPresenter(private val sdkRepository: VpnSdkRepository) : VpnContract.Presenter {

    /**
     * Replaced, not reused, on each delayed refresh, because a cancelled Timer accepts no more
     * tasks.
     */
    private var timer = Timer()

    override lateinit var view: VpnContract.View

    override fun initialize() {
        updateViewAccountStatus()
        // Registered after the first account update so that every later OpenVPN status change goes
        // through the same mapping as updateVpnStatus.
        sdkRepository.setVpnStatusListener(OpenVpnStatusChangedListener { updateViewVpnStatus(it) })
    }

    override fun destroy() {

    }

    override fun connectVpn() {
        // Requires lastServer to be set, which isVpnAvailable checks. Success needs no handler
        // because progress arrives through the status listener; a failure puts the button back to
        // DISCONNECTED and shows the message.
        sdkRepository.startVpnAsync(sdkRepository.lastServer!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, {
                    view.setVpnState(VpnButton.State.DISCONNECTED)
                    view.showError(it.message.toString())
                })
    }

    override fun isVpnAvailable(): Boolean {
        // Expiry is checked before the server, so an expired account sees the dialog even when no
        // server is chosen.
        if (sdkRepository.accountStatus.isExpired) {
            view.showExpiredDialog()
            return false
        } else if (sdkRepository.lastServer == null) {
            view.showServers()
            return false
        }
        return true
    }

    override fun disconnectVpn() {
        sdkRepository.stopVpnAsync()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, { view.showError(it.message.toString()) })
    }

    override fun reconnectVpn() {
        updateViewAccountStatus()
        // A live tunnel is stopped first, and availability is checked again only after the stop
        // completes, just before connecting.
        if (sdkRepository.isConnected) {
            view.setVpnState(VpnButton.State.DISCONNECTING)
            sdkRepository.stopVpnAsync()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (isVpnAvailable()) {
                            view.setVpnState(VpnButton.State.CONNECTING)
                            connectVpn()
                        }
                    }, { view.showError(it.message.toString()) })
        } else {
            // With no tunnel up, the button state is left for the status listener to update.
            if (isVpnAvailable()) {
                connectVpn()
            }
        }

    }

    private fun updateAccountStatusWithDelay(delay: Long) {
        // Cancelling drops any refresh still pending, so several CONNECTED events in a row leave
        // only the latest one scheduled.
        timer.cancel()
        timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Runs on the timer's own thread; updateAccountStatus moves the view update to the
                // main thread.
                updateAccountStatus()
            }
        }, delay)
    }

    override fun updateAccountStatus() {
        // Failures are dropped, so the view keeps its previous values.
        sdkRepository.getAccountStatusAsync()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    updateViewAccountStatus()
                }, {
                })
    }

    private fun updateViewAccountStatus() {
        // Nothing is shown until an account status exists; lastServer may still be null here and
        // is passed on as is.
        if (sdkRepository.accountStatus != null) {
            view.updateStatus(
                    sdkRepository.accountStatus.realIP,
                    sdkRepository.accountStatus.serverIP,
                    sdkRepository.lastServer,
                    sdkRepository.accountStatus.timeLeftString
            )
        }
    }

    override fun updateVpnStatus() {
        // A single poll that goes through the same mapping as the listener.
        sdkRepository.getVpnStatusAsync()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    updateViewVpnStatus(it)
                }, {})
    }

    // Maps the OpenVPN status code onto the button state; other codes are ignored
    private fun updateViewVpnStatus(openVpnStatus: OpenVpnStatus) {
        when (openVpnStatus.statusCode) {
            OpenVpnStatus.STATE_CODE_DISABLED -> {
                // isConnected is written for every mapped status so that reconnectVpn knows
                // whether to stop first.
                sdkRepository.isConnected = false
                view.setVpnState(VpnButton.State.DISCONNECTED)
            }

            OpenVpnStatus.STATE_CODE_CONNECTING,
            OpenVpnStatus.STATE_CODE_AUTHORIZATION,
            OpenVpnStatus.STATE_CODE_ASSIGN_IP,
            OpenVpnStatus.STATE_CODE_CONFIGURE_ROUTES -> {
                sdkRepository.isConnected = false
                view.setVpnState(VpnButton.State.CONNECTING)
            }

            OpenVpnStatus.STATE_CODE_CONNECTED -> {
                sdkRepository.isConnected = true
                view.setVpnState(VpnButton.State.CONNECTED)
                // Refreshes account details 5000 ms after connecting and replaces any refresh
                // already pending.
                updateAccountStatusWithDelay(5000)
            }

            OpenVpnStatus.STATE_CODE_TUN_ERROR,
            OpenVpnStatus.STATE_CODE_PROXY_AUTH_FAILED,
            OpenVpnStatus.STATE_CODE_EXECUTABLES_NOT_LINKED -> {
                sdkRepository.isConnected = false
                view.setVpnState(VpnButton.State.DISCONNECTED)
            }

            // Treated as disconnected, with a no-network notice added.
            OpenVpnStatus.STATE_CODE_WAITING_FOR_NETWORK -> {
                sdkRepository.isConnected = false
                view.setVpnState(VpnButton.State.DISCONNECTED)
                view.showNoNetwork()
            }
        }
    }
}
