/*
 * Android VPN service that runs a tunnel connection on a worker thread, built from saved settings,
 * and tears it down on a disconnect action or when destroyed. A start command calls connect, which
 * builds an EasyVpnConnection with a fresh id and runs it on a new thread. That thread is held as
 * the connecting thread until its establish callback moves it, paired with the tunnel descriptor,
 * into the current connection. Replacing either atomic slot interrupts the previous thread, and
 * replacing the connection also closes the previous descriptor, so a new start or a disconnect
 * cancels what came before. A bound client can fetch the service through the binder and register a
 * Handler for connect and disconnect messages.
 */
package com.jaltemex.kingunitedvpn;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Pair;

import com.jaltemex.common.SettingPreferences;
import com.jaltemex.common.Statistic;
import com.jaltemex.common.Tunnel.EasyVpnConnection;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * VPN service
 */
public class EasyVpnService extends VpnService
{

    public static final String ACTION_DISCONNECT = "com.jaltemex.lulu.STOP";
    public static final String ACTION_CONNECT = "com.jaltemex.lulu.START";
    private static final String TAG = EasyVpnService.class.getSimpleName();
    private Handler mHandler = null;
    private PendingIntent mConfigureIntent;
    private final IBinder mIBinder = new LocalBinder();
    /**
     * Thread that has been started but has not yet reported an established tunnel.
     */
    private final AtomicReference<Thread> mConnectingThread = new AtomicReference<Thread>();
    /**
     * Established thread and its tunnel descriptor; the previous pair is interrupted and closed
     * when this slot is replaced.
     */
    private final AtomicReference<Connection> mConnection = new AtomicReference<Connection>();
    /**
     * Connection ids start at 1 and grow by one on each connect call.
     */
    private AtomicInteger mNextConnectionId = new AtomicInteger(1);

    Context context;
    SettingPreferences preferences;

    @Override
    public void onCreate() {
        this.context = getApplicationContext();
        System.out.println("Call  from main activity");
        // Handed to every connection so the tunnel's configure action opens MainActivity.
        mConfigureIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        preferences = SettingPreferences.getInstance(this.context);

    }
    public class LocalBinder extends Binder {
        public EasyVpnService getInstance() {
            return EasyVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mIBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which Android delivers when it restarts a sticky service, falls through
        // to connect, as does any action other than disconnect.
        if (intent != null && ACTION_DISCONNECT.equals(intent.getAction())) {
            disconnect();
            return START_NOT_STICKY;
        } else {

            connect();
            Log.e("VPNService","Service Established");
            // START_STICKY asks the system to recreate the service if it is killed, which leads
            // back here with a null intent.
            return START_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        disconnect();
        System.out.println("Service Destroy");
    }
    private void connect(){
        final String tunnelIp = preferences.gettunnel_ip();
        final int tunnelPort = preferences.gettunnel_port();
        final int useTCP = preferences.getProtocol();
        final String proxyHost =preferences.getHttp_host();
        final String username =preferences.getUserName();
        startConnection(new EasyVpnConnection(this, mNextConnectionId.getAndIncrement(), tunnelIp, tunnelPort,useTCP,proxyHost,username,null,false,null));
        System.out.println(" Service CONNECTING  " + tunnelIp + " port " + tunnelPort + " " + username);
    }
    private void startConnection(final EasyVpnConnection connection) {
        // Replace any existing connecting thread with the  new one.
        final Thread thread = new Thread(connection, "EasyVpnThread");
        // Registered before the thread starts, so any earlier connecting thread is interrupted
        // before the new one runs.
        setConnectingThread(thread);
        // Handler to mark as connected once onEstablish is called.
        connection.setConfigureIntent(mConfigureIntent);
        connection.setOnEstablishListener(new EasyVpnConnection.OnEstablishListener() {
            @Override
            public void onEstablish(ParcelFileDescriptor tunInterface) {
                if(mHandler != null) {
                    mHandler.sendEmptyMessage(R.string.connect);
                }
                Log.e("VPNService","vpn interface Service established here");

                // compareAndSet clears the slot only if it still holds this thread, so a newer
                // thread from a later connect is left in place.
                mConnectingThread.compareAndSet(thread, null);
                // Installing the pair interrupts the previously established thread and closes its
                // descriptor.
                setConnection(new Connection(thread, tunInterface));
            }
            @Override
            public void onByteIn(long byteIn) {
                System.out.println(" Byte in " + byteIn);
                Statistic.getInstance(context).setByte_in(byteIn);
            }
            @Override
            public void onByteOut(long byteOut) {
                System.out.println(" Byte in " + byteOut);
                Statistic.getInstance(context).setByte_out(byteOut);
            }
        });
        System.out.println("Service Started");
        // Started only after the intent and listener are set, so the thread never runs without
        // them.
        thread.start();
    }

    private void setConnectingThread(final Thread thread) {
        // getAndSet hands each replaced thread to exactly one caller, so it is interrupted once;
        // passing null just clears the slot.
        final Thread oldThread = mConnectingThread.getAndSet(thread);
        if (oldThread != null) {
            Log.e("VPNService","Connection  call on inturrupt");
            oldThread.interrupt();
        }
    }

    private void setConnection(final Connection connection) {
        final Connection oldConnection = mConnection.getAndSet(connection);
        if (oldConnection != null) {
            try {
                Log.e("VPNService","Connection  call on inturrupt2");
                // The old thread is interrupted before its descriptor is closed; a close failure
                // is only logged, and the new pair stays installed.
                oldConnection.first.interrupt();
                oldConnection.second.close();
            } catch (IOException e) {
                Log.e(TAG, "Closing VPN interface", e);
            }
        }
    }
    private void disconnect() {
        if(mHandler != null) {
            mHandler.sendEmptyMessage(R.string.disconnect);
        }
        // Clearing both slots interrupts any pending or established thread and closes the tunnel
        // descriptor.
        setConnectingThread(null);
        setConnection(null);
        // true also removes the foreground notification.
        stopForeground(true);
        Log.e("VPNService","Service Destroy Method call  ");

    }

    /**
     * Optional; while it is null, the connect and disconnect status messages are skipped.
     */
    public void setHandler(final Handler handler) {
        this.mHandler = handler;
    }

    private void updateForegroundNotification(final int message) {
    }

    /**
     * Pairs the worker thread (first) with the tunnel descriptor (second).
     */
    private static class Connection extends Pair<Thread, ParcelFileDescriptor> {
        public Connection(Thread thread, ParcelFileDescriptor pfd) {
            super(thread, pfd);
        }
    }
}
