/*
 * Fans SDK lifecycle events out to a fixed list of Task hooks, so each feature reacts to start,
 * init, config sync, login, logout, foreground, background, network and permission events without
 * the callers knowing which features exist. The static block runs once on first use of the class
 * and, in the main process only, fills the list and subscribes to foreground changes and
 * permission results. Each public on* method walks the shared list in registration order, calling
 * one hook per task. Foreground and background hooks are posted with ThreadUtil.executeUI; all
 * other hooks go through ThreadUtil.execute.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.receiver.NetworkStateReceiver;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListenerImpl;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.task.ABConfigTask;
import com.kwai.opensdk.allin.internal.task.ActionTask;
import com.kwai.opensdk.allin.internal.task.AntiAddictionTask;
import com.kwai.opensdk.allin.internal.task.CdnDownloadTask;
import com.kwai.opensdk.allin.internal.task.ConfigSyncTask;
import com.kwai.opensdk.allin.internal.task.DelayedForegroundTask;
import com.kwai.opensdk.allin.internal.task.ForegroundTask;
import com.kwai.opensdk.allin.internal.task.InitSuccessTask;
import com.kwai.opensdk.allin.internal.task.LoginTask;
import com.kwai.opensdk.allin.internal.task.LogoutTask;
import com.kwai.opensdk.allin.internal.task.PermissionResultTask;
import com.kwai.opensdk.allin.internal.task.StartupTask;
import com.kwai.opensdk.allin.internal.task.UserCenterTask;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;

import java.util.concurrent.CopyOnWriteArrayList;

public class TaskDespatchManager {

    private static final String TAG = "TaskDespatchManager";

    /**
     * Shared by every dispatcher and by registerTask. A copy-on-write list lets a task be added
     * while a dispatch loop is running without a ConcurrentModificationException; a loop already
     * running keeps walking the snapshot it started with.
     */
    private static CopyOnWriteArrayList<Task> tasks = new CopyOnWriteArrayList<>();

    /**
     * Time of the most recent foreground change in milliseconds. Starting at 0 makes the first
     * foreground after process start always count as "after 20 minutes".
     */
    private static long sLastTime = 0;

    /**
     * 20 * 60 * 1000 = 1,200,000 ms, the least gap between two foreground changes that fires
     * onForegroundAfter20MinutesMainProcess.
     */
    private static final int INTERVAL = 20 * 60 * 1000;

    static {

        // Outside the main process nothing is subscribed and the list stays empty, so every
        // dispatcher walks an empty list unless registerTask adds something.
        if (AllInSdkUtil.isMainProcess(GlobalData.getContext())) {

            AppForegroundStatusManager.getInstance().registerForegroundChangeListener(new AppForegroundStatusManager.AppForegroundChangeListener() {
                @Override
                public void onForegroundChanged(boolean foreground, int changeCount, long lifetime, Activity activity) {
                    if (foreground) {

                        long now = System.currentTimeMillis();

                        // Example: foreground at t = 0 ms and again at t = 1,300,000 ms gives a
                        // gap of 1,300,000 > 1,200,000, so the 20-minute hook fires before the
                        // plain foreground hook. A gap of exactly 1,200,000 does not fire it.
                        if(now - sLastTime > INTERVAL) {
                            onForegroundAfter20MinutesMainProcess();
                        }
                        // Updated on every foreground, not only when the 20-minute hook fires. The
                        // gap is therefore measured from the previous foreground, so frequent
                        // short returns never reach the threshold.
                        sLastTime = now ;
                        onForeground();
                    } else {
                        onBackground();
                    }
                }
            });

            // Sends permission results from the activity lifecycle into the task list, so tasks
            // such as PermissionResultTask receive them through this class.
            GlobalData.addActivityLifeCycleListener(new ActivityLifeCycleListenerImpl() {
                @Override
                public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
                    TaskDespatchManager.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
                }
            });

            // Registration order is dispatch order for every event. A task that depends on another
            // task having already handled the same event must come after it in this list.
            tasks.add(new StartupTask());
            tasks.add(new ConfigSyncTask());
            tasks.add(new LoginTask());
            tasks.add(new ActionTask());
            tasks.add(ABConfigTask.getInstance());
            tasks.add(UserCenterTask.getInstance());
            tasks.add(new ForegroundTask());
            tasks.add(new CdnDownloadTask());
            tasks.add(new LogoutTask());
            tasks.add(new PermissionResultTask());
            tasks.add(new AntiAddictionTask());
            tasks.add(new InitSuccessTask());
            tasks.add(new DelayedForegroundTask());
        }
    }


    public static void onAppStart() {

        // Start hooks run only in the main process, matching the process check in the static
        // block.
        if (!AllInSdkUtil.isMainProcess(GlobalData.getContext())) {
            return;
        }


        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // Each task gets its own try/catch, so a throwing task is logged and the remaining
                // tasks still run.
                for (Task task: tasks) {
                    try {
                        task.onAppStartMainProcess();
                    } catch (Throwable e) {
                        Flog.e(TAG, e.getMessage());
                    }
                }
            }
        });
    }


    public static void onInitSuccess() {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                for (Task task: tasks) {
                    try {
                        task.onInitSuccess();
                    } catch (Throwable e) {
                        Flog.e(TAG, e.getMessage());
                    }
                }
            }
        });
    }



    public static void onConfigSync() {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                for (Task task: tasks) {
                    try {
                        task.onConfigSync();
                    } catch (Throwable e) {
                        Flog.e(TAG, e.getMessage());
                    }
                }
            }
        });
    }


    public static void onLoginSuccess() {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                for (Task task: tasks) {
                    try {
                        task.onLoginSuccess();
                    } catch (Throwable e) {
                        Flog.e(TAG, e.getMessage());
                    }
                }
            }
        });
    }

    public static void onForegroundAfter20MinutesMainProcess() {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                for (Task task: tasks) {
                    try {
                        task.onForegroundAfter20MinutesMainProcess();
                    } catch (Throwable e) {
                        Flog.e(TAG, e.getMessage());
                    }
                }
            }
        });
    }

    public static void onForeground() {
        // Unlike most dispatchers, foreground and background hooks are posted with executeUI, so a
        // Task's onForeground and onBackground should be written for the UI thread.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                for (Task task: tasks) {
                    try {
                        task.onForeground();
                    } catch (Throwable e) {
                        Flog.e(TAG, e.getMessage());
                    }
                }
            }
        });

    }

    public static void onBackground() {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                for (Task task: tasks) {
                    try {
                        task.onBackground();
                    } catch (Throwable e) {
                        Flog.e(TAG, e.getMessage());
                    }
                }
            }
        });
    }


    /**
     * The public name is onLogoff but the hook it calls on each task is onLogout.
     */
    public static void onLogoff() {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                for (Task task: tasks) {
                    try {
                        task.onLogout();
                    } catch (Throwable e) {
                        Flog.e(TAG, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Triggered from onReceive once connectivity exists; the hook name onNetworkConnectMaiProcess
     * reflects that onReceive only calls this in the main process.
     */
    public static void onNetworkConnect() {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                for (Task task: tasks) {
                    try {
                        task.onNetworkConnectMaiProcess();
                    } catch (Throwable e) {
                        Flog.e(TAG, e.getMessage());
                    }
                }
            }
        });
    }


    /**
     * The parameters are final so the Runnable can capture them. Every task receives the same
     * array instances, so a task that changes permissions or grantResults changes them for the
     * tasks after it.
     */
    public static void onRequestPermissionsResult(final Activity activity, final int requestCode, final String[] permissions, final int[] grantResults) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                for(Task task : tasks) {
                    try {
                        task.onRequestPermissionsResult(activity,  requestCode,  permissions, grantResults);
                    } catch (Throwable e) {
                        Flog.e(TAG, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Listens for connectivity-change broadcasts. Each call registers a new receiver and none is
     * kept for unregistering, so calling this twice delivers each broadcast twice.
     */
    public static void registerNetworkStateReceiver(Context context){
        NetworkStateReceiver receiver = new NetworkStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver,intentFilter);
    }

    public static void onReceive(final Context context, Intent intent) {
        // Reacts only when a network is available and the process is the main one; losing the
        // connection dispatches nothing.
        if (NetworkUtil.hasNetwork(context) && AllInSdkUtil.isMainProcess(context)) {
            onNetworkConnect();
        }
    }

    /**
     * Appends with no duplicate check; adding the same task twice makes it receive every event
     * twice.
     */
    public static void registerTask(Task task) {
        tasks.add(task);
    }

    /**
     * Returns the live list, not a copy, so callers can find or change the tasks that future
     * dispatches reach.
     */
    public static CopyOnWriteArrayList<Task> getTasks(){
        return tasks;
    }

    /**
     * Every hook has an empty body, so a subclass overrides only the events it cares about and
     * inherits no-ops for the rest.
     */
    public static abstract class Task {
        public void onAppStartMainProcess() {

        }

        public void onInitSuccess() {

        }

        public void onConfigSync() {

        }

        public void onLoginSuccess() {

        }

        public void onForegroundAfter20MinutesMainProcess() {

        }

        public void onForeground() {

        }
        public void onBackground() {

        }

        public void onLogout() {

        }
        public void onNetworkConnectMaiProcess() {

        }

        public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

        }

    }
}
