/*
 * Runs one unknown method on each of the barcode and audio_utils channels through Example after
 * the app starts, and expects both to answer not implemented.
 */
package nl.zalvavel.mypanel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void bothChannelsAnswerDartAfterTheAppStarts() {
        assertEquals(List.of("barcode scan -> not implemented", "audio_utils play -> not implemented"),
                new Example().run("call barcode scan", "call audio_utils play"));
    }
}
