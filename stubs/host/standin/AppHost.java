/*
 * The start's host: stands in for the Android system that would run the app. It runs the app in
 * Robolectric outside a test (main() hands itself to JUnit once), launches FlashActivity, follows
 * the activities that the app starts, keeps the main looper running in real time (Device), and
 * reads commands from standard input. The app's own output goes to target/app.log.
 * Started by scripts/start.sh; the option --offline starts with no active network.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltemex.kingunitedvpn.FlashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    static final String HELP = "commands: type ID TEXT | tap ID | pick N | menu ID | packet TEXT | wait SECONDS | screen | quit";

    private final PrintStream console = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private Device device;
    private int toastsSeen;
    private int serviceStartsSeen;

    public static void main(String[] args) throws IOException {
        for (String arg : args) {
            if (arg.equals("--offline")) {
                System.setProperty("standin.offline", "true");
            }
        }
        PrintStream console = System.out;
        PrintStream appLog = new PrintStream(new FileOutputStream("target/app.log"), true, StandardCharsets.UTF_8);
        System.setOut(appLog);
        System.setErr(appLog);
        Result result = new JUnitCore().run(Request.method(AppHost.class, "run"));
        for (Failure failure : result.getFailures()) {
            console.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        device = new Device();
        if (Boolean.getBoolean("standin.offline")) {
            device.setOffline();
        }
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    commands.add(line);
                }
            } catch (IOException ignored) {
            }
            commands.add("quit");
        }, "commands");
        reader.setDaemon(true);
        reader.start();
        say(HELP);
        activities.push(Robolectric.buildActivity(FlashActivity.class).setup());
        say("-> FlashActivity");
        while (true) {
            step();
            String line = commands.poll(20, TimeUnit.MILLISECONDS);
            if (line == null || line.isBlank()) {
                continue;
            }
            say("> " + line.trim());
            try {
                if (!command(line.trim())) {
                    return;
                }
            } catch (Exception e) {
                say("error: " + e);
            }
        }
    }

    private void say(String text) {
        console.println(text);
    }

    private Activity top() {
        return activities.peek().get();
    }

    /** Runs the device, then shows what changed: activities, service starts, toasts, packets. */
    private void step() {
        device.step();
        Activity top = top();
        Intent next = shadowOf(top).getNextStartedActivity();
        if (next != null) {
            ComponentName component = next.getComponent();
            if (component != null && component.getPackageName().equals(device.app.getPackageName())) {
                try {
                    Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                    // A finishing activity leaves the stack here only when it starts another. One
                    // that finishes alone stays on top, unlike Android, which destroys it and
                    // resumes the one below.
                    if (top.isFinishing()) {
                        activities.pop().pause().stop().destroy();
                    } else {
                        activities.peek().pause().stop();
                    }
                    // The intent's launch flags, such as FLAG_ACTIVITY_CLEAR_TASK, are ignored
                    // here, unlike Android, so earlier activities stay on the stack.
                    activities.push(Robolectric.buildActivity(type, next).setup());
                    say("-> " + type.getSimpleName());
                } catch (ClassNotFoundException e) {
                    say("error: " + e);
                }
            } else {
                say("(the app opens " + next + ", which this host does not have)");
            }
        }
        while (serviceStartsSeen < device.serviceStarts.size()) {
            say("service started: " + device.serviceStarts.get(serviceStartsSeen++).getAction());
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
        byte[] packet;
        while ((packet = device.packetsOut.poll()) != null) {
            say("packet out of the VPN interface (" + packet.length + " bytes): " + printable(packet));
        }
    }

    private boolean command(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        String rest = line.substring(words[0].length()).trim();
        switch (words[0]) {
            case "type":
                ((TextView) view(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "tap":
                view(words[1]).performClick();
                break;
            case "pick":
                pick(Integer.parseInt(words[1]));
                break;
            case "menu":
                shadowOf(top()).clickMenuItem(id(words[1]));
                break;
            case "packet":
                ShadowVpnServiceBuilder.Interface vpn = device.vpnInterface();
                if (vpn == null) {
                    say("no VPN interface is established");
                } else {
                    vpn.send(rest.getBytes(StandardCharsets.UTF_8));
                }
                break;
            case "wait":
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(rest) * 1000);
                while (System.currentTimeMillis() < end) {
                    step();
                    Thread.sleep(20);
                }
                break;
            case "screen":
                screen();
                break;
            case "quit":
                return false;
            default:
                say(HELP);
        }
        step();
        return true;
    }

    /** The app's id of that name, else Android's (button1 and button2 are a dialog's buttons). */
    private int id(String name) {
        int id = device.app.getResources().getIdentifier(name, "id", device.app.getPackageName());
        if (id == 0) {
            id = device.app.getResources().getIdentifier(name, "id", "android");
        }
        if (id == 0) {
            throw new IllegalArgumentException("no id named " + name);
        }
        return id;
    }

    private static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The view of that id name, in the open dialog first, then in the activity. */
    private View view(String name) {
        int id = id(name);
        Dialog dialog = openDialog();
        View view = dialog != null ? dialog.findViewById(id) : null;
        if (view == null) {
            view = top().findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + name + " on this screen");
        }
        return view;
    }

    /** Picks row n (from 1) of the open dialog's list. */
    private void pick(int n) {
        Dialog dialog = openDialog();
        ListView list = dialog == null ? null : find(dialog.getWindow().getDecorView(), ListView.class);
        if (list == null || n < 1 || n > list.getAdapter().getCount()) {
            say("no such row in an open dialog");
            return;
        }
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(n - 1, null, list), n - 1, adapter.getItemId(n - 1));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void screen() {
        Activity activity = top();
        say("=== " + activity.getClass().getSimpleName());
        describe(activity.findViewById(android.R.id.content), "  ");
        Dialog dialog = openDialog();
        if (dialog != null) {
            say("=== dialog: " + shadowOf(dialog).getTitle());
            if (dialog instanceof AlertDialog) {
                CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
                if (message != null && message.length() > 0) {
                    say("  " + message.toString().replace("\n", " "));
                }
            }
            ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
            if (list != null) {
                describe(list, "  ");
            }
            if (dialog instanceof AlertDialog) {
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE) {
                        say("  " + device.app.getResources().getResourceEntryName(button.getId()) + ": [" + button.getText() + "]");
                    }
                }
            }
        }
        if (ShadowToast.shownToastCount() > 0) {
            say("=== last toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** One line for each visible view with an id: its id name and what it shows. */
    private void describe(View view, String indent) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() == View.NO_ID ? null : device.app.getResources().getResourceEntryName(view.getId());
        if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                List<String> parts = new ArrayList<>();
                texts(adapter.getView(i, null, (ListView) view), parts);
                say(indent + (i + 1) + ". " + String.join("  ", parts));
            }
            return;
        }
        if (name != null) {
            if (view instanceof EditText) {
                EditText edit = (EditText) view;
                say(indent + name + ": " + (edit.length() > 0 ? edit.getText() : "(" + edit.getHint() + ")"));
            } else if (view instanceof Button) {
                say(indent + name + ": [" + ((Button) view).getText() + "] on " + drawable(view.getBackground()));
            } else if (view instanceof TextView) {
                say(indent + name + ": " + ((TextView) view).getText());
            } else if (view instanceof ImageView) {
                say(indent + name + ": " + drawable(((ImageView) view).getDrawable()));
            } else if (view.isClickable()) {
                say(indent + name + " (tap to choose)");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), indent);
            }
        }
    }

    private void texts(View view, List<String> parts) {
        if (view instanceof TextView) {
            parts.add(((TextView) view).getText().toString().trim());
        } else if (view instanceof ImageView) {
            parts.add(drawable(((ImageView) view).getDrawable()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), parts);
            }
        }
    }

    private String drawable(Drawable drawable) {
        int id = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
        return drawable == null ? "(no image)" : id > 0 ? device.app.getResources().getResourceEntryName(id) : "(image)";
    }

    private static String printable(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(b >= 32 && b < 127 ? String.valueOf((char) b) : String.format("\\x%02x", b & 0xff));
        }
        return text.toString();
    }
}
