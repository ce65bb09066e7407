package com.jaltemex.kingunitedvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;


import com.jaltemex.common.AppState;
import com.jaltemex.common.LogHistory;
import com.jaltemex.common.MyDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Splash, log screen, permissions at start. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private MainActivity main;

    @Before
    public void setUp() {
        // Fresh singletons, so rows and preferences bound to an earlier test's application don't
        // carry over.
        AppState.reset();
    }

    @After
    public void tearDown() {
        if (main != null) {
            // mainTunnelTimer outlives the activity, so cancel it before its tasks run into the
            // next test.
            main.mainTunnelTimer.cancel();
        }
    }

    @Test
    public void splashOpensMainScreenWithItsViewsAfterOneSecond() {
        FlashActivity flash = Robolectric.buildActivity(FlashActivity.class).setup().get();
        // Two half-second steps: nothing has started at 500 ms, and by 1000 ms MainActivity has
        // started and the splash is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(flash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(flash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(flash.isFinishing());

        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        for (int id : new int[] {R.id.editUserId, R.id.editPassword, R.id.edit_pin, R.id.txt_expired,
                R.id.txt_connect_status, R.id.dl, R.id.image_con_l, R.id.list_country_l, R.id.byte_in, R.id.byte_out}) {
            assertNotNull(main.findViewById(id));
        }
        assertEquals("Connect", ((TextView) main.findViewById(R.id.btnConnect_l)).getText().toString());
        // the manifest asks for no dangerous permission, so nothing is requested
        assertNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void logMenuOpensLogScreenWithNewestEntryFirst() {
        MyDatabaseHelper helper = MyDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        helper.addLog(0, "older entry");
        // Back-date the first entry by a minute. datetime has one-second resolution, so two
        // entries added at once could tie.
        helper.getWritableDatabase().execSQL("UPDATE history SET Timestamp = datetime('now', ?) WHERE text = ?",
                new Object[] {"-1 minutes", "older entry"});
        helper.addLog(1, "newer entry");

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.log);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), intent.getComponent().getClassName());

        LogActivity log = Robolectric.buildActivity(LogActivity.class, intent).setup().get();
        String text = ((TextView) log.findViewById(R.id.main_tunnel_d)).getText().toString();
        // Type 1 shows as Error and type 0 as Info, and each entry ends with CRLF.
        int newer = text.indexOf(" Error:newer entry\r\n");
        int older = text.indexOf(" Info:older entry\r\n");
        assertTrue(text, newer >= 0 && older > newer);
    }

    @Test
    public void flushRemovesEntriesOlderThanThreeDays() {
        MyDatabaseHelper helper = MyDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        // Inserts directly because addLog takes no time, and this row needs a Timestamp four days
        // back.
        db.execSQL("INSERT INTO history (time, type, text, Timestamp) VALUES (?, ?, ?, datetime('now', ?))",
                new Object[] {"old", 0, "four days old", "-4 days"});
        helper.addLog(0, "fresh");

        // flush keeps only entries newer than three days, so the four-day row goes and the fresh
        // one stays.
        helper.flush();
        List<String> texts = new ArrayList<>();
        for (LogHistory entry : helper.getAllLog()) {
            texts.add(entry.getText());
        }
        assertEquals(List.of("fresh"), texts);
    }
}
