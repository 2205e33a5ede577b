package com.wallet.app;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: starts the app and runs a command file (-Dexample=FILE) one line at a time, printing
 * each line and what came back. Named so that surefire runs it only when asked.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("example")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            host.run(line);
        }
    }
}
