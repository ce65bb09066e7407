/*
 * Passes non-zero byte counts to a single OnStatistics listener through a process-wide instance
 * from getInstance. The onStatistics field starts null and must be assigned before a non-zero
 * count arrives. A count of zero is dropped without touching the listener.
 */
package com.jaltemex.common;

import android.content.Context;

public class Statistic {
        /**
         * Only one listener is held, and assigning a new one replaces the previous one.
         */
        public OnStatistics onStatistics;
        private Context mContext;
        private static Statistic sInstance;
        public Statistic(Context mContext) {
                this.mContext = mContext;

        }

        public static synchronized Statistic getInstance(Context context){
                if(sInstance ==null ){
                        sInstance = new Statistic(context.getApplicationContext());

                }
                return sInstance;
        }

        public void setByte_in(long byte_in) {
                System.out.println("Set Byte " + byte_in);
                        if (byte_in != 0 ){
                                onStatistics.onByteIn(byte_in);
                        }
        }

        public void setByte_out(long byte_out) {
                if (byte_out != 0 ){
                onStatistics.onByteOut(byte_out);
                }
        }

        /**
         * Callbacks for connection changes and traffic; this class itself calls only onByteIn and
         * onByteOut.
         */
        public interface OnStatistics{
                public void onVpnConnected();
                public void onVpnDisconnect();
                public void onVpnConnectFailed();
                public void onByteOut(long mSent);
                public void onByteIn(long mReceived);

        }
}
