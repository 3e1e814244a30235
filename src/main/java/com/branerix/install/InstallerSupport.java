package com.branerix.install;

import com.branerix.install.utils.LogFile;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The installer's services for actions: the installer variables, read from a variables file
 * (Java properties), and the progress text of a console installer.
 */
public class InstallerSupport
{
    private Properties m_Variables = new Properties();

    public InstallerSupport(String strVariablesFile) throws IOException
    {
        LogFile.Log("Read installer variables from " + strVariablesFile, 0);
        // Properties.load on a stream reads ISO 8859-1 and treats a backslash as an escape.
        try (InputStream input = new FileInputStream(strVariablesFile))
        {
            m_Variables.load(input);
        }
    }

    /**
     * An unknown variable gives "", never null, so callers build paths from the result without
     * checks.
     */
    public String substitute(String strName)
    {
        return m_Variables.getProperty(strName, "");
    }

    public void setProgressStatusText(String strText)
    {
        // Null or empty texts print nothing.
        if (strText != null && !strText.equals(""))
        {
            System.out.println(strText);
        }
    }
}
