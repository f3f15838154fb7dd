package com.tangosol.internal.asm.util;

import com.tangosol.internal.asm.Label;

import java.util.Map;

/**
 * Objects that are <code>ASMifiable</code> know how to ASMify their state into
 * a {@link StringBuffer buffer.}
 *
 * @see com.tangosol.internal.asm.util.ASMifier
 */
public interface ASMifiable
    {
    /**
     * Append the ASM representation of the instances state to the
     * {@link StringBuffer buffer.} The ASM representation has the
     * same structure as the instance.
     *
     * @param sb         the buffer to add the text to.
     * @param name       the name of the instance to be used for asmification
     * @param labels     the labels to use for ASMifying the instance
     */
    void asmify(StringBuffer sb, String name, Map<Label, String> labels);
    }
