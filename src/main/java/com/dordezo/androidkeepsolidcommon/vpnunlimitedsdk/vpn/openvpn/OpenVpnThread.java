/*
 * Runs the OpenVPN executable as a child process and follows it until its output ends. run()
 * starts the process with the configured executable and config file, putting the library directory
 * on LD_LIBRARY_PATH. It then reads the merged output line by line, logging parsed lines and
 * turning an unlinked-executable message into a status. stop() may come from another thread and
 * shares the volatile stopped and process fields with the reader. When reading ends, the reader
 * destroys the process unless finished, waits one second and calls onFinished, which notifies the
 * listener.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import android.os.Build;
import android.support.annotation.NonNull;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"unused", "WeakerAccess"})
public class OpenVpnThread implements Runnable, OpenVpnThreadListener, OpenVpnStatusChangedListener {

    private static final String LOG_TAG = "OpenVpnThread";

    enum OpenVpnLogSignal { FATAL, NONFATAL, WARNING, DEBUG };

    // Bits of the hex flags word in each parsed output line. The first set bit, checked in the
    // order FATAL, NONFATAL, WARN, DEBUG, picks the signal.
    public static final int M_FATAL = (1 << 4);
    public static final int M_NONFATAL = (1 << 5);
    public static final int M_WARN = (1 << 6);
    public static final int M_DEBUG = (1 << 7);

    private String[] mArgv;
    private String mNativeDir;
    // Starts empty. Its entries are put into the child's environment after LD_LIBRARY_PATH, so an
    // entry with that name would replace the generated path.
    private Map<String, String> mProcessEnv;
    private OpenVpnThreadListener listener;
    private OpenVpnStatusChangedListener statusChangedListener;
    private volatile Process process;
    // Set by stop(), so a process that the reader starts after it is torn down at once.
    private volatile boolean stopped;

    // Set only by onFinished. Once it is true, stop() and the reader's finally block no longer
    // destroy the process.
    private boolean finished;

    public OpenVpnThread(OpenVpnServiceConfiguration configuration) {
        mArgv = buildOpenvpnArgv(configuration);
        mNativeDir = configuration.getOpenVpnLibraryDirPath();
        mProcessEnv = new HashMap<>();
        finished = false;
    }

    // Blocks the calling thread for the whole life of the process and returns only after
    // onFinished, so it needs a thread of its own.
    @Override
    public void run() {
        Log.v(LOG_TAG, "run");
        startOpenVPNThreadArgs(mArgv, mProcessEnv);
    }

    // Sets stopped before checking finished. If the reader has not yet started the process, it
    // sees the flag right after pb.start() and destroys the process there.
    public void stop() {
        Log.v(LOG_TAG, "stop");
        stopped = true;
        if (!finished) {
            destroyProcess();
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

    // Forwards to the listener only while the thread has not finished; otherwise, or when no
    // listener is set, the error is only logged.
    @Override
    public void onError(Exception e) {
        Log.v(LOG_TAG, "onError " + e.getMessage());
        if (listener != null && !finished) {
            listener.onError(e);
        } else {
            Log.e(LOG_TAG, "UNHANDLED EXCEPTION " + e.getMessage());
        }
    }

    @Override
    public void onFinished() {
        Log.v(LOG_TAG, "onFinished");
        finished = true;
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

    // Produces executable, "--config" and the config file path, in that order; ProcessBuilder uses
    // the first element as the program to run.
    private static String[] buildOpenvpnArgv(OpenVpnServiceConfiguration configuration) {
        Vector<String> argv = new Vector<>();
        argv.add(configuration.getOpenVpnExecutablePath());
        argv.add("--config");
        argv.add(configuration.getOpenVpnConfigurationFilePath());
        return argv.toArray(new String[argv.size()]);
    }

    private void startOpenVPNThreadArgs(String[] argv, Map<String, String> env) {
        Log.v(LOG_TAG, "startOpenVPNThreadArgs");
        LinkedList<String> argvlist = new LinkedList<>();

        Collections.addAll(argvlist, argv);

        ProcessBuilder pb = new ProcessBuilder(argvlist);
        String lbpath = genLibraryPath(pb);

        pb.environment().put("LD_LIBRARY_PATH", lbpath);
        for (Map.Entry<String, String> e : env.entrySet()) {
            pb.environment().put(e.getKey(), e.getValue());
        }

        // Merges stderr into stdout, so the single reader below also sees error output and the
        // child never waits on an unread error pipe.
        pb.redirectErrorStream(true);

        try {
            // Kept in a local too, as a stop() on another thread may null the field at any time.
            Process started = process = pb.start();
            if (stopped) {
                destroyProcess();
            }
            // Closing stdin gives the child end-of-file on its input at once; nothing is written
            // to it.
            OutputStream pStdin = started.getOutputStream();
            pStdin.close();

            InputStream in = started.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            while (true) {
                String logline = br.readLine();
                if (logline == null) {
                    break;
                } else {
                    // Expects two numbers joined by any one character, then a hex flags word, then
                    // the message. For example, "12.34 40 route added" gives flags 0x40 = 64 =
                    // M_WARN, so the signal is WARNING and "route added" is logged.
                    Pattern p = Pattern.compile("(\\d+).(\\d+) ([0-9a-f]+) (.*)");
                    Matcher m = p.matcher(logline);
                    if (m.matches()) {
                        int flags = Integer.parseInt(m.group(3), 16);
                        String msg = m.group(4);
                        OpenVpnLogSignal signal = OpenVpnLogSignal.DEBUG;
                        if ((flags & M_FATAL) != 0) {
                            signal = OpenVpnLogSignal.FATAL;
                        } else if ((flags & M_NONFATAL) != 0) {
                            signal = OpenVpnLogSignal.NONFATAL;
                        } else if ((flags & M_WARN) != 0) {
                            signal = OpenVpnLogSignal.WARNING;
                        } else if ((flags & M_DEBUG) != 0) {
                            signal = OpenVpnLogSignal.DEBUG;
                        }
                        if(signal == OpenVpnLogSignal.FATAL) {
                            Log.e(LOG_TAG, "Fatal signal received!");
                        }
                        Log.v(LOG_TAG, "Log: " + msg);
                    } else if (logline.contains("CANNOT LINK EXECUTABLE")) {
                        onStatusChanged(new OpenVpnStatus(OpenVpnStatus.STATE_CODE_EXECUTABLES_NOT_LINKED));
                        break;
                    } else {
                        Log.e(LOG_TAG, "Unrecognized log line " + logline);
                    }
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException " + e.getMessage());
            e.printStackTrace();
            onError(e);
        } finally {
            // Runs after the output ends, after the link-failure break and after an IOException
            // alike, so the process is torn down before onFinished is called.
            if (!isFinished()) {
                destroyProcess();
            }
        }

        try {
            // An interrupt only cuts the one-second wait short; it is not re-raised, and the
            // thread's interrupt flag stays cleared.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        onFinished();
        Log.v(LOG_TAG, "stopOpenVPNThreadArgs");
    }

    // Can be called from stop() on another thread, from the reader when stop() came before the
    // process started, and from the reader's finally block.
    // Synchronization, together with nulling process, means the process is torn down at most once.
    private synchronized void destroyProcess() {
        Log.v(LOG_TAG, "destroyProcess");
        if (process != null) {
            Log.v(LOG_TAG, "destroying process...");
            try {
                // From API 21 on, closes the output streams and kills the pid through
                // android.os.Process before calling destroy(); older versions use destroy() alone.
                // A pid of 0 skips the kill.
                final boolean isLollipopOrGreater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;//Build.VERSION_CODES.LOLLIPOP = 21
                if (isLollipopOrGreater) {
                    process.getErrorStream().close();
                    process.getInputStream().close();

                    Integer pid = getProcessPid();
                    if(pid != 0) {
                        Log.i(LOG_TAG, "Kill process by Android OS!");
                        android.os.Process.killProcess(pid);
                    }
                }
                process.destroy();
            } catch (IOException e) {
                Log.e(LOG_TAG, "IOException while destroying process! " + e.toString());
                e.printStackTrace();
            }
            Log.v(LOG_TAG, "process destroyed!");
            process = null;
        }
    }

    // Reads the private pid field of the Process implementation by reflection. If the class has no
    // such field or access is refused, it returns 0, which destroyProcess treats as having no pid.
    @NonNull
    private Integer getProcessPid() {
        Integer pid = 0;
        if(process == null) {
            return pid;
        }
        try {
            Class<?> cl = process.getClass();
            Field field = cl.getDeclaredField("pid");
            field.setAccessible(true);
            Object pidObject = field.get(process);
            Log.v(LOG_TAG, "process PID: " + pidObject.toString());
            pid = (Integer) pidObject;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return pid;
    }

    // Appends the native library directory to any inherited LD_LIBRARY_PATH; for example, an
    // inherited "A" and a directory "B" give "A:B". When nothing is inherited, the result is the
    // directory alone.
    private String genLibraryPath(ProcessBuilder pb) {

        // Native
        String applibpath = mNativeDir;

        Log.v(LOG_TAG, "applibpath " + applibpath);

        // Build new library path
        String lbpath = pb.environment().get("LD_LIBRARY_PATH");
        if (lbpath == null) {
            lbpath = applibpath;
        } else {
            lbpath += ":" + applibpath;
        }

        if (!applibpath.equals(mNativeDir)) {
            lbpath = lbpath + ":" + mNativeDir;
        }

        return lbpath;
    }
}
