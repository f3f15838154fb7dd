package com.tangosol.coherence.config.builder;

import com.tangosol.config.expression.ParameterResolver;
import com.tangosol.net.Cluster;
import com.tangosol.net.Service;
import com.tangosol.run.xml.XmlElement;

/**
 * The {@link ServiceBuilder} interface provides for the ability to build instances of a {@link Service}.
 */
public interface ServiceBuilder

{

    /**
     * Determine whether a running cluster is needed to build the service.
     *
     * @return true if a running cluster is needed
     */
    public boolean isRunningClusterNeeded();

    /**
     * Obtains the scope valid for this service builder.
     *
     * @return  the scope valid for this service builder
     */
    public String getScopeName();


    /**
     * Return the {@link XmlElement} definition used by the {@link ServiceBuilder} when building a {@link Service}.
     *
     * @return the {@link XmlElement} definition used by the {@link ServiceBuilder} when building a {@link Service}
     */
    @Deprecated
    public XmlElement getXml();


    /**
     * Set the {@link XmlElement} definition used by the {@link ServiceBuilder} when building a {@link Service}.
     *
     * @param xml  the {@link XmlElement} definition used by the {@link ServiceBuilder} when building a {@link Service}
     */
    @Deprecated
    public void setXml(XmlElement xml);


    /**
     * Construct (or reference an existing) {@link Service} using the underlying {@link XmlElement}.
     *
     * @param resolver the {@link ParameterResolver} to use to resolve the parameter values
     *          passed to the {@link Service}'s implementation.
     * @param loader   the {@link ClassLoader}
     * @param cluster  the {@link Cluster}
     *
     * @return the {@link Service} defined by the underlying {@link XmlElement}
     */
    public Service realizeService(ParameterResolver resolver, ClassLoader loader, Cluster cluster);

}
