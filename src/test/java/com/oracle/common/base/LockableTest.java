/*
 * Checks that an anonymous Lockable overriding nothing returns a null Unlockable from
 * exclusively(); try-with-resources skips close on a null resource.
 */
package com.oracle.common.base;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Tests for the default {@link Lockable#exclusively()}.
 */
public class LockableTest
    {
    @Test
    public void shouldHaveNoExclusiveLockByDefault()
        {
        try (Lockable.Unlockable unlockable = new Lockable() {}.exclusively())
            {
            assertNull(unlockable);
            }
        }
    }
