/*
 * Entry point of a command-line installer: it checks the two arguments, loads the variables file
 * into one InstallerSupport and runs a fixed chain of actions against it, in order. Install runs
 * FindIUs, then FindExistingIUs, then InstallTomcatAction; uninstall runs only
 * InstallTomcatAction. Each action gets the shared support before skip() is asked. The first
 * exception from any step is logged and ends the run with exit code 1. After the actions, install
 * copies the unit list into the install dir as the record file, and uninstall deletes that file.
 */
package com.branerix.install;

import com.branerix.install.actions.FindExistingIUs;
import com.branerix.install.actions.FindIUs;
import com.branerix.install.tomcat.InstallTomcatAction;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.LogFile;

import java.io.File;

/**
 * The start: java -jar install-tomcat.jar install|uninstall <variables file>
 */
public class Installer
{
    public static void main(String[] args)
    {
        if (args.length != 2 || !(args[0].equals("install") || args[0].equals("uninstall")))
        {
            System.err.println("Usage: java -jar install-tomcat.jar install|uninstall <variables file>");
            // Exit code 2 marks a usage error, apart from exit code 1 for a failed run.
            System.exit(2);
        }
        boolean bInstall = args[0].equals("install");
        try
        {
            LogFile.Log("Start " + args[0] + " with " + args[1], 0);
            InstallerSupport support = new InstallerSupport(args[1]);
            InstallerAction[] actions;
            if (bInstall)
                actions = new InstallerAction[] { new FindIUs(), new FindExistingIUs(), new InstallTomcatAction() };
            else
                actions = new InstallerAction[] { new InstallTomcatAction() };

            for (InstallerAction action : actions)
            {
                // Must come before skip(), install() and uninstall(), since actions reach the
                // installer variables only through m_support.
                action.m_support = support;
                if (action.skip())
                {
                    LogFile.Log("Skip " + action.getClass().getSimpleName(), 0);
                    continue;
                }
                LogFile.Log("Run " + action.getClass().getSimpleName(), 0);
                if (bInstall)
                    action.install();
                else
                    action.uninstall();
            }

            // The same path that FindExistingIUs reads on the next install, so the record written
            // here is what a later run finds.
            String strRecordFile = support.substitute("BI_USER_INSTALL_DIR") + File.separator + FindExistingIUs.RECORD_FILE;
            if (bInstall)
            {
                // Overwrites any older record, so the next install's FindExistingIUs sees the
                // units of this run.
                GeneralUtils.copyFile(support.substitute("BI_IU_LIST"), strRecordFile, true);
                LogFile.Log("Installed units recorded in " + strRecordFile, 0);
            }
            else if (!GeneralUtils.deleteFile(new File(strRecordFile), false))
            {
                LogFile.Log("Cannot delete " + strRecordFile, 30);
            }
            LogFile.Log(args[0] + " succeeded", 0);
            System.out.println(args[0] + " succeeded");
        }
        catch (Exception e)
        {
            LogFile.Log(args[0] + " failed: " + e.getMessage(), 10);
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
