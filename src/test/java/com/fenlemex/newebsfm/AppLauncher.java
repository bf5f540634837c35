package com.fenlemex.newebsfm;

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
 * Steps (';'-separated): click ID | type ID TEXT | item ID N | button pos|neg|neu | back |
 * wait MS | text ID | shot NAME | dump. IDs are the layouts' id names. After each step the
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
                String[] w = step.trim().split("\\s+", 3);
                if (w[0].isEmpty()) {
                    continue;
                }
                System.out.println("== " + step.trim());
                switch (w[0]) {
                    case "click": host.click(w[1]); break;
                    case "type": host.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "item": host.item(w[1], Integer.parseInt(w[2])); break;
                    case "button": host.button(w[1]); break;
                    case "back": host.back(); break;
                    case "wait": host.settle(Long.parseLong(w[1])); break;
                    case "text": System.out.println(host.text(w[1])); break;
                    case "shot": host.shot(w[1]); break;
                    case "dump": break;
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
