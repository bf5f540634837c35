/*
 * Drives the app headlessly from a script in the app.script system property. It builds a Host and
 * prints the first screen. Then, for each ';'-separated step, it calls the matching Host method,
 * waits 300 ms and prints the screen again. Without the property, the script is one screenshot
 * named app_start. The run stops at the end of the script, when the app closes its last screen, or
 * when a step throws, and the Host is closed in every case.
 */
package com.fenlemex.newebsfm;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric (the host) against the server replacement. Not matched
 * by surefire's default includes, so 'mvn test' skips it; start it with
 *
 *   mvn -q test -Dtest=AppLauncher -Dapp.script="click 확인; wait 1000; shot login"
 *
 * Steps (';'-separated): click ID-or-TEXT | type ID TEXT | item ID N | button pos|neg|neu | back |
 * wait MS | pass MS (the app's clock runs on) | seek ID N | text ID | shot NAME | dump | restart (the app again, with its saved data) | version MARKET VERSION
 * UPDATE (the server's answer) | offline. IDs are the layouts' id names. After each step the
 * visible screen is printed; screenshots go to target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        try {
            System.out.println("== started " + host.current().getClass().getName());
            host.dump();
            for (String step : System.getProperty("app.script", "shot app_start").split(";")) {
                // Only the first word is the command and the rest stays whole, so "type email a b"
                // types "a b" into email. two and three split the rest again for commands that
                // take separate arguments.
                String[] w = step.trim().split("\\s+", 2);
                // A blank step, such as one after a trailing ';', is skipped.
                if (w[0].isEmpty()) {
                    continue;
                }
                String arg = w.length > 1 ? w[1] : "";
                String[] two = arg.split("\\s+", 2);
                String[] three = arg.split("\\s+", 3);
                System.out.println("== " + step.trim());
                switch (w[0]) {
                    case "click": host.click(arg); break;
                    case "type": host.type(two[0], two.length > 1 ? two[1] : ""); break;
                    // item and seek need both words; a missing number throws
                    // ArrayIndexOutOfBoundsException and ends the run.
                    case "item": host.item(two[0], Integer.parseInt(two[1])); break;
                    case "button": host.button(arg); break;
                    case "back": host.back(); break;
                    case "wait": host.settle(Long.parseLong(arg)); break;
                    case "pass": host.pass(Long.parseLong(arg)); break;
                    case "seek": host.seek(two[0], Integer.parseInt(two[1])); break;
                    case "text": System.out.println(host.text(arg)); break;
                    case "shot": host.shot(arg); break;
                    case "dump": break;
                    case "restart": host.restart(); break;
                    case "version": host.server.setVersion(three[0], three[1], three[2]); break;
                    // Clears the active network in Robolectric's ConnectivityManager shadow, so
                    // the app sees no connection.
                    case "offline": shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); break;
                    default: throw new IllegalArgumentException("unknown step " + step);
                }
                host.settle(300);
                host.dump();
            }
        } catch (Host.AppClosed e) {
            System.out.println("== the app closed its last screen");
        } finally {
            host.close();
        }
    }
}
