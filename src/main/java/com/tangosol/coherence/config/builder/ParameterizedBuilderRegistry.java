package com.tangosol.coherence.config.builder;

import com.oracle.coherence.common.base.Disposable;

/**
 * A {@link ParameterizedBuilderRegistry} is a registry for {@link ParameterizedBuilder}s
 * of various types.
 */
public interface ParameterizedBuilderRegistry
        extends Disposable, Iterable<ParameterizedBuilderRegistry.Registration>
{
    /**
     * Return a {@link ParameterizedBuilder} for the specified class that has the name with the
     * {@link #DEFAULT_NAME} name, or <code>null</code> if not found.
     *
     * @param clzInstance  the class to find the {@link ParameterizedBuilder}
     * @param <T> the type of the class
     *
     * @return a {@link ParameterizedBuilder} for the specified class that has the name with the
     *         {@link #DEFAULT_NAME} name, or <code>null</code> if not found
     */
    public <T> ParameterizedBuilder<T> getBuilder(Class<T> clzInstance);

    /**
     * Return the {@link ParameterizedBuilder} for the specified class, or <code>null</code> if not
     * found.
     *
     * @param clzInstance  the class to find the {@link ParameterizedBuilder}
     * @param sBuilderName  the name of the builder
     * @param <T> the type of the class
     *
     * @return a {@link ParameterizedBuilder} or <code>null</code>
     */
    public <T> ParameterizedBuilder<T> getBuilder(Class<T> clzInstance, String sBuilderName);

    /**
     * Register the specified builder for the specified class using the {@link #DEFAULT_NAME} name.
     *
     * @param clzInstance       the class for which the {@link ParameterizedBuilder} is being registered
     * @param bldr              the {@link ParameterizedBuilder} for the instances of clzInstance
     * @param <T>               the type of the class
     *
     * @return the name by which the {@link ParameterizedBuilder} can be retrieved
     *
     * @throws IllegalArgumentException  if the specified {@link ParameterizedBuilder} cannot be
     *                                  registered because it is already present in the registry or
     *                                  the {@link ParameterizedBuilderRegistry} does not have the
     *                                  specified {@link ParameterizedBuilder} registered and is
     *                                  locked
     */
    public <T> String registerBuilder(Class<T> clzInstance, ParameterizedBuilder<? extends T>
            bldr) throws IllegalArgumentException;

    /**
     * Register the specified builder for the specified class.
     *
     * @param clzInstance               the class for which the {@link ParameterizedBuilder} is being
     *                                  registered
     * @param sName                     the name by which the instances of clzInstance can be retrieved
     * @param bldr                      the builder for the instances of clzInstance
     * @param <T>                       the type of the class
     *
     * @return the name by which the {@link ParameterizedBuilder} can be retrieved
     *
     * @throws IllegalArgumentException  if the specified {@link ParameterizedBuilder} cannot be
     *                                  registered because it is already present in the registry or
     *                                  the {@link ParameterizedBuilderRegistry} does not have the
     *                                  specified {@link ParameterizedBuilder} registered and is
     *                                  locked
     */
    public <T> String registerBuilder(Class<T> clzInstance, String sName,
                                      ParameterizedBuilder<? extends T> bldr)
            throws IllegalArgumentException;

    /**
     * A {@link Registration} represents a registered builder.
     *
     * @param <T> the type of object that this {@link Registration}'s builder is responsible for creating
     */
    public static interface Registration<T>
    {
        /**
         * Return the name the builder was registered under. Registrations made without an explicit
         * name use DEFAULT_NAME.
         */
        public String getName();

        /**
         * Return the class the builder was registered for. The class and the name together
         * identify this registration.
         */
        public Class<T> getInstanceClass();

        /**
         * Return the registered builder. Its type parameter matches the instance class, even
         * though registerBuilder accepts builders of a subtype.
         */
        public ParameterizedBuilder<T> getBuilder();
    }

    /**
     * The default name for registered parameterized builders
     */
    public static final String DEFAULT_NAME = "default";
}
