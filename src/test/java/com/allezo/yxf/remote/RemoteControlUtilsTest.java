package com.allezo.yxf.remote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The exit-status rule that reboot and shutdown rest on, checked with harmless commands only. */
public class RemoteControlUtilsTest {
    @Test
    public void onlyExitStatusZeroCountsAsSuccess() {
        assertTrue(RemoteControlUtils.exe("true", "sh"));
        assertFalse(RemoteControlUtils.exe("false", "sh"));
        assertFalse(RemoteControlUtils.exe("true", "no-such-shell"));
    }
}
