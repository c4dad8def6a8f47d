package com.ralsanex.example;

import com.ralsanex.partnerstub.PartnerStubServer;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs the stand-in partner server on 127.0.0.1:PORT and the example host
 * ({@link ExampleHostRun}) under Robolectric against it.
 */
public final class ExampleHostMain {
    public static void main(String[] args) throws Exception {
        // An absent or empty first argument gives port 18080; a non-numeric one throws before the
        // server starts.
        int port = Integer.parseInt(args.length > 0 && !args[0].isEmpty() ? args[0] : "18080");
        PartnerStubServer server = PartnerStubServer.start(port);
        System.out.println("[host] stand-in partner server on " + server.baseUrl());
        // Set before the run, so GameActivity can read them when it builds its SdkConfig.
        System.setProperty("example.baseUrl", server.baseUrl());
        System.setProperty("example.gameId", server.gameId());
        Result result = new JUnitCore().run(ExampleHostRun.class);
        for (Failure f : result.getFailures()) System.out.println("[host] failed: " + f.getTrace());
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
