/*
 * Installer-level helpers built on GeneralUtils: label lookup from a labels resource bundle,
 * reading and saving the list of installed files, copying a product folder by its copy list,
 * language files, Windows service batch files, rollback and abort. The installed-files Vector is
 * the shared record. Copy steps add to it, saveInstalledFiles writes it one path a line, and
 * readInstalledFiles loads it back. removeInstalledFiles and rollback delete the paths it lists.
 */
package com.branerix.install.utils;

import com.branerix.install.InstallerSupport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

public class InstallerUtils
{
    // the list of files, one path a line relative to the source folder, that copyFilesFromCopyList copies
    private static final String COPY_LIST = "CopyList.txt";

    // the text of a label from labels.properties, the key itself when it holds none
    public static String getLabel(InstallerSupport support, String strKey)
    {
        try
        {
            // The bundle is looked up for the default locale on the class path; a missing bundle
            // also throws MissingResourceException and falls back to the key.
            return ResourceBundle.getBundle("labels").getString(strKey);
        }
        catch (MissingResourceException e)
        {
            return strKey;
        }
    }

    public static String getLabel1(InstallerSupport support, String strKey, String strArg)
    {
        // MessageFormat fills {0}: a label "Copy {0}" with strArg "a.txt" gives "Copy a.txt".
        return getLabeln(support, strKey, new String[] { strArg });
    }

    public static String getLabeln(InstallerSupport support, String strKey, String[] args)
    {
        // Single quotes in the label text act as MessageFormat quoting characters.
        return MessageFormat.format(getLabel(support, strKey), (Object[])args);
    }

