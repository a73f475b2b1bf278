/*
 * Turns a server-supplied OpenVPN setup into files under the app's private files directory and
 * keeps a matching configuration object in memory and on disk. prepare() writes android.conf,
 * makes sure the bundled OpenVPN executable is extracted and executable, builds the configuration,
 * saves it as JSON in the info file, and writes wise2.conf when that mode is on. If the in-memory
 * configuration is null, the getters reload it from the info file, but only while android.conf
 * still exists. The shared singleton needs init() with a Context before any method that touches
 * files or permissions.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.support.annotation.NonNull;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSDefaultResponse;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.ConfirmationDialogListener;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.KSPreferencesManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.dialogs.AsyncDialogsManager;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.dialogs.DialogActivity;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUProtoConfig;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnConfiguration;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn.OpenVpnServiceConfiguration;
import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.transport.Wise2Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class VPNUServiceConfigurationManager {

    private static final String LOG_TAG = VPNUServiceConfigurationManager.class.getSimpleName();

    /**
     * Lazily created by getInstance(); every caller shares this one instance and its cached state.
     */
    private static VPNUServiceConfigurationManager mInstance;

    /**
     * Used both as the preference key cleared in clearCachedConfiguration() and as the name of the
     * JSON info file.
     */
    private static final String OPEN_VPN_CONFIGURATION_INFO_FILENAME = "openVpnConfigurationInfo";
    private static final String OPEN_VPN_CONFIGURATION_FILE_NAME = "android.conf";
    private static final String WISE_2_CONFIGURATION_FILE_NAME = "wise2.conf";
    private static final String OPEN_VPN_EXECUTABLE_FILE_NAME = "miniopenvpn";

    private static final int OPEN_VPN_LOG_LEVEL = 4;

    private static final int PING_CONNECTION_TIMEOUT_SEC = 20;
    private static final int RESTART_CONNECTION_TIMEOUT_SEC = 600;
    private static final int TLS_HANDSHAKE_WINDOW_SEC = 30;
    private static final int INACTIVITY_TIMEOUT_SEC = 3600;

    /**
     * Set only by init(); every path here comes from its files directory, so calls made before
     * init() fail.
     */
    private Context context;
    /**
     * In-memory copy of the prepared configuration. It is reset with currentProtoConfig in
     * removeCurrentConfiguration() and rebuilt from the info file when null.
     */
    private OpenVpnServiceConfiguration currentConfiguration;
    private VPNUProtoConfig currentProtoConfig;

    public void init(Context ctx) {
        Log.v(LOG_TAG, "init");
        context = ctx;
    }

    private VPNUServiceConfigurationManager() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized VPNUServiceConfigurationManager getInstance() {
        if (mInstance == null) {
            mInstance = new VPNUServiceConfigurationManager();
        }
        return mInstance;
    }

    /**
     * The order of steps matters. Any previous configuration is cleared first, which deletes its
     * info file and android.conf. The new android.conf is then written before the info JSON,
     * because getCachedConfiguration() only accepts an info file whose android.conf is present.
     * Every failure surfaces as a KSException with VPNU_SERVICE_NOT_CONFIGURED.
     */
    public OpenVpnServiceConfiguration prepare(@NonNull OpenVpnConfiguration vpnConfiguration) throws KSException {

        if (vpnConfiguration == null) {
            Log.e(LOG_TAG, "configuration is null!");
            throw new KSException(new KSDefaultResponse(KSResponse.VPNU_SERVICE_NOT_CONFIGURED, "configuration should not be null!"));
        }

        Log.v(LOG_TAG, "prepare configuration");
        if (currentConfiguration != null) {
            removeCurrentConfiguration();
        }
        String openVpnFilePath = prepareOpenVpnFilePathFromVPNUConfiguration(vpnConfiguration);
        // Extracts the executable from assets only when it is missing or not executable, so
        // repeated prepares reuse the existing file.
        String openVpnExecutablePath = prepareOpenVpnExecutablePath();
        String nativeLibraryPath = prepareNativeLibraryDirectoryPath();
        String openVpnManagementSocketPath = prepareOpenVpnManagementSocketPath();

        String connectedServerHostName = vpnConfiguration.getHostInfo().getHostName();
        String connectedServerRegionName = vpnConfiguration.getHostInfo().getRegionName();

        String connectedServerRegionDescription = vpnConfiguration.getHostInfo().getRegionDescription();

        currentProtoConfig = vpnConfiguration.getProtoConfig();
        currentConfiguration = new OpenVpnServiceConfiguration(openVpnFilePath, openVpnExecutablePath,
                nativeLibraryPath, openVpnManagementSocketPath, connectedServerHostName,
                connectedServerRegionName, connectedServerRegionDescription, vpnConfiguration.getProtoConfig().toString(),
                currentProtoConfig.isUseWise2(), vpnConfiguration.getServerConfig());

        currentConfiguration.setObfuscated(currentProtoConfig.getObfuscationType() == VPNUProtoConfig.ObfuscationType.WISE);

        // Saved before the wise2.conf step, so a wise-2 write failure still leaves this
        // configuration on disk and in memory.
        cacheConfiguration(currentConfiguration);

        if (currentProtoConfig.isUseWise2()) {
            try {
                manageWise2Config(vpnConfiguration.getWise2Config());
            } catch (IOException e) {
                Log.e(LOG_TAG, "Can't save wise-2 config file!!!");
                throw new KSException(new KSDefaultResponse(KSResponse.VPNU_SERVICE_NOT_CONFIGURED, "W2 ERROR: Can't write"));
            }
        }
        return currentConfiguration;
    }

    /**
     * Counts a configuration loaded from disk as configured. As a side effect it fills
     * currentConfiguration, which enableConfiguration() and disableConfiguration() rely on right
     * after this call.
     */
    public boolean isConfigured() {
        try {
            return getCurrentConfiguration() != null ? true : false;
        } catch (KSException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when nothing is in memory and no valid saved configuration exists; callers must
     * handle that case.
     */
    public OpenVpnServiceConfiguration getCurrentConfiguration() throws KSException {
        if (this.currentConfiguration == null) {
            Log.v(LOG_TAG, "Current configuration is not set, looking for saved one...");
            if (hasCachedConfiguration()) {
                currentConfiguration = getCachedConfiguration();
            }
        }

        return this.currentConfiguration;
    }

    /**
     * Rebuilds the proto config from the saved proto string and wise-2 flag when it is not in
     * memory, for example after the instance was recreated and the configuration came from disk.
     */
    public VPNUProtoConfig getCurrentProtoConfig() throws KSException {
        if (currentProtoConfig == null) {
            currentProtoConfig = new VPNUProtoConfig(this.getCurrentConfiguration().getProtoConfigStr());
            currentProtoConfig.setUseWise2(this.getCurrentConfiguration().isUseWise2());
        }

        return currentProtoConfig;
    }

    /**
     * Deletes the saved info and android.conf as well as the in-memory state, so
     * getCurrentConfiguration() returns null until the next prepare().
     */
    public void removeCurrentConfiguration() {
        Log.v(LOG_TAG, "Remove current configuration");
        clearCachedConfiguration();
        currentConfiguration = null;
        currentProtoConfig = null;
    }

    /**
     * The enabled flag is written straight to the info file, so it survives a reload from disk.
     */
    public void enableConfiguration() throws KSException {
        if (isConfigured()) {
            currentConfiguration.setEnabled(true);
            cacheConfiguration(currentConfiguration);
        } else {
            throw new KSException(new KSDefaultResponse(KSResponse.VPNU_SERVICE_NOT_CONFIGURED, "configuration not found!"));
        }
    }

    public void disableConfiguration() throws KSException {
        if (isConfigured()) {
            currentConfiguration.setEnabled(false);
            cacheConfiguration(currentConfiguration);
        } else {
            throw new KSException(new KSDefaultResponse(KSResponse.VPNU_SERVICE_NOT_CONFIGURED, "configuration not found!"));
        }
    }

    /**
     * VpnService.prepare returns null once the user has already granted this app VPN consent, so a
     * null intent means permission is held.
     */
    public boolean isSystemPermissionObtained() {
        final Intent intent = VpnService.prepare(context.getApplicationContext());
        Log.v(LOG_TAG, "isSystemPermissionObtained " + (intent == null));
        return (intent == null);
    }

    /**
     * The semaphore has one permit, taken before the dialog is shown, so the second acquire waits
     * for a listener release. The showObtainSystemPermissionDialog() here calls the listener on
     * the same thread, so the release comes first and the second acquire returns at once. An
     * interruption counts as not granted.
     */
    public boolean obtainSystemPermission() {
        Log.v(LOG_TAG, "show system permission dialog");

        Semaphore semaphore = new Semaphore(1);
        try {

            semaphore.acquire();
            ConfirmationDialogListener confirmationListener = new ConfirmationDialogListener() {
                @Override
                public void onConfirmed() {
                    super.onConfirmed();
                    semaphore.release();
                }

                @Override
                public void onCancelled() {
                    super.onCancelled();
                    semaphore.release();
                }
            };

            showObtainSystemPermissionDialog(confirmationListener);
            // blocks until the listener releases the semaphore
            semaphore.acquire();
            return confirmationListener.isConfirmed();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Re-saves whatever the in-memory configuration currently holds. Errors are only logged, and
     * nothing happens when no configuration exists.
     */
    public void updateProxyConfiguration() {
        Log.v(LOG_TAG, "updateProxyConfiguration");
        if (isConfigured()) {
            try {
                cacheConfiguration(currentConfiguration);
            } catch (KSException e) {
                Log.e(LOG_TAG, "Exception while saving vpn configuration with proxy credentials!");
                e.printStackTrace();
            }
        }
    }

    @NonNull
    private String getCacheDirectoryPath() {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Wraps both JSON serialisation and file errors into KSException, so callers see one failure
     * type.
     */
    private void cacheConfiguration(OpenVpnServiceConfiguration configuration) throws KSException {
        try {
            writeConfigurationInfoJson(configuration.getJSONObject(), getConfigurationInfoFilePath());
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            throw new KSException(new KSDefaultResponse(KSResponse.VPNU_SERVICE_NOT_CONFIGURED, "Error while caching configuration! " + e.getMessage()));
        }
    }

    private boolean hasCachedConfiguration() throws KSException {
        return getCachedConfiguration() != null;
    }

    /**
     * Returns a configuration only when both the info JSON and android.conf exist. An info file
     * without android.conf is treated as stale: all cached state is cleared and null is returned.
     * A JSONException from building the object is logged and also gives null.
     */
    private OpenVpnServiceConfiguration getCachedConfiguration() throws KSException {
        Log.v(LOG_TAG, "looking for saved configuration");

        JSONObject configurationJson;
        try {
            configurationJson = getConfigurationInfoJson(getConfigurationInfoFilePath());
            if (configurationJson != null) {
                Log.v(LOG_TAG, "saved configuration was found in preferences!");
                OpenVpnServiceConfiguration configuration = new OpenVpnServiceConfiguration(configurationJson);
                if (isOpenVpnConfigurationSaved()) {
                    Log.v(LOG_TAG, "saved configuration file was found in private storage!");
                    // The executable path is recomputed, and the file re-extracted if needed,
                    // rather than trusting the stored value.
                    configuration.setOpenVpnExecutablePath(prepareOpenVpnExecutablePath());
                    return configuration;
                } else {
                    Log.v(LOG_TAG, "saved configuration file was not found in private storage!");
                    clearCachedConfiguration();
                    return null;
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error while parsing configuration in JSON! " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    private void clearCachedConfiguration() {
        Log.v(LOG_TAG, "Clear cached configuration");
        KSPreferencesManager.getInstance().clearPreference(OPEN_VPN_CONFIGURATION_INFO_FILENAME);
        // The info file goes with android.conf, so a later android.conf written without new info
        // is not taken for the removed configuration.
        new File(getConfigurationInfoFilePath()).delete();
        removeConfigurationFile();
    }

    @NonNull
    private String prepareNativeLibraryDirectoryPath() {
        return context.getApplicationInfo().nativeLibraryDir;
    }

    /**
     * Example: on first run miniopenvpn does not exist, so it is copied from assets and marked
     * executable. Later calls find it executable and skip the copy.
     */
    @NonNull
    private String prepareOpenVpnExecutablePath() throws KSException {
        String openVpnExecutablePath = this.getOpenVpnExecutablePath();
        if (!isOpenVpnExecutableSaved())
            saveOpenVpnExecutable(openVpnExecutablePath);
        return openVpnExecutablePath;
    }

    /**
     * Overwrites android.conf with the generated text and returns its path. An IOException becomes
     * a KSException carrying the message.
     */
    private String prepareOpenVpnFilePathFromVPNUConfiguration(OpenVpnConfiguration vpnuConfiguration) throws KSException {
        String config = getConfigurationFile(vpnuConfiguration);
        String configFilePath = getOpenVpnFilePath();
        try {
            writeConfiguration(config, configFilePath);
        } catch (IOException e) {
            e.printStackTrace();
            final String message = "Unexpected error while writing open vpn config!" + e.getMessage();
            Log.e(LOG_TAG, message);
            throw new KSException(new KSDefaultResponse(KSResponse.VPNU_SERVICE_NOT_CONFIGURED, message));
        }
        return configFilePath;
    }

    @NonNull
    private String prepareOpenVpnManagementSocketPath() {
        // Unix socket path that getConfigurationFile() writes into the management directive, so
        // both must come from this method.
        return this.getCacheDirectoryPath() + "/VPNUOpenVpnMGMSocket";
    }

    /**
     * Rewrites wise2.conf only when the saved copy is missing, unreadable or not equal to the
     * given config. An IOException from the write propagates to prepare(); a JSONException from
     * serialising is only printed.
     */
    private void manageWise2Config(final Wise2Config wise2Config) throws IOException {
        Log.d(LOG_TAG, "Checking wise-2 config.");

        if (isWise2ConfigFileExist()) {
            Log.d(LOG_TAG, "Wise-2 config file exist");

            Wise2Config savedWise2Config = getSavedWise2Config();
            // getSavedWise2Config() returns null for a corrupt file, so a corrupt file is treated
            // like a different config and replaced.
            if (savedWise2Config != null && savedWise2Config.equals(wise2Config)) {
                Log.d(LOG_TAG, "and it's same config as provided by configuration.");
                return;
            } else {
                Log.d(LOG_TAG, "but it's different config to provided by configuration or corrupted. Removing it and");
                removeWise2ConfigFile();
            }
        } else {
            Log.d(LOG_TAG, "Looks like there is no any wise-2 config file, so");
        }

        Log.d(LOG_TAG, "creating current config file in the internal storage.");
        try {
            writeConfiguration(wise2Config.toJson().toString(), getWise2ConfigFilePath());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * FileWriter truncates any existing file, so each call fully replaces the previous info.
     */
    private void writeConfigurationInfoJson(JSONObject json, String path) throws IOException {
        FileWriter fileWriter = new FileWriter(path);
        fileWriter.write(json.toString());
        fileWriter.flush();
        fileWriter.close();
    }

    /**
     * Returns null both for a missing file and for any read or parse error, so callers cannot tell
     * the two apart.
     */
    private JSONObject getConfigurationInfoJson(String path) {
        File file = new File(path);
        if (!file.exists()) {
            Log.v(LOG_TAG, "Configuration info does not exists!");
            return null;
        }

        try {
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are rejoined with a newline; JSON parsing ignores the extra whitespace.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            isr.close();
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error while reading configuration info! " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same reading scheme as getConfigurationInfoJson(). It gives null when wise2.conf is absent
     * or cannot be read or parsed as a Wise2Config.
     */
    public Wise2Config getSavedWise2Config() {
        File file = new File(getWise2ConfigFilePath());
        if (!file.exists()) {
            Log.v(LOG_TAG, "Wise-2 configuration file does not exists!");
            return null;
        }

        try {
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            isr.close();
            return new Wise2Config(new JSONObject(sb.toString()));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error while reading wise2 config info! " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    private String getConfigurationInfoFilePath() {
        return getCacheDirectoryPath() + "/" + OPEN_VPN_CONFIGURATION_INFO_FILENAME;
    }

    private String getOpenVpnFilePath() {
        return this.getCacheDirectoryPath() + "/" + OPEN_VPN_CONFIGURATION_FILE_NAME;
    }

    /**
     * Package-private, unlike the other path getters, so other classes in this package can locate
     * wise2.conf.
     */
    String getWise2ConfigFilePath() {
        return this.getCacheDirectoryPath() + "/" + WISE_2_CONFIGURATION_FILE_NAME;
    }

    private boolean isWise2ConfigFileExist() {
        File file = new File(getWise2ConfigFilePath());
        return file.exists();
    }

    private String getOpenVpnExecutablePath() {
        return this.getCacheDirectoryPath() + "/" + OPEN_VPN_EXECUTABLE_FILE_NAME;
    }

    private boolean isOpenVpnConfigurationSaved() {
        File configFile = new File(getOpenVpnFilePath());
        return configFile.exists();
    }

    /**
     * A file that exists but has lost its execute permission counts as not saved, which triggers a
     * fresh extraction.
     */
    private boolean isOpenVpnExecutableSaved() {
        File executableFile = new File(getOpenVpnExecutablePath());
        return executableFile.exists() && executableFile.canExecute();
    }

    private void removeConfigurationFile() {
        File file = new File(getOpenVpnFilePath());
        if (file.delete()) {
            file.getAbsoluteFile().delete();
        }
    }

    private void removeWise2ConfigFile() {
        File file = new File(getWise2ConfigFilePath());
        if (file.delete()) {
            file.getAbsoluteFile().delete();
        }
    }

    /**
     * Example: on API 19 the prefix is nopievpn.; on API 20 or later it is pievpn., followed by
     * the ABI name. If the primary ABI asset is missing, open throws FileNotFoundException, which
     * leaves the stream null and triggers the CPU_ABI2 attempt. A failure there propagates as an
     * IOException and becomes a KSException.
     */
    private void saveOpenVpnExecutable(String executablePath) throws KSException {
        Log.v(LOG_TAG, "saveOpenVpnExecutable");
        File file = new File(executablePath);
        // asset name is "<pie|nopie>vpn.<abi>", falling back to the secondary ABI
        String assetPrefix = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) ? "pievpn." : "nopievpn.";
        try {
            InputStream assetInputStream = null;
            try {
                assetInputStream = context.getAssets().open(assetPrefix + android.os.Build.CPU_ABI);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (assetInputStream == null) {
                assetInputStream = context.getAssets().open(assetPrefix + android.os.Build.CPU_ABI2);
            }
            FileOutputStream fileOutputStream = new FileOutputStream(file);

            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[4096];
            int bytesRead = assetInputStream.read(buffer);
            while (bytesRead > 0) {
                fileOutputStream.write(buffer, 0, bytesRead);
                bytesRead = assetInputStream.read(buffer);
            }
            fileOutputStream.close();
            // Without the execute bit the process cannot be started, so this case fails the whole
            // prepare.
            if (!file.setExecutable(true)) {
                Log.e(LOG_TAG, "Can not set open vpn file to executable mode!");

                throw new KSException(new KSDefaultResponse(KSResponse.VPNU_SERVICE_NOT_CONFIGURED, "Can not set open vpn file to executable mode!"));

            }
        } catch (IOException e) {
            final String message = "Unexpected error while writing open vpn executable!" + e.getMessage();
            Log.e(LOG_TAG, message);
            throw new KSException(new KSDefaultResponse(KSResponse.VPNU_SERVICE_NOT_CONFIGURED, message));
        }
    }

    /**
     * Shared by android.conf and wise2.conf; an existing file is truncated and replaced.
     */
    private void writeConfiguration(String config, String destination) throws IOException {
        Log.v(LOG_TAG, "writeConfiguration " + destination);
        FileWriter fileWriter = new FileWriter(destination);
        fileWriter.write(config);
        fileWriter.flush();
        fileWriter.close();
    }

    /**
     * The management line is placed before the server text. explicit-exit-notify 1 is appended
     * whenever the combined text lacks "proto tcp". Example: a server config with "proto udp" gets
     * the line appended; one with "proto tcp" does not.
     */
    @NonNull
    private String getConfigurationFile(OpenVpnConfiguration vpnConfiguration) {
        String config = "";
        Log.v(LOG_TAG, "configuration.getConfig() received");

        config += "# Enables connection to GUI\n";
        config += "management ";
        config += prepareOpenVpnManagementSocketPath();
        config +=  " unix\n";

        config += vpnConfiguration.getConfig();

        if(!config.contains("proto tcp")){
            config += "explicit-exit-notify 1\n";
        }
        return config;
    }

    /**
     * Protected so a subclass can replace how consent is asked. A non-null result from showDialog
     * counts as confirmed; a null result or an interruption counts as cancelled.
     */
    protected void showObtainSystemPermissionDialog(ConfirmationDialogListener listener) {
        Log.v(LOG_TAG, "showObtainSystemPermissionDialog");
        try {
            if (AsyncDialogsManager.showDialog(context, DialogActivity.DIALOG.OBTAIN_LAUNCH_VPN_PERMISSION) != null) {
                listener.onConfirmed();
            } else {
                listener.onCancelled();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            listener.onCancelled();
        }
    }


}
