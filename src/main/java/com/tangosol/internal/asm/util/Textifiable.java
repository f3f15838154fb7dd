package com.tangosol.internal.asm.util;

import com.tangosol.internal.asm.Label;

import java.util.Map;

/**
 * Objects that are <code>Textifiable</code> know how to print their state into
 * a {@link StringBuffer buffer}.
 *
 * @see com.tangosol.internal.asm.util.Textifier
 */
public interface Textifiable
    {
    /**
     * Append the text representation of the instances state to the {@link StringBuffer buffer}.
     * The text representation has the same structure as the instance.
     *
     * @param sb         the buffer to add text to.
     * @param labels     the labels to use when printing
     */
    void textify(StringBuffer sb, Map<Label, String> labels);
    }
