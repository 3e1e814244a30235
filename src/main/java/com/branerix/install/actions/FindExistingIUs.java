package com.branerix.install.actions;

import com.branerix.install.InstallerAction;
import com.branerix.install.utils.InstallableUnits;
import com.branerix.install.utils.LogFile;

import java.io.File;

/**
 * Reads the installable units that an earlier installation recorded in the install dir
 * (RECORD_FILE, in the format of the unit list); empty when none.
 */
public class FindExistingIUs extends InstallerAction
{
    public static final String RECORD_FILE = "InstalledUnits.xml";

    /**
     * Static so the list can be read through getExistingIUs after the action ran; it is empty
     * until install() finds a record.
     */
    private static InstallableUnits m_ExistingIUs = new InstallableUnits();

    public static InstallableUnits getExistingIUs()
    {
        return m_ExistingIUs;
    }

    @Override
    public void install() throws Exception
    {
        // The same path the start writes the unit list to after a successful install, so this
        // reads what the previous run left.
        String strRecordFile = m_support.substitute("BI_USER_INSTALL_DIR") + File.separator + RECORD_FILE;
        // No record keeps the empty list instead of failing.
        if (new File(strRecordFile).isFile())
            m_ExistingIUs = FindIUs.readIUs(strRecordFile);
        else
            LogFile.Log("No earlier installation recorded in " + strRecordFile, 0);
    }

    @Override
    public void uninstall() throws Exception
    {
    }

    @Override
    public boolean skip()
    {
        return false;
    }
}
