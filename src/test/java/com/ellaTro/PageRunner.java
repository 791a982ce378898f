package com.ellaTro;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Plays the page of an app: starts the Cordova activity, sends each [action, args] of the calls
 * file named by -Dcalls through the page's bridge ("wait" runs the app for that many ms) and prints
 * every result that Cordova hands back to the page. Started by the README's command; the test
 * suite does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class PageRunner {

    @Test
    public void run() throws Exception {
        JSONArray calls = new JSONArray(Files.readString(Paths.get(System.getProperty("calls"))));
        CordovaHost host = new CordovaHost();
        host.pace = 10;
        host.printer = result -> System.out.println("result " + result);
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            if (call.getString(0).equals("wait")) {
                host.run(call.getLong(1));
                continue;
            }
            JSONArray args = call.optJSONArray(1);
            Object[] values = new Object[args != null ? args.length() : 0];
            for (int j = 0; j < values.length; j++) values[j] = args.get(j);
            System.out.println("call " + host.exec(call.getString(0), values) + " " + call.getString(0) + " " + args);
        }
        host.run(100);
        host.finish();
    }
}
