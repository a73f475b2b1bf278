package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import android.net.VpnService;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Speaks OpenVPN's management protocol on the unix socket named in the configuration. The process
 * connects to it as management-client, so the socket listens before the process starts. States
 * become status codes, holds are released, the HTTP proxy password comes from the configuration
 * and NEED-OK requests are answered through the service's builder.
 */
public class OpenVpnManagementThread implements Runnable, OpenVpnThreadListener, OpenVpnStatusChangedListener {

    private static final String LOG_TAG = "OpenVpnManagementThread";

    private OpenVpnService service;
    private OpenVpnServiceConfiguration configuration;
    private volatile OpenVpnThreadListener listener;
    private OpenVpnStatusChangedListener statusChangedListener;
    private ServerSocketChannel serverChannel;
    private volatile SocketChannel channel;
    private VpnService.Builder builder;

    // Set by stop(), so the closing of the socket is not reported as an error.
    private volatile boolean stopped;
    // Set once, before the listener hears onFinished.
    private volatile boolean finished;

    public OpenVpnManagementThread(OpenVpnService service, OpenVpnServiceConfiguration configuration) {
        this.service = service;
        this.configuration = configuration;
    }

    public void openManagementInterface() throws IOException {
        Path path = Paths.get(configuration.getOpenVpnManagementSocketPath());
        // A socket file left by an earlier run would make bind fail.
        Files.deleteIfExists(path);
        serverChannel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        serverChannel.bind(UnixDomainSocketAddress.of(path));
    }

    @Override
    public void run() {
        Log.v(LOG_TAG, "run");
        try {
            channel = serverChannel.accept();
            // Without it OpenVPN reports no state changes.
            send("state on");
            BufferedReader reader = new BufferedReader(new InputStreamReader(Channels.newInputStream(channel), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                processLine(line);
            }
        } catch (IOException e) {
            if (!stopped) {
                onError(e);
            }
        } finally {
            close();
            onFinished();
        }
    }

    /**
     * Asks the process to exit and closes the socket. onFinished is reported here too, for a run()
     * that never started or has already ended.
     */
    public void stop() {
        Log.v(LOG_TAG, "stop");
        stopped = true;
        try {
            send("signal SIGINT");
        } catch (IOException e) {
            Log.e(LOG_TAG, "can not send SIGINT " + e.getMessage());
        }
        close();
        onFinished();
    }

    public void networkChange() {
        try {
            send("network-change");
        } catch (IOException e) {
            onError(e);
        }
    }

    public void setOpenVpnThreadListener(OpenVpnThreadListener listener) {
        this.listener = listener;
    }

    public void setStatusChangedListener(OpenVpnStatusChangedListener listener) {
        this.statusChangedListener = listener;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public void onError(Exception e) {
        Log.e(LOG_TAG, "onError " + e.getMessage());
        if (listener != null) {
            listener.onError(e);
        }
    }

    @Override
    public void onFinished() {
        synchronized (this) {
            if (finished) return;
            finished = true;
        }
        Log.v(LOG_TAG, "onFinished");
        if (listener != null) {
            listener.onFinished();
        }
    }

    @Override
    public void onStatusChanged(OpenVpnStatus status) {
        Log.v(LOG_TAG, "onStatusChanged " + status.toString());
        if (statusChangedListener != null) {
            statusChangedListener.onStatusChanged(status);
        }
    }

    private void processLine(String line) throws IOException {
        Log.v(LOG_TAG, "management: " + line);
        if (line.startsWith(">HOLD:")) {
            send("hold release");
        } else if (line.startsWith(">STATE:")) {
            // >STATE:<time>,<name>,<description>,<local ip>,<remote ip>,...
            int code = getStatusCode(line.split(",")[1]);
            if (code != OpenVpnStatus.STATE_CODE_UNKNOWN) {
                onStatusChanged(new OpenVpnStatus(code));
            }
        } else if (line.startsWith(">PASSWORD:") && line.contains("'HTTP Proxy'")) {
            // >PASSWORD:Need 'HTTP Proxy' username/password, or >PASSWORD:Verification Failed: 'HTTP Proxy'
            if (line.startsWith(">PASSWORD:Verification Failed") || configuration.getProxyLogin() == null) {
                onStatusChanged(new OpenVpnStatus(OpenVpnStatus.STATE_CODE_PROXY_AUTH_FAILED));
            } else {
                send("username \"HTTP Proxy\" " + quote(configuration.getProxyLogin()));
                send("password \"HTTP Proxy\" " + quote(configuration.getProxyPassword()));
            }
        } else if (line.startsWith(">NEED-OK:")) {
            // >NEED-OK:Need '<what>' confirmation MSG:<arguments>
            String need = line.split("'")[1];
            String[] arguments = line.substring(line.indexOf("MSG:") + 4).split(" ");
            send("needok " + need + " " + (processNeedOk(need, arguments) ? "ok" : "cancel"));
        }
    }

    private boolean processNeedOk(String need, String[] arguments) {
        if (builder == null) {
            builder = service.getVpnBuilder();
        }
        switch (need) {
            case "IFCONFIG":
                // <local ip> <netmask> <mtu> <topology>
                builder.addAddress(arguments[0], new CIDRIP(arguments[0], arguments[1]).len);
                builder.setMtu(Integer.parseInt(arguments[2]));
                break;
            case "ROUTE":
                // <network> <netmask>
                CIDRIP route = new CIDRIP(arguments[0], arguments[1]);
                route.normalise();
                builder.addRoute(route.mIp, route.len);
                break;
            case "OPENTUN":
                boolean opened = builder.establish() != null;
                builder = null;
                if (!opened) {
                    onStatusChanged(new OpenVpnStatus(OpenVpnStatus.STATE_CODE_TUN_ERROR));
                    return false;
                }
                break;
            case "PROTECTFD":
                // OpenVPN attaches the socket to this request as a descriptor, which java.nio's
                // channels cannot receive, so there is nothing to hand to service.protect().
                break;
        }
        return true;
    }

    private static int getStatusCode(String state) {
        switch (state) {
            case "CONNECTING":
            case "WAIT":
            case "RESOLVE":
            case "TCP_CONNECT":
            case "RECONNECTING":
                return OpenVpnStatus.STATE_CODE_CONNECTING;
            case "AUTH":
                return OpenVpnStatus.STATE_CODE_AUTHORIZATION;
            case "GET_CONFIG":
                return OpenVpnStatus.STATE_CODE_READ_CONFIGURATION;
            case "ASSIGN_IP":
                return OpenVpnStatus.STATE_CODE_ASSIGN_IP;
            case "ADD_ROUTES":
                return OpenVpnStatus.STATE_CODE_CONFIGURE_ROUTES;
            case "CONNECTED":
                return OpenVpnStatus.STATE_CODE_CONNECTED;
            default:
                // EXITING and the like leave the status to the manager.
                return OpenVpnStatus.STATE_CODE_UNKNOWN;
        }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private synchronized void send(String command) throws IOException {
        // Nothing is connected before the process has come.
        if (channel == null) return;
        ByteBuffer buffer = ByteBuffer.wrap((command + "\n").getBytes(StandardCharsets.UTF_8));
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
    }

    private void close() {
        try {
            if (channel != null) {
                channel.close();
            }
            if (serverChannel != null) {
                serverChannel.close();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "can not close management socket " + e.getMessage());
        }
    }
}
