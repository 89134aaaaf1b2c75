package com.galvotix.App;

import com.galvotix.backend.BackendServer;

import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the backend stand-in around each test.
 */
abstract class WithBackend {
    BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The usage lines posted to the backend, once there are at least count of them. */
    List<String> usage(final int count) throws Exception {
        return AppHarness.await(new Callable<List<String>>() {
            public List<String> call() {
                return backend.getUsage().size() >= count ? new ArrayList<>(backend.getUsage()) : null;
            }
        });
    }
}
