/*
 * Host holds the app's activities in a list of Robolectric controllers that mirrors the back
 * stack, with each screen's request code at the same index. One round of host work is hostStep: it
 * answers a new permission request, starts or creates MediaPlayerService, builds the next activity
 * started for result, records intents no activity of the app handles, and removes finished screens
 * while passing their results down. settle alternates these rounds with running the main looper
 * until both time and three quiet rounds have passed, and until repeats settle until a condition
 * holds. The actions (click, type, item, seek, button, back) find views by id name or by text and
 * then settle, so any of them can throw AppClosed once the stack is empty.
 */
package com.fenlemex.newebsfm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlemex.newebsfm.common.MediaPlayerService;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The host's part of Android under Robolectric, for AppLauncher and the tests: starts the server
 * replacement and points the app at it, builds PermissionActivity, then grants what the app asks
 * for, builds each activity it starts (delivering results back), creates the service it starts or
 * binds, and lets the loopers run. Views are found by their id names, in the showing dialog first.
 */
public class Host {
    /**
     * Started fresh for each Host and stopped in close; the app finds it through the ebsfm.baseUrl
     * property.
     */
    public final StubServer server;
    public final Application app;
    /**
     * Read each time hostStep answers a request, so a change takes effect for the next request
     * asked.
     */
    public boolean grantPermissions = true;
    /**
     * Bottom screen first, top screen last; requestCodes stays the same length, with -1 for a
     * screen whose caller expects no result.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /**
     * Built once per Host and created lazily; serviceCreated keeps create from running twice
     * whether the service is started, bound while a screen starts, or bound later.
     */
    private ServiceController<MediaPlayerService> service;
    private boolean serviceCreated;
    /**
     * Compared by identity, so each toast is printed once however many settles see it.
     */
    private CharSequence lastToast;
    /**
     * The shadow keeps returning the last request, so remembering it stops the same request from
     * being answered on every round.
     */
    private ShadowActivity.PermissionsRequest answered;
    /** The last intent the app started that no activity of the app answers (a chooser, a browser). */
    public Intent outside;

