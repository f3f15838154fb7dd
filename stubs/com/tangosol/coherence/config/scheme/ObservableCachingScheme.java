/*
 * Stand-in for the grid's core: com.tangosol.coherence.config.scheme.ObservableCachingScheme,
 * a scheme whose observable maps get the listeners it configures. None of
 * the stand-in's schemes is one: their maps are not observable.
 */
package com.tangosol.coherence.config.scheme;

import com.tangosol.coherence.config.builder.MapBuilder;
import com.tangosol.config.expression.ParameterResolver;

import java.util.Map;

/**
 * A {@link CachingScheme} that configures listeners on the maps it realizes.
 */
public interface ObservableCachingScheme
        extends CachingScheme
    {
    /**
     * Add the configured listeners to the map, which must be an observable
     * map this scheme realized.
     *
     * @param map           the map
     * @param resolver      the resolver of the parameters in scope
     * @param dependencies  what the map was made for
     */
    public void establishMapListeners(Map map, ParameterResolver resolver, MapBuilder.Dependencies dependencies);
    }
