package net.welrifen.teste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class LauncherOpensTest {
    @Test
    public void opensWithItsVersionAndTheCheckingButton() {
        // create() runs onCreate only: what the file check posts waits on the paused main looper.
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).create().get();
        assertNotNull(Harness.find(a.rootLayout, "Versão 0.9.76  ·  89"));
        assertEquals("CONFERINDO", a.playButton.getText().toString());
    }
}
