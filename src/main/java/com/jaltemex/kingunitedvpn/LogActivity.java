/*
 * Shows every stored log entry from the database helper as selectable text, one line per entry, in
 * the order getAllLog returns them.
 */
package com.jaltemex.kingunitedvpn;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jaltemex.common.LogHistory;
import com.jaltemex.common.MyDatabaseHelper;

import java.util.List;

public class LogActivity extends AppCompatActivity {

    TextView textView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.textView = findViewById(R.id.main_tunnel_d);
        this.textView.setTextIsSelectable(true);

        Context context = getApplicationContext();
        MyDatabaseHelper dbHelper = MyDatabaseHelper.getInstance(context);
        List<LogHistory> logHistories = dbHelper.getAllLog();

        for (LogHistory log: logHistories) {
            String date = log.getTime();
            String type;
            // Only type 0 is labelled Info; any other value is labelled Error.
            if(log.getType()==0){
                type = "Info";
            }else {
                type = "Error";
            }
            String tex =  log.getText();

            // Each entry becomes one CRLF-terminated line, so a type 1 entry with text x reads
            // "<time> Error:x".
            textView.append (date + " " + type+":"+tex+ "\r\n");
        }
    }
}
