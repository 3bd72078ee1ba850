package world.youplanet.dev;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app as Android does and plays the page's calls from the file named by
 * -Dpage, one a line, {@code <interface>.<method> <JSON array of arguments>}, printing what each
 * returned and every script the app evaluated in the WebView since that line.
 */
@RunWith(RobolectricTestRunner.class)
public class PageRun {
    @Test
    public void run() throws Exception {
        PageHost host = PageHost.launch();
        List<String> scripts = PageHost.SCRIPTS;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The interface name ends at the first dot and the method at the first space; a line
            // with no space calls with no arguments.
            int dot = line.indexOf('.');
            int space = line.indexOf(' ') < 0 ? line.length() : line.indexOf(' ');
            int from = scripts.size();
            Object result = host.call(line.substring(0, dot), line.substring(dot + 1, space),
                    new JSONArray(space < line.length() ? line.substring(space + 1) : "[]"));
            // Work on other threads may still answer: run the loopers until 300 ms pass quietly.
            for (long quiet = System.currentTimeMillis() + 300, until = quiet + 10000;
                    System.currentTimeMillis() < Math.min(quiet, until); Thread.sleep(20)) {
                int before = scripts.size();
                PageHost.idle();
                // Each new script restarts the 300 ms; the wait ends at most 10.3 s after the
                // call. For example, scripts at 100 and 350 ms end it at 650 ms.
                if (scripts.size() != before) quiet = System.currentTimeMillis() + 300;
            }
            System.out.println("> " + line);
            System.out.println("  returned: " + result);
            for (String script : scripts.subList(from, scripts.size())) {
                System.out.println("  evaluated: " + script);
            }
        }
    }
}
