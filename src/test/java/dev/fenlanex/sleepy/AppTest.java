package dev.fenlanex.sleepy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.getcapacitor.Bridge;

import org.junit.Test;

public class AppTest extends Phone {
    @Test
    public void launcherStartsTheBridgeWithThePluginAndMediaWithoutGesture() throws Exception {
        launch(null);
        Bridge bridge = app.get().getBridge();
        assertSame(bridge.getPlugin("SleepyAudio").getInstance(), SleepyAudioPlugin.instance);
        assertFalse(bridge.getWebView().getSettings().getMediaPlaybackRequiresUserGesture());
    }
}
