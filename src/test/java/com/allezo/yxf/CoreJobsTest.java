package com.allezo.yxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    @After
    public void tearDown() {
        Yxf.getInstance().destroy();
    }

    @Test
    public void initRegistersCachesTheConfigAndConnects() {
        assertEquals("success", Host.init(app, "app-1", 7)[0]);
        assertEquals(1, Host.service.requests("/app/sdk/register.shtm").size());
        assertTrue(Host.service.requests("/app/sdk/register.shtm").get(0).body.contains("\"appId\":\"app-1\""));
        Host.waitFor(() -> Host.service.requests("/device/scene/add/permission.shtml").size() == 1);
        System.out.println(Host.service.requests("/"));
    }
}
