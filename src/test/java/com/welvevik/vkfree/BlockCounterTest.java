/*
 * Checks that BlockCounter pairs each successful tryBlock with exactly one unblock, and that an
 * unblock beyond that count throws IllegalStateException with a fixed message.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import app.sync.BlockCounter;
import kotlin.Unit;

/** app.sync.BlockCounter: every block taken is given back once, and no more. */
public class BlockCounterTest {

    @Test
    public void eachBlockIsGivenBackOnceAndAnUnbalancedUnblockIsRefused() {
        // The callback does nothing and returns Unit, so only the counting is exercised.
        BlockCounter counter = new BlockCounter(() -> Unit.INSTANCE);
        assertTrue(counter.tryBlock());
        assertTrue(counter.tryBlock());
        counter.unblock();
        counter.unblock();
        try {
            counter.unblock();
            fail("a third unblock after two blocks passed");
        } catch (IllegalStateException e) {
            assertEquals("Unbalanced call to unblock() detected.", e.getMessage());
        }
    }
}
