package com.branerix.install;

/**
 * One step of an installation. The start sets m_support and runs the action only when skip() is false.
 */
public abstract class InstallerAction
{
    /**
     * Null until the start sets it, just before skip() is called.
     */
    protected InstallerSupport m_support;

    public abstract void install() throws Exception;

    public abstract void uninstall() throws Exception;

    public abstract boolean skip();
}
