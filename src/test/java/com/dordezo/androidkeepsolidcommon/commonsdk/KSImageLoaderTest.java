/*
 * Starts the backend replacement through Host and loads a PNG that it serves on a loopback URL,
 * using the facade's image loader. It then checks that the decoded bitmap is 16 by 12 pixels.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.api.VPNUFacade;
import com.dordezo.vpnwhitelabel.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The image loader fetching a flag that the backend replacement serves.
 */
@RunWith(RobolectricTestRunner.class)
public class KSImageLoaderTest {

    @Test
    public void loadsAServedImage() throws Exception {
        Host host = new Host().startBackend();
        // The port is read from the running backend, so the URL follows whichever port it bound.
        String url = "http://127.0.0.1:" + host.getBackend().getPort() + "/images/nl.png";

        Bitmap bitmap = host.call(() -> VPNUFacade.getInstance().getImageLoader().loadImage(url));

        assertEquals(16, bitmap.getWidth());
        assertEquals(12, bitmap.getHeight());
    }
}
