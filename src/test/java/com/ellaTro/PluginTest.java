package com.ellaTro;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    private CordovaHost host;

    @Before
    public void start() throws Exception {
        host = new CordovaHost();
    }

    @After
    public void finish() throws Exception {
        host.finish();
    }

    @Test
    public void unknownActionAndActionsBeforeShow() throws Exception {
        assertEquals(PluginResult.Status.INVALID_ACTION, host.answer(host.exec("rewind")).status);
        // Actions with an early player check return false, which Cordova answers INVALID_ACTION.
        assertEquals(PluginResult.Status.INVALID_ACTION, host.answer(host.exec("play")).status);
        // setStream has no early check: its UI task answers the error.
        CordovaHost.Result stream = host.answer(host.exec("setStream", "file:///tmp/a.m3u8"));
        assertEquals(PluginResult.Status.ERROR, stream.status);
        assertEquals("VLC player is not initialized", stream.message);
    }
}