    // one path a line; a missing file reads as none
    public static void readInstalledFiles(String strFile, Vector<String> installedFiles) throws IOException
    {
        File file = new File(strFile);
        if (!file.isFile())
        {
            LogFile.Log("No installed files listed in " + strFile, 0);
            return;
        }
        for (String strLine : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
        {
            // Blank lines are skipped and duplicates dropped, so a path already in installedFiles
            // is kept once.
            if (!strLine.equals(""))
                GeneralUtils.addToVectorIfNotExists(installedFiles, strLine);
        }
        LogFile.Log(installedFiles.size() + " installed files read from " + strFile, 0);
    }

    public static void saveInstalledFiles(String strFile, Vector<String> installedFiles) throws IOException
    {
        new File(strFile).getParentFile().mkdirs();
        // Writes each path on its own line, replacing any existing file.
        Files.write(new File(strFile).toPath(), installedFiles, StandardCharsets.UTF_8);
        LogFile.Log(installedFiles.size() + " installed files saved in " + strFile, 0);
    }

    // copies each path of the copy list in strSrcDir to the same path under strDestDir, recording it
    public static void copyFilesFromCopyList(InstallerSupport support, String strSrcDir, String strDestDir, Vector<String> installedFiles) throws IOException
    {
        LogFile.Log("Copy the files listed in " + strSrcDir + File.separator + COPY_LIST + " to " + strDestDir, 0);
        // Lines may use either slash; surrounding spaces are trimmed and blank lines skipped.
        for (String strLine : Files.readAllLines(new File(strSrcDir, COPY_LIST).toPath(), StandardCharsets.UTF_8))
        {
            String strPath = GeneralUtils.fixFileName(strLine.trim());
            if (strPath.equals(""))
                continue;
            String strTo = strDestDir + File.separator + strPath;
            // Each listed file must exist in strSrcDir, or copyFile throws and the copy stops
            // partway, with the earlier files already recorded.
            GeneralUtils.copyFile(strSrcDir + File.separator + strPath, strTo, true);
            // The destination path is recorded so that rollback and removeInstalledFiles delete
            // exactly these files.
            GeneralUtils.addToVectorIfNotExists(installedFiles, strTo);
        }
    }

    // the files of the installer language's folder in strSrcDir, when there is one
    public static void installLanguage(InstallerSupport support, String strSrcDir, String strDestDir) throws IOException
    {
        // The folder is named by the language code of the default locale, for example "de" for
        // German.
        String strLanguageDir = strSrcDir + File.separator + Locale.getDefault().getLanguage();
        if (new File(strLanguageDir).isDirectory())
            copyAllFilesAndFolders(support, strLanguageDir, strDestDir, true);
        else
            LogFile.Log("No language folder " + strLanguageDir, 0);
    }

    public static boolean isWindows_x64(InstallerSupport support)
    {
        return GeneralUtils.isWindows() && System.getProperty("os.arch").contains("64");
    }

    // runs <strAction>Service.bat in strBatDir: "Stop" or "uninstallTomcat"
    public static void handleService(InstallerSupport support, String strBatDir, String strServiceName, String strAction) throws Exception
    {
        String strBatchFile = strBatDir + File.separator + strAction + "Service.bat";
        LogFile.Log(strAction + " service " + strServiceName + " with " + strBatchFile, 0);
        // Waits with no time limit for the batch file to finish.
        GeneralUtils.executeCmd("cmd /c \"" + strBatchFile + "\"", null, new File(strBatDir), true, 0);
    }

    // removes what was installed and puts the backup back when there is one
    public static void rollback(String strTomcatDir, String strBackupDir, Vector<String> installedFiles) throws IOException
    {
        LogFile.Log("Roll back the installation in " + strTomcatDir, 30);
        // Only listed files are removed, so files a user added stay; folders left empty are then
        // cleared before the backup is copied over.
        removeInstalledFiles(installedFiles, "", true);
        GeneralUtils.removeAllEmptyFolders(strTomcatDir, false);
        if (new File(strBackupDir).isDirectory())
        {
            LogFile.Log("Restore " + strTomcatDir + " from " + strBackupDir, 0);
            // Overwrites, so files from the failed install with the same names are replaced by the
            // backup's copies.
            copyAllFilesAndFolders(null, strBackupDir, strTomcatDir, true);
        }
    }

    // logs the message and throws, so that the failed action ends the run
    public static void abort(InstallerSupport support, String strMessage, Exception e) throws Exception
    {
        LogFile.Log("Abort: " + strMessage, 10, e == null ? null : e.getStackTrace());
        // Wraps e as the cause; Installer prints only the message.
        throw new Exception(strMessage, e);
    }

    public static void renameFile(InstallerSupport support, String strFrom, String strTo) throws IOException
    {
        File to = new File(strTo);
        to.getParentFile().mkdirs();
        // renameTo reports failure only by returning false, so that result is turned into an
        // IOException here.
        if (!new File(strFrom).renameTo(to))
            throw new IOException("Cannot rename " + strFrom + " to " + strTo);
        LogFile.Log("Renamed " + strFrom + " to " + strTo, 0);
    }

    public static void copyAllFilesAndFolders(InstallerSupport support, String strFrom, String strTo, boolean bOverwrite) throws IOException
    {
        // Null when strFrom is missing or not a folder; then nothing is copied and strTo is not
        // created.
        File[] children = new File(strFrom).listFiles();
        if (children == null)
            return;
        new File(strTo).mkdirs();
        for (File child : children)
        {
            String strChildTo = strTo + File.separator + child.getName();
            // Recurses into subfolders; with bOverwrite false, any file already at the target is
            // kept.
            if (child.isDirectory())
                copyAllFilesAndFolders(support, child.getPath(), strChildTo, bOverwrite);
            else
                GeneralUtils.copyFile(child.getPath(), strChildTo, bOverwrite);
        }
    }

    public static void ShowMessage(InstallerSupport support, String strTitle, String strMessage)
    {
        LogFile.Log(strTitle + ": " + strMessage, 0);
        System.out.println(strTitle + ": " + strMessage);
    }

    public static void removeInstalledFiles(Vector<String> installedFiles, String strProductKey, boolean bLog)
    {
        for (String strFile : installedFiles)
        {
            // A folder in the list is only deleted when it is empty; a failed deletion is logged
            // and the loop goes on.
            if (!GeneralUtils.deleteFile(new File(strFile), false))
                LogFile.Log("Cannot delete " + strFile, 30);
        }
        LogFile.Log(installedFiles.size() + " installed files removed", 0);
    }
}
