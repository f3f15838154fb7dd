package com.tangosol.util.primitive;

import java.time.DayOfWeek;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Feeds PrimitivizedHashSets with values of several types and prints what
 * they hold, whether they still hold their values as bits, and the results
 * of contains and remove.
 */
public class PrimitivizedHashSetExample
    {
    public static void main(String[] asArg)
        {
        // longs that need a wider encoding as they come, with a null
        show("longs", Arrays.asList(1L, 1000L, null, -5L, Long.MAX_VALUE), 1000L, 7L);

        // strings of 7-bit, then 8-bit characters, with a null
        show("strings", Arrays.asList("ab", "abcdefgh", null, "\u00e9t\u00e9"), "abcdefgh", "abc");

        show("enum", Arrays.asList(DayOfWeek.MONDAY, DayOfWeek.FRIDAY, null), DayOfWeek.FRIDAY, DayOfWeek.SUNDAY);

        show("dates", Arrays.asList(new Date(0L), new Date(86_400_000L)), new Date(0L), new Date(172_800_000L));

        // a mix of types: the set falls back to holding objects
        show("mixed", Arrays.asList(1L, "x", DayOfWeek.MONDAY), "x", 2L);
        }

    /**
     * Add the values to a new set, then print it, test for one value that is
     * held and one that is not, and remove the held value.
     *
     * @param sName     the name of the set
     * @param listValue the values to add
     * @param oHeld     a value that was added
     * @param oOther    a value that was not added
     */
    private static void show(String sName, List<?> listValue, Object oHeld, Object oOther)
        {
        PrimitivizedHashSet<Object> set = new PrimitivizedHashSet<>();
        set.addAll(listValue);

        System.out.println(sName + ": " + set + " (size " + set.size() + ", held as bits: " + set.isPrimitivized() + ")");
        System.out.println("  contains(" + oHeld + ") = " + set.contains(oHeld)
                + ", contains(" + oOther + ") = " + set.contains(oOther));
        System.out.println("  remove(" + oHeld + ") = " + set.remove(oHeld) + " -> " + set);
        }
    }
