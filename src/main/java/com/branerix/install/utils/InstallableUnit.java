package com.branerix.install.utils;

import java.util.Properties;

/**
 * An installable unit of the product: its properties by name (Key, Name, Version, Type, Dir).
 */
public class InstallableUnit extends Properties
{
    /**
     * Absent properties read as "", while getProperty() called directly gives null.
     */
    public String getName()
    {
        return getProperty("Name", "");
    }

    public String getVersion()
    {
        return getProperty("Version", "");
    }

    public String getType()
    {
        return getProperty("Type", "");
    }
}
