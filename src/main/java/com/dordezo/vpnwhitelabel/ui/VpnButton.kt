/*
 * Connect/disconnect toggle that delays the real VPN call by 1.5 s, so a second tap within that
 * window undoes the first. A tap schedules either connectRealVpn on timerStart or
 * disconnectRealVpn on timerStop, cancelling the other. The view then moves to CONNECTING or
 * DISCONNECTING with a spinning loader. The final CONNECTED or DISCONNECTED state normally comes
 * from outside through setRealVpnState. The button sets CONNECTED itself only when a pending
 * disconnect is undone, and DISCONNECTED only when a pending connect is undone. Every state change
 * goes through setViewState, which reports it to vpnButtonCallback.onChange.
 */
package com.dordezo.vpnwhitelabel.ui

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.dordezo.vpnwhitelabel.R
import java.util.Timer
import java.util.TimerTask

class VpnButton : RelativeLayout {
    /**
     * The click handler reads this to choose between connecting and disconnecting, and within this
     * class only setViewState writes it.
     */
    var currentState = State.DISCONNECTED
    /**
     * One full turn about the view's centre. Timing and repeat count are set in initState.
     */
    private val rotateAnimation = RotateAnimation(
        0f,
        360f,
        Animation.RELATIVE_TO_SELF,
        0.5f,
        Animation.RELATIVE_TO_SELF,
        0.5f
    )
    private val tvStatus = TextView(context)
    private val ivProgress = ImageView(context)
    private var timerStart = Timer()
    private var timerStop = Timer()
    /**
     * Delay in milliseconds between a tap and the real connect or disconnect call.
     */
    private val changeStateFreeze = 1500L
    lateinit var vpnButtonCallback: VpnButtonCallback

    constructor(context: Context) : super(context) {
        initState()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initState()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        initState()
    }

    private fun initState() {
        setBackgroundResource(R.drawable.btn_vpn_blue)

        // status text
        val params =
            LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(CENTER_IN_PARENT, TRUE)
        tvStatus.layoutParams = params
        tvStatus.text = resources.getString(R.string.state_connect)
        tvStatus.setTextAppearance(context, R.style.TextViewRobotoBold)
        tvStatus.isAllCaps = true
        tvStatus.textSize = 16f
        addView(tvStatus)

        // progress
        val progressParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        progressParams.setMargins(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5))
        ivProgress.layoutParams = progressParams
        ivProgress.setImageResource(R.drawable.ic_loader)
        addView(ivProgress)

        setOnClickListener {
            // A tap while DISCONNECTING counts as a connect tap and undoes the pending disconnect,
            // while taps in CONNECTING or CONNECTED disconnect. If isVpnAvailable returns false,
            // the tap does nothing.
            if (currentState == State.DISCONNECTED || currentState == State.DISCONNECTING) {
                if (vpnButtonCallback.isVpnAvailable()) {
                    startConnecting()
                }
            } else {
                startDisconnecting()
            }
        }

        // At 5000 ms per turn, 100000 repeats spin for about 500000 s, so in practice the loader
        // keeps turning until setViewState calls clearAnimation.
        rotateAnimation.repeatCount = 100000
        rotateAnimation.duration = 5000
        rotateAnimation.interpolator = LinearInterpolator()
    }

    private fun startConnecting() {
        // A cancelled Timer cannot schedule again, so every schedule in this class uses a freshly
        // made Timer.
        timerStop.cancel()
        timerStart.cancel()
        if (currentState == State.DISCONNECTED) {
            timerStart = Timer()
            timerStart.schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer's own thread, not the UI thread.
                    vpnButtonCallback.connectRealVpn()
                }
            }, changeStateFreeze)
            setViewState(State.CONNECTING)
        } else {
            // pending disconnect was cancelled, so the connection stays up
            setViewState(State.CONNECTED)
        }
    }

    private fun startDisconnecting() {
        timerStart.cancel()
        timerStop.cancel()
        timerStop = Timer()
        // Scheduled in both branches. A tap at 0 s gives CONNECTING and a connect call at 1.5 s. A
        // second tap at 1 s cancels that, shows DISCONNECTED at once, and still calls
        // disconnectRealVpn at 2.5 s.
        timerStop.schedule(object : TimerTask() {
            override fun run() {
                vpnButtonCallback.disconnectRealVpn()
            }
        }, changeStateFreeze)
        if (currentState == State.CONNECTED) {
            setViewState(State.DISCONNECTING)
        } else {
            // pending connect was cancelled, so go straight back to disconnected
            setViewState(State.DISCONNECTED)
        }
    }

    private fun setViewState(state: State) {
        when (state) {
            State.DISCONNECTED -> {
                tvStatus.text = resources.getString(R.string.state_connect)
                setBackgroundResource(R.drawable.btn_vpn_blue)
                ivProgress.clearAnimation()
            }
            // The label is left as it was, so the connect wording stays during the spin.
            // DISCONNECTING likewise keeps the disconnect wording.
            State.CONNECTING -> {
                setBackgroundResource(R.drawable.btn_vpn_blue)
                ivProgress.startAnimation(rotateAnimation)
            }
            State.CONNECTED -> {
                tvStatus.text = resources.getString(R.string.state_disconnect)
                setBackgroundResource(R.drawable.btn_vpn_green)
                ivProgress.clearAnimation()
            }
            State.DISCONNECTING -> {
                setBackgroundResource(R.drawable.btn_vpn_green)
                ivProgress.startAnimation(rotateAnimation)
            }
        }
        currentState = state
        // currentState is updated before this call, so an onChange handler that reads currentState
        // already sees the new state.
        vpnButtonCallback.onChange(state)
    }

    /**
     * Entry point for the real connection state. It does not cancel timers that are still pending.
     */
    fun setRealVpnState(state: State) {
        setViewState(state)
    }

    fun dpToPx(dp: Int): Int {
        val density = context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
        // At 320 dpi (2.0), the 5 dp loader margins become 10 px.
        return (dp * density).toInt()
    }

    enum class State {
        DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING
    }

    interface VpnButtonCallback {
        fun connectRealVpn()
        fun disconnectRealVpn()
        fun onChange(state: State)
        fun isVpnAvailable(): Boolean
    }
}
