package com.branerix.install.utils;

import java.util.Vector;

public class InstallableUnits extends Vector<InstallableUnit>
{
    // the first unit whose property has the value, else null
    public InstallableUnit containsValue(String strProperty, String strValue)
    {
        for (InstallableUnit iu : this)
        {
            // strValue.equals() means a unit without the property never matches; strValue itself
            // must not be null.
            if (strValue.equals(iu.getProperty(strProperty)))
                return iu;
        }
        return null;
    }

    // the property of the unit whose Key is strKey, else null
    public String getPropertyValueForKeyValue(String strKey, String strProperty)
    {
        // A missing unit is logged as a warning; callers get null both for a missing unit and for
        // a missing property.
        InstallableUnit iu = containsValue("Key", strKey);
        if (iu == null)
        {
            LogFile.Log("No installable unit with key " + strKey, 30);
            return null;
        }
        return iu.getProperty(strProperty);
    }
}
