/*
 * Stand-in for the grid's core: com.tangosol.util.ConverterCollections, views
 * of collections whose contents pass through Converters.
 */
package com.tangosol.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Views of collections that convert their contents.
 */
public abstract class ConverterCollections
    {
    // ----- inner class: ConverterMap --------------------------------------

    /**
     * A view of a map whose keys and values are converted "up" (from the
     * underlying map's form) when read and "down" (to it) when written or
     * looked up.
     *
     * @param <FK>  the type of the underlying keys
     * @param <TK>  the type of the view's keys
     * @param <FV>  the type of the underlying values
     * @param <TV>  the type of the view's values
     */
    public static class ConverterMap<FK, TK, FV, TV>
            extends AbstractMap<TK, TV>
        {
        /**
         * Construct a ConverterMap.
         *
         * @param map            the underlying map
         * @param convKeyUp      converts an underlying key to a view key
         * @param convKeyDown    converts a view key to an underlying key
         * @param convValueUp    converts an underlying value to a view value
         * @param convValueDown  converts a view value to an underlying value
         */
        public ConverterMap(Map<FK, FV> map, Converter<FK, TK> convKeyUp, Converter<TK, FK> convKeyDown,
                Converter<FV, TV> convValueUp, Converter<TV, FV> convValueDown)
            {
            f_map           = map;
            f_convKeyUp     = convKeyUp;
            f_convKeyDown   = convKeyDown;
            f_convValueUp   = convValueUp;
            f_convValueDown = convValueDown;
            }

        @Override
        @SuppressWarnings("unchecked")
        public TV get(Object oKey)
            {
            FV value = f_map.get(f_convKeyDown.convert((TK) oKey));
            return value == null ? null : f_convValueUp.convert(value);
            }

        @Override
        @SuppressWarnings("unchecked")
        public boolean containsKey(Object oKey)
            {
            return f_map.containsKey(f_convKeyDown.convert((TK) oKey));
            }

        @Override
        public TV put(TK key, TV value)
            {
            FV valueOld = f_map.put(f_convKeyDown.convert(key), f_convValueDown.convert(value));
            return valueOld == null ? null : f_convValueUp.convert(valueOld);
            }

        @Override
        @SuppressWarnings("unchecked")
        public TV remove(Object oKey)
            {
            FV valueOld = f_map.remove(f_convKeyDown.convert((TK) oKey));
            return valueOld == null ? null : f_convValueUp.convert(valueOld);
            }

        @Override
        public int size()
            {
            return f_map.size();
            }

        @Override
        public void clear()
            {
            f_map.clear();
            }

        @Override
        public Set<Map.Entry<TK, TV>> entrySet()
            {
            return new AbstractSet<Map.Entry<TK, TV>>()
                {
                @Override
                public Iterator<Map.Entry<TK, TV>> iterator()
                    {
                    Iterator<Map.Entry<FK, FV>> iter = f_map.entrySet().iterator();
                    return new Iterator<Map.Entry<TK, TV>>()
                        {
                        @Override
                        public boolean hasNext()
                            {
                            return iter.hasNext();
                            }

                        @Override
                        public Map.Entry<TK, TV> next()
                            {
                            Map.Entry<FK, FV> entry = iter.next();
                            return new AbstractMap.SimpleEntry<TK, TV>(f_convKeyUp.convert(entry.getKey()),
                                    f_convValueUp.convert(entry.getValue()))
                                {
                                @Override
                                public TV setValue(TV value)
                                    {
                                    super.setValue(value);
                                    FV valueOld = entry.setValue(f_convValueDown.convert(value));
                                    return valueOld == null ? null : f_convValueUp.convert(valueOld);
                                    }
                                };
                            }

                        @Override
                        public void remove()
                            {
                            iter.remove();
                            }
                        };
                    }

                @Override
                public int size()
                    {
                    return f_map.size();
                    }

                @Override
                public void clear()
                    {
                    f_map.clear();
                    }
                };
            }

        // ----- data members -----------------------------------------------

        /**
         * The underlying map.
         */
        private final Map<FK, FV> f_map;

        /**
         * Converts an underlying key to a view key.
         */
        private final Converter<FK, TK> f_convKeyUp;

        /**
         * Converts a view key to an underlying key.
         */
        private final Converter<TK, FK> f_convKeyDown;

        /**
         * Converts an underlying value to a view value.
         */
        private final Converter<FV, TV> f_convValueUp;

        /**
         * Converts a view value to an underlying value.
         */
        private final Converter<TV, FV> f_convValueDown;
        }
    }
