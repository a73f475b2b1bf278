package com.dordezo.vpnwhitelabel

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.ActivityManager.RunningServiceInfo
import android.app.Dialog
import android.app.NotificationManager
import android.app.Service
import android.content.ContentProvider
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.dordezo.vpnwhitelabel.scopes.vpn.VpnActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

/**
 * The host's part of a run, shared by the tests and the launcher: what Android's activity manager
 * and the user do, which Robolectric leaves to its caller. It starts the backend replacement, points
 * the SDK's stored URL setting at it, starts the activities the app asks for and hands results back
 * to their callers.
 */
class Host {
    val app = RuntimeEnvironment.getApplication()
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private val callers = HashMap<Activity, Pair<Activity, Intent>>()
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    /** Binds seen whose entry among the started services is still to come. */
    private var binds = 0
    /** Intents for other apps' screens (mail, store, the VPN consent), in the order started. */
    val external = mutableListOf<Intent>()
    lateinit var backend: BackendServer
    /** The backend's data folder (accounts.json as the server writes it back). */
    lateinit var backendData: File

    val top: Activity get() = stack.last().get()

    init {
        // Each Host is a new run, as a new process on a device, while Robolectric keeps static
        // fields between tests: connections bound in the last run hear that their service is gone.
        bound.forEach { it.onServiceDisconnected(null) }
        bound = emptyList()
        // What a device has and Robolectric lacks: an ANDROID_ID, a native library folder, and a
        // data folder short enough for a UNIX socket path under it (Robolectric's is named after
        // the test; a device's is /data/user/0/<package>).
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "host${app.hashCode()}")
        val files = Files.createTempDirectory("vpnu").toFile()
        app.applicationInfo.nativeLibraryDir = files.path
        ReflectionHelpers.setField(app.baseContext, "mFilesDir", files)
        // Android creates the manifest's content providers (Picasso's) at start; Robolectric does not.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.setupContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java), it.authority)
        }
    }

    /**
     * Starts the backend replacement on a fresh copy of its data (on [port], or a free one) and
     * writes the SDK's URL setting.
     */
    @JvmOverloads
    fun startBackend(port: Int = 0): Host {
        backendData = Files.createTempDirectory("backend").toFile()
        File("stubs/backend").copyRecursively(backendData)
        backend = BackendServer.start(port, backendData.path, app.getString(R.string.vpnu_sdk_application_id),
            app.getString(R.string.vpnu_sdk_application_secret))
        val url = "http://127.0.0.1:${backend.port}/api/v1"
        app.getSharedPreferences("sdkinfo", 0).edit().putString("URL_ROTATOR_RESULTS",
            JSONObject().put("authUrl", url).put("apiUrl", url).put("simplexUrl", url).toString()).commit()
        return this
    }

    /** Launches the manifest's launcher activity, as the home screen does. */
    fun launch(): Host {
        app.startActivity(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        return settle()
    }

    /** Runs the main looper, starting and finishing activities, until [done] holds. */
    fun until(timeoutMs: Long = 15000, done: () -> Boolean): Host {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            step()
            if (done()) return this
            check(System.currentTimeMillis() < end) { "timed out:\n${screen()}" }
            Thread.sleep(10)
        }
    }

    /** Runs the main looper until nothing has happened for a while. */
    fun settle(quietMs: Long = 500): Host {
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - quietSince < quietMs) {
            if (step()) quietSince = System.currentTimeMillis()
            Thread.sleep(10)
        }
        return this
    }

    /** One round of the host's work; true when anything ran. */
    private fun step(): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        var worked = !looper.isIdle
        // Simulated time follows the real time each round waits, so delayed posts come due.
        looper.idleFor(Duration.ofMillis(10))
        // Robolectric lists each bind among the started services too; a bind runs no start command.
        val next = shadowOf(app).nextStartedService
        val connections = shadowOf(app).boundServiceConnections.toList()
        binds += (connections.size - bound.size).coerceAtLeast(0)
        bound = connections
        next?.let { worked = true; if (binds > 0) binds-- else startService(it) }
        shadowOf(app).nextStoppedService?.let { worked = true; stopService(it.component!!.className) }
        services.filterValues { shadowOf(it.get()).isStoppedBySelf }.keys.forEach { worked = true; stopService(it) }
        val started = shadowOf(app).nextStartedActivity
        if (started != null) {
            worked = true
            // Robolectric keeps one record of starts for all activities: one for a result (a
            // request code) comes from the activity on top.
            val caller = stack.lastOrNull()?.get()?.takeIf {
                shadowOf(it).nextStartedActivityForResult?.let { r -> r.intent === started && r.requestCode >= 0 } == true
            }
            if (started.component?.packageName != app.packageName) {
                // Another app's screen: recorded; the VPN consent screen (VpnService.prepare's
                // intent) is answered as the user allows it, and Android remembers that.
                external.add(started)
                if (started.component == null && started.action == null && caller != null) {
                    ShadowVpnService.setPrepareResult(null)
                    shadowOf(caller).receiveResult(started, Activity.RESULT_OK, null)
                }
                return true
            }
            stack.lastOrNull()?.pause()
            val controller = Robolectric.buildActivity(Class.forName(started.component!!.className)
                .asSubclass(Activity::class.java), started)
            stack.add(controller)
            controller.setup()
            if (caller != null) callers[controller.get()] = caller to started
        }
        for (controller in stack.filter { it.get().isFinishing }) {
            worked = true
            val gone = controller.get()
            val wasTop = gone === top
            stack.remove(controller)
            controller.pause().stop().destroy()
            callers.remove(gone)?.let { (caller, intent) ->
                shadowOf(caller).receiveResult(intent, shadowOf(gone).resultCode, shadowOf(gone).resultIntent)
            }
            // One that finishes on the result it gets is not resumed, as on Android.
            if (wasTop) stack.lastOrNull()?.takeUnless { it.get().isFinishing }?.restart()?.resume()
        }
        return worked
    }

    private fun startService(intent: Intent) {
        val name = intent.component!!.className
        val controller = services.getOrPut(name) {
            Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create().also {
                shadowOf(app).setComponentNameAndServiceForBindService(intent.component, it.get().onBind(Intent(app, it.get().javaClass)))
            }
        }
        controller.withIntent(intent).startCommand(0, services.size)
        showRunning()
    }

    private fun stopService(name: String) {
        services.remove(name)?.destroy()
        showRunning()
    }

    /** Lets ActivityManager list the running services and their processes. */
    private fun showRunning() {
        val manager = shadowOf(app.getSystemService(ActivityManager::class.java))
        val infos = services.keys.map { ComponentName(app.packageName, it) }
            .map { RunningServiceInfo().apply { service = it; started = true; process = app.packageManager.getServiceInfo(it, 0).processName } }
        manager.setServices(infos)
        manager.setProcesses((infos.map { it.process } + app.packageName).distinct().map { RunningAppProcessInfo(it, 0, null) })
    }

    fun <T : View> view(id: String): T =
        top.findViewById(app.resources.getIdentifier(id, "id", app.packageName))
            ?: error("no view $id on ${top.javaClass.simpleName}")

    fun tap(id: String) = apply { view<View>(id).performClick() }

    /** Types into the view's text field, as the keyboard does. */
    fun type(id: String, text: String) = apply { field(view(id))!!.setText(text) }

    /** Presses the keyboard's action key in the view's text field. */
    fun imeAction(id: String) = apply { field(view(id))!!.let { it.onEditorAction(it.imeOptions) } }

    private fun field(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g ->
        (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }

    val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Presses a button of the dialog on screen (DialogInterface.BUTTON_POSITIVE, ...). */
    fun dialogButton(which: Int) = apply {
        (dialog as android.support.v7.app.AlertDialog).getButton(which).performClick()
    }

    fun text(id: String): String = view<TextView>(id).text.toString()

    /** The message of the alert on screen, once one shows. */
    fun alertMessage(): String = until { dialog != null }.dialog!!.findViewById<TextView>(android.R.id.message).text.toString()

    /** What the screen shows: the activity, the texts of its visible views and any dialog. */
    fun screen(): String = buildString {
        if (stack.isEmpty()) return "[home screen]\n"
        append("[${top.javaClass.simpleName}]\n")
        texts(top.window.decorView, this)
        dialog?.let { append("[dialog]\n"); texts(it.window!!.decorView, this) }
    }

    private fun texts(v: View, out: StringBuilder) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotEmpty()) {
            val id = if (v.id > 0) runCatching { app.resources.getResourceEntryName(v.id) }.getOrNull() else null
            out.append("  ${id ?: (v as? EditText)?.let { "field" } ?: "text"}: ${v.text}\n")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
    }

    /** Runs a blocking SDK call off the main thread, as the app's workers do, while the main looper runs. */
    @Throws(Exception::class)
    fun <T> call(task: Callable<T>): T {
        val future = Executors.newSingleThreadExecutor().submit(task)
        until { future.isDone }
        try {
            return future.get()
        } catch (e: ExecutionException) {
            throw e.cause!!
        }
    }

    /** Taps the shown row of the list [id] whose texts include [text] (or the row's view [child]), as the user picks an item. */
    fun item(id: String, text: String, child: String? = null) = apply {
        val list = view<ViewGroup>(id)
        val row = (0 until list.childCount).map(list::getChildAt).firstOrNull { text in buildString { texts(it, this) } }
            ?: error("no row $text in $id")
        (child?.let { row.findViewById<View>(app.resources.getIdentifier(it, "id", app.packageName)) } ?: row).performClick()
    }

    /**
     * Kills the process of the running service [name], as Android does to free memory: the service
     * goes without onDestroy, and the bound connections (the app binds no other service) hear that
     * it is gone.
     */
    fun kill(name: String) = apply {
        services.remove(name)
        showRunning()
        bound.forEach { it.onServiceDisconnected(ComponentName(app.packageName, name)) }
    }

    /** Taps the app's latest notification, as the user does in the notification shade. */
    fun tapNotification() = apply { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last().contentIntent.send() }

    /** Signs in on the auth screen as the user does, until the VPN screen shows. */
    fun signIn(email: String, password: String) = apply {
        type("itEmail", email).tap("btnContinue").until { view<View>("itPass").isShown }
        type("itPass", password).tap("btnContinue").until { top is VpnActivity }
    }

    private companion object {
        var bound = emptyList<ServiceConnection>()
    }
}
