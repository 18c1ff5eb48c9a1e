/*
 * Checks that TransferConfig.toCallOptions turns each flag on when either the config or the
 * override sets it: the first constructor argument drives strict and the first toCallOptions
 * argument drives lenient.
 */
package app.transfer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.options.CallOptions;
import org.junit.Test;

public class TransferConfigTest {

    @Test
    public void eachFlagIsOnWhenTheConfigOrTheOverrideSetsIt() {
        CallOptions options = new TransferConfig(false, false).toCallOptions(true, false);
        assertTrue(options.lenient);
        assertFalse(options.strict);
        options = new TransferConfig(true, false).toCallOptions(false, false);
        assertTrue(options.strict);
        assertFalse(options.lenient);
    }
}