    public Host() throws Exception {
        server = StubServer.start();
        System.setProperty("ebsfm.baseUrl", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // an alarm fires when the app's clock reaches it (pass)
        org.robolectric.shadows.ShadowAlarmManager.setAutoSchedule(true);
        // the phone's shared storage is mounted, with the free space of the disk under it
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File ext = android.os.Environment.getExternalStorageDirectory();
        ext.mkdirs();
        // StatFs figures are counted in blocks of BLOCK_SIZE, taken from the real disk under the
        // directory and cast to int.
        int free = (int) (ext.getUsableSpace() / org.robolectric.shadows.ShadowStatFs.BLOCK_SIZE);
        org.robolectric.shadows.ShadowStatFs.registerStats(ext, (int) (ext.getTotalSpace() / org.robolectric.shadows.ShadowStatFs.BLOCK_SIZE), free, free);
        // Statics from an earlier test are cleared before the service and the first screen exist,
        // so neither sees them.
        freshInstall();
        service = Robolectric.buildService(MediaPlayerService.class);
        // bindService answers with the service's own binder; the service is created when started or bound
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), service.get().onBind(null));
        // -1: the first screen has no caller, so nothing is delivered when it closes.
        push(Robolectric.buildActivity(PermissionActivity.class), -1);
        settle(300);
    }

    /** A fresh install: the app's statics (user, market, playlist store, player, databases) as at its first start. */
    public static void freshInstall() throws Exception {
        S.user = null;
        S.market = 0;
        S.serviceBound = false;
        MediaPlayerService.mediaPlayer = null;
        for (java.lang.reflect.Field f : new java.lang.reflect.Field[] {
                MediaPlayerService.class.getDeclaredField("instance"), StorageUtil.class.getDeclaredField("Instance")}) {
            // Reflection clears the private static singletons; a renamed field fails here with
            // NoSuchFieldException.
            f.setAccessible(true);
            f.set(null, null);
        }
        forgetDatabase();
    }

    /** A fresh install's database: the DAO singletons (database.*) would keep an earlier test's database file. */
    public static void forgetDatabase() throws Exception {
        // Every listed DAO must have a static field named singleton; clearing it makes the next
        // getInstance open the database file again.
        for (String dao : new String[] {"Book", "BookFolder", "Buy", "FixedTime", "Mp3", "Product"}) {
            java.lang.reflect.Field f = Class.forName("com.fenlemex.newebsfm.database." + dao).getDeclaredField("singleton");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Posts a form to one of the server's endpoints (what the app's WebRequest does) and returns the answer. */
    public String call(String name, String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        // kv alternates keys and values and only the values are URL-encoded, so call("x", "a",
        // "1", "b", "c d") posts a=1&b=c+d; an odd count fails at kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(java.net.URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        // The endpoint path is appended straight to baseUrl, so baseUrl must end with a slash.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "app_v2/" + name + ".php").openConnection();
        c.setDoOutput(true);
        try (java.io.OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    public void close() {
        closeScreens(); // the screens left would stay registered with the static stand-ins and EventBus
        // Checked so that a service never created is left alone.
        if (serviceCreated && org.greenrobot.eventbus.EventBus.getDefault().isRegistered(service.get())) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(service.get()); // so would the player's service
        }
        server.stop();
        System.clearProperty("ebsfm.baseUrl");
    }

    private void closeScreens() {
        // Top to bottom: only the top screen is still resumed, so only it is paused and stopped;
        // push already stopped the others. A screen that throws while closing is printed so the
        // screens below still close.
        for (int i = stack.size() - 1; i >= 0; i--) {
            try {
                if (i == stack.size() - 1 && !stack.get(i).get().isDestroyed()) {
                    stack.get(i).pause().stop();
                }
                if (!stack.get(i).get().isDestroyed()) {
                    stack.get(i).destroy();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        stack.clear();
        requestCodes.clear();
    }

    /** Starts the app again as from its icon (same server, saved data and granted permissions): closes every screen, then builds PermissionActivity. */
    public Host restart() throws InterruptedException {
        // Unlike the constructor this does not call freshInstall, so statics, saved data, granted
        // permissions and the server stay as they are.
        closeScreens();
        push(Robolectric.buildActivity(PermissionActivity.class), -1);
        return settle(300);
    }

    /** Rebuilds the current screen as a rotation does: its state saved, the screen destroyed and made again from that state. */
    public Host recreate() throws InterruptedException {
        stack.get(stack.size() - 1).recreate();
        return settle(300);
    }

    public Activity current() {
        return stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T current(Class<T> cls) {
        Activity a = current();
        // Used as an assertion: the message names the screen that is showing and the one that was
        // expected.
        if (!cls.isInstance(a)) {
            throw new AssertionError("on " + a.getClass().getSimpleName() + ", not " + cls.getSimpleName());
        }
        return (T) a;
    }

    private void push(ActivityController<? extends Activity> c, int requestCode) {
        // The old top is paused and stopped before the new screen is created, the order Android
        // uses.
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        stack.add(c);
        requestCodes.add(requestCode);
        c.create().start().postCreate(null).resume();
        if (!serviceCreated && !shadowOf(app).getBoundServiceConnections().isEmpty()) {
            createService(); // bound while starting: created before the connection is answered
        }
        c.visible().topActivityResumed(true);
    }

    /** Lets the app run for at least millis ms, doing the host's part until nothing is left to do. */
    public Host settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        int quiet = 0;
        // The loop runs at least until millis has passed and until three rounds in a row did
        // nothing, so even settle(0) runs three rounds. hostStep runs before and after the looper
        // because each can give the other work; the 20 ms sleep lets background threads such as
        // server calls move on, and the cap 20 s past the end stops a loop that never goes quiet.
        while (System.currentTimeMillis() < end || quiet < 3) {
            boolean acted = hostStep();
            shadowOf(Looper.getMainLooper()).idle();
            acted |= hostStep();
            quiet = acted ? 0 : quiet + 1;
            Thread.sleep(20);
            if (System.currentTimeMillis() > end + 20000) {
                break;
            }
        }
        // Only a toast not printed before is printed.
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) {
            System.out.println("toast: " + toast);
            lastToast = toast;
        }
        return this;
    }

    /** Lets the app's clock run on by millis ms at once (animations, alarms, delayed posts), then settles. */
    public Host pass(long millis) throws InterruptedException {
        // The clock moves in 16 ms steps with a shorter last step, so pass(40) idles 16, 16 and 8
        // ms, scrolling every view after each step.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(16, millis - t)));
            scroll(current().getWindow().getDecorView());
        }
        return settle(0);
    }

    /** A frame's computeScroll for every view (what drawing does): moves the drawer and other scrollers on. */
    private static void scroll(View v) {
        v.computeScroll();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                scroll(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /** Drags the SeekBar with this id name to progress, as a person does (start, move, release). */
    public Host seek(String idName, int progress) throws InterruptedException {
        android.widget.SeekBar bar = (android.widget.SeekBar) view(idName);
        android.widget.SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // Start, change and stop reach the listener in this order, with fromUser true; the change
        // passes bar.getProgress() so it carries the value the bar kept after clamping.
        l.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        l.onProgressChanged(bar, bar.getProgress(), true);
        l.onStopTrackingTouch(bar);
        return settle(50);
    }

    /** Waits until cond holds (the app's background work and the server answer), at most 15 s; a view not there yet is waited for. */
    public Host until(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // An AssertionError from cond, such as a view not found yet, is swallowed until the 15 s
        // deadline and then rethrown so the message names the view; otherwise the timeout names
        // the current screen.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try {
                if (cond.getAsBoolean()) {
                    return this;
                }
            } catch (AssertionError e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on " + current().getClass().getSimpleName());
            }
            settle(50);
        }
    }

    private boolean hostStep() {
        boolean acted = false;
        Activity top = current();
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            // Every permission in the request gets the same answer; when granting, the app's
            // shadow is updated first so a check made inside onRequestPermissionsResult already
            // sees the grant.
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            if (grantPermissions) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            acted = true;
        }
        Intent started;
        // Every started service is taken off the queue; only MediaPlayerService is created and
        // given the intent (flags 0, startId 1), and any other is dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (MediaPlayerService.class.getName().equals(started.getComponent().getClassName())) {
                createService();
                service.withIntent(started).startCommand(0, 1);
                acted = true;
            }
        }
        if (!serviceCreated && !shadowOf(app).getBoundServiceConnections().isEmpty()) {
            createService();
            acted = true;
        }
        // Only one activity start is handled per round; an intent with a component is one of the
        // app's activities, built with that intent and its request code.
        ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
        if (next != null) {
            Intent intent = next.intent;
            if (intent.getComponent() != null) {
                try {
                    Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    System.out.println("== host starts " + cls.getSimpleName());
                    push(Robolectric.buildActivity(cls, intent), next.requestCode);
                    return true; // the new screen may start the next one before it closes itself (in onCreate)
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            } else if (!intent.getAction().endsWith("REQUEST_PERMISSIONS")) {
                System.out.println("== outside intent: " + intent);
                outside = intent;
            }
            acted = true;
        }
        // Finished screens are looked for at every depth, not only on top. A result goes down only
        // when the removed screen was the top and was pushed with a request code of 0 or more; the
        // screen below then gets the closed screen's result code and intent and is restarted and
        // resumed.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing() || c.get().isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                Activity finished = c.get();
                if (!finished.isDestroyed()) {
                    if (wasTop) {
                        c.pause();
                    }
                    c.stop().destroy();
                }
                stack.remove(i);
                // The remove(int) call takes the entry out by index, keeping the two lists
                // aligned.
                int code = requestCodes.remove(i);
                System.out.println("== host closes " + finished.getClass().getSimpleName());
                if (wasTop && !stack.isEmpty()) {
                    ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                    if (code >= 0) {
                        shadowOf(below.get()).receiveResult(finished.getIntent(),
                                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                    }
                    below.restart().resume(); // restart() also starts it
                }
                acted = true;
            }
        }
        // An empty stack means the app closed its last screen; the exception goes out through
        // settle to whichever action called it.
        if (stack.isEmpty()) {
            throw new AppClosed();
        }
        return acted;
    }

    private void createService() {
        if (!serviceCreated) {
            serviceCreated = true;
            service.create();
        }
    }

    /** The app closed its last screen. */
    public static class AppClosed extends RuntimeException {
    }

    public Dialog dialog() {
        // Only the latest dialog is looked at, and only while it is showing; an older dialog
        // behind it is never found.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The view with this id name, or else showing this text: in the showing dialog first, then on the screen. */
    public View view(String idName) {
        // getIdentifier gives 0 when no id has this name, and the string is then matched as a
        // view's text, which is how labels such as the confirm button are clicked.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        Dialog d = dialog();
        View v = null;
        if (d != null) {
            v = id != 0 ? d.findViewById(id) : withText(d.getWindow().getDecorView(), idName);
        }
        if (v == null) {
            View root = current().getWindow().getDecorView();
            v = id != 0 ? root.findViewById(id) : withText(root, idName);
            // A view found by id but not visible on screen may be a copy on another ViewPager
            // page, so the visible one with that id is used when there is one.
            if (v != null && id != 0 && !v.getGlobalVisibleRect(new android.graphics.Rect())) {
                View shown = onScreen(root, id);
                v = shown != null ? shown : v;
            }
        }
        if (v == null) {
            throw new AssertionError("no view " + idName + " on " + current().getClass().getSimpleName());
        }
        return v;
    }

    /** Of several views with one id (the pages of a ViewPager), the one on screen. */
    private static View onScreen(View v, int id) {
        // Depth first; the first view with the id that has a visible rectangle wins.
        if (v.getId() == id && v.getGlobalVisibleRect(new android.graphics.Rect())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = onScreen(((ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View withText(View v, String text) {
        // Hidden views and everything under them are skipped, and the text must match in full.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Once a pager is laid out, only the child whose left edge equals the pager's
                // scroll position is the page shown.
                if (v instanceof androidx.viewpager.widget.ViewPager && v.getWidth() > 0
                        && ((ViewGroup) v).getChildAt(i).getLeft() != v.getScrollX()) {
                    continue; // a pager's pages other than the shown one
                }
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }

    public Host click(String idName) throws InterruptedException {
        View v = view(idName);
        // performClick and callOnClick both return false when the view has no listener; only then
        // does the click go up to the nearest clickable parent.
        if (!v.performClick() && !v.callOnClick()) {
            // a touch on a view that takes no clicks goes to the clickable view around it (a tab's title)
            for (View p = v; p.getParent() instanceof View; ) {
                p = (View) p.getParent();
                if (p.isClickable()) {
                    p.performClick();
                    break;
                }
            }
        }
        return settle(200);
    }

    public Host type(String idName, String text) throws InterruptedException {
        ((EditText) view(idName)).setText(text);
        return settle(50);
    }

    /** Clicks row `position` of the list (ListView, GridView, banner Slider) with this id name. */
    public Host item(String idName, int position) throws InterruptedException {
        if (view(idName) instanceof ss.com.bannerslider.Slider) {
            // a banner slider: swiped to page `position`, then the shown page
            androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) ((ViewGroup) view(idName)).getChildAt(0);
            pager.setCurrentItem(position, false);
            settle(50);
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                    pager.getChildAt(i).performClick();
                }
            }
            return settle(200);
        }
        // The wait covers an adapter still filling; an unlaid root is laid out so the rows exist
        // as children, and getChildAt is counted from the first visible row.
        until(() -> ((AdapterView<?>) view(idName)).getCount() > position);
        AdapterView<?> list = (AdapterView<?>) view(idName);
        layout(list.getRootView());
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        return settle(200);
    }

    /** Presses a button of the showing AlertDialog: "pos", "neg" or "neu". */
    public Host button(String which) throws InterruptedException {
        Dialog d = dialog();
        // Only the prefix is looked at, and anything that does not start with pos or neg presses
        // the neutral button.
        int b = which.startsWith("pos") ? DialogInterface.BUTTON_POSITIVE
                : which.startsWith("neg") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
        if (d instanceof AlertDialog) {
            ((AlertDialog) d).getButton(b).performClick();
        } else if (d instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) d).getButton(b).performClick();
        } else {
            throw new AssertionError("no alert dialog showing");
        }
        return settle(200);
    }

    public Host back() throws InterruptedException {
        Dialog d = dialog();
        // A showing dialog gets the back press instead of the screen under it.
        if (d != null) {
            d.onBackPressed();
        } else {
            current().onBackPressed();
        }
        return settle(200);
    }

    private static void layout(View root) {
        DisplayMetrics dm = root.getResources().getDisplayMetrics();
        // A root already laid out keeps its size; otherwise it is measured and placed at the
        // display's full size.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
    }

    /** Writes the current screen (and the showing dialog) as PNG files. */
    public void shot(String name) throws Exception {
        write(current().getWindow().getDecorView(), name);
        Dialog d = dialog();
        if (d != null) {
            write(d.getWindow().getDecorView(), name + "_dialog");
        }
    }

    private static void write(View root, String name) throws Exception {
        layout(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The folder comes from the screenshots.dir property, or target/screenshots when it is
        // unset, and is created when missing.
        File dir = new File(System.getProperty("screenshots.dir", "target/screenshots"));
        dir.mkdirs();
        File out = new File(dir, name + ".png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    /** Prints the visible views of the current screen and of the showing dialog. */
    public void dump() {
        System.out.println("-- screen " + current().getClass().getSimpleName());
        dump(current().getWindow().getDecorView(), "  ");
        Dialog d = dialog();
        if (d != null) {
            System.out.println("-- dialog");
            dump(d.getWindow().getDecorView(), "  ");
        }
    }

    private static void dump(View v, String indent) {
        // Hidden views and their children are not printed.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                // An id without a resource name is printed in hex instead.
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = " #" + Integer.toHexString(v.getId());
            }
        }
        String text = v instanceof TextView && ((TextView) v).getText().length() > 0
                ? " \"" + ((TextView) v).getText() + "\"" : "";
        boolean leaf = !(v instanceof ViewGroup) || ((ViewGroup) v).getChildCount() == 0;
        // A leaf with neither id nor text is left out; every group is printed so the nesting stays
        // readable.
        if (!id.isEmpty() || !text.isEmpty() || !leaf) {
            System.out.println(indent + v.getClass().getSimpleName() + id + text);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + " ");
            }
        }
    }
}
