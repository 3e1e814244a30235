/*
 * Static helpers used across the installer for platform checks, path fixing, removing and copying
 * files and folders, running external commands with their output in the log, and creating
 * shortcuts. Command output is drained by daemon threads from logOutput, which executeCmd,
 * serviceExists and CreateShortcut share. Deletions go through deleteFile, which reports whether
 * the path is gone instead of throwing, so the tree removers keep going past failures.
 */
package com.branerix.install.utils;

import com.branerix.install.InstallerSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class GeneralUtils
{
    public static boolean isWindows()
    {
        // Decided from the prefix of the os.name system property; shortcut formats, service
        // queries and shortcut creation all branch on it.
        return System.getProperty("os.name").startsWith("Windows");
    }

    // both slashes to the platform's
    public static String fixFileName(String strFileName)
    {
        // Both slash kinds are mapped, so "a/b\c" becomes "a/b/c" on Unix and "a\b\c" on Windows;
        // zip entry names and copy-list lines pass through here.
        return strFileName.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    public static String endLine()
    {
        return System.lineSeparator();
    }

    // the whole tree; links are removed, not followed
    public static void removeAllFilesAndFolders(String strPath, boolean bLog)
    {
        LogFile.Log("Remove " + strPath, 0);
        removeTree(new File(strPath).toPath());
    }

    private static void removeTree(Path path)
    {
        // Links to folders are not descended into, so removal never reaches outside strPath;
        // listFiles returns null for an unreadable folder, which is then only deleted if possible.
        File[] children = Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) ? path.toFile().listFiles() : null;
        if (children != null)
        {
            for (File child : children)
                removeTree(child.toPath());
        }
        // Runs after the children are gone, because a folder must be empty to be deleted; failures
        // are logged inside deleteFile and the walk continues.
        deleteFile(path.toFile(), false);
    }

    // the empty folders under and including strPath; false when one cannot be removed
    public static boolean removeAllEmptyFolders(String strPath, boolean bLog)
    {
        File dir = new File(strPath);
        // Children are listed before the type check, but the result is only used once the path is
        // known to be a real folder and not a link.
        File[] children = dir.listFiles();
        if (!Files.isDirectory(dir.toPath(), LinkOption.NOFOLLOW_LINKS) || children == null)
            return true;
        boolean bRetVal = true;
        for (File child : children)
        {
            // The &= keeps false once any subfolder fails, while every child is still visited.
            bRetVal &= removeAllEmptyFolders(child.getPath(), bLog);
        }
        // Listed again after the recursion, since removing empty subfolders may have emptied this
        // folder; a folder still holding any file is kept.
        String[] rest = dir.list();
        if (rest != null && rest.length == 0)
        {
            LogFile.Log("Remove empty folder " + strPath, 0);
            if (!dir.delete())
            {
                LogFile.Log("Cannot remove " + strPath, 30);
                bRetVal = false;
            }
        }
        return bRetVal;
    }

    // true when the file is gone afterwards; a link is deleted even when its target is gone
    public static boolean deleteFile(File file, boolean bLog)
    {
        try
        {
            // An IOException, such as one for a non-empty folder, is logged and not thrown.
            Files.deleteIfExists(file.toPath());
        }
        catch (IOException e)
        {
            LogFile.Log("Cannot delete " + file + ": " + e, 30);
        }
        // NOFOLLOW_LINKS checks the link itself, so a dangling link still counts as present until
        // it is deleted.
        return !Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    public static void copyFile(String strFrom, String strTo, boolean bOverwrite) throws IOException
    {
        // A missing source throws even when the target exists, so callers learn when a source
        // folder is incomplete.
        if (!new File(strFrom).isFile())
            throw new FileNotFoundException(strFrom + " not found");
        File to = new File(strTo);
        if (to.exists() && !bOverwrite)
        {
            LogFile.Log("Keep existing " + strTo, 0);
            return;
        }
        // Creates missing parent folders so a copy into a fresh tree works; getParentFile is null
        // for a bare file name.
        if (to.getParentFile() != null)
            to.getParentFile().mkdirs();
        // REPLACE_EXISTING is needed because the earlier check only stops an overwrite when
        // bOverwrite is false.
        Files.copy(Paths.get(strFrom), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        LogFile.Log("Copied " + strFrom + " to " + strTo, 0);
    }

    public static void addToVectorIfNotExists(Vector<String> vector, String strValue)
    {
        if (!vector.contains(strValue))
            vector.add(strValue);
    }

    // runs the command, its output into the log; waits when asked, at most lWaitTime ms when that is above 0
    public static void executeCmd(String strCmd, String[] env, File dir, boolean bWaitFor, long lWaitTime) throws Exception
    {
        LogFile.Log("Execute " + strCmd, 0);
        // Runtime.exec splits strCmd at whitespace into the program and its arguments.
        Process process = Runtime.getRuntime().exec(strCmd, env, dir);
        // Both streams are drained at the same time, so a command that writes a lot cannot block
        // on a full pipe.
        Thread output = logOutput(process.getInputStream());
        Thread errors = logOutput(process.getErrorStream());
        if (!bWaitFor)
            return;
        if (lWaitTime > 0)
        {
            if (!process.waitFor(lWaitTime, TimeUnit.MILLISECONDS))
            {
                LogFile.Log("Still running after " + lWaitTime + " ms: " + strCmd, 30);
                // On timeout the process is left running and its output threads keep logging; no
                // exit code is logged.
                return;
            }
        }
        else
            process.waitFor();
        // Joined after waitFor so that all output is in the log before the exit code line.
        output.join();
        errors.join();
        LogFile.Log("Exit code " + process.exitValue() + ": " + strCmd, 0);
    }

    private static Thread logOutput(InputStream input)
    {
        Thread thread = new Thread(() ->
        {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8)))
            {
                for (String strLine = reader.readLine(); strLine != null; strLine = reader.readLine())
                    LogFile.Log("  " + strLine, 0);
            }
            catch (IOException e)
            {
                LogFile.Log("Cannot read command output: " + e.getMessage(), 30);
            }
        });
        // Daemon threads do not keep the JVM alive if a command never closes its output.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    // Windows service query
    public static boolean serviceExists(String strName, InstallerSupport support) throws Exception
    {
        if (!isWindows() || strName.equals(""))
            return false;
        // sc query exits with 0 only when the service is known; stderr is merged, so one thread
        // drains everything.
        Process process = new ProcessBuilder("sc", "query", strName).redirectErrorStream(true).start();
        logOutput(process.getInputStream());
        boolean bExists = process.waitFor() == 0;
        LogFile.Log("Service " + strName + (bExists ? " exists" : " does not exist"), 0);
        return bExists;
    }

    // a .url file on Windows, a .lnk (desktop entry of type Link) elsewhere
    public static void CreateInternetShortcut(String strFile, String strUrl, String strIcon)
    {
        String strText;
        if (isWindows())
        {
            strFile += ".url";
            // The .url text uses the platform line separator, while the other branch always uses
            // \n.
            strText = "[InternetShortcut]" + endLine() + "URL=" + strUrl + endLine() + "IconFile=" + strIcon + endLine() + "IconIndex=0" + endLine();
        }
        else
        {
            strFile += ".lnk";
            // Name comes from the file name including the .lnk suffix, since the suffix was
            // appended first.
            strText = "[Desktop Entry]\nType=Link\nName=" + new File(strFile).getName() + "\nURL=" + strUrl + "\nIcon=" + strIcon + "\n";
        }
        try
        {
            Files.write(Paths.get(strFile), strText.getBytes(StandardCharsets.UTF_8));
            LogFile.Log("Internet shortcut " + strFile + " to " + strUrl + " created", 0);
        }
        catch (IOException e)
        {
            LogFile.Log("Cannot create " + strFile + ": " + e, 20);
        }
    }

    // a shortcut strLinkFile to strTarget: a .lnk made by the Windows shell on Windows, a symbolic link elsewhere
    public static void CreateShortcut(String strResourcesDir, String strLinkFile, String strType, String strTarget, String strWorkDir,
                                      String strShow, String strIcon, String strArguments, String strDescription, String strHotKey)
    {
        // An existing link is removed first, because createSymbolicLink fails when the path
        // already exists.
        deleteFile(new File(strLinkFile), false);
        try
        {
            if (isWindows())
            {
                String strScript = "$s=(New-Object -ComObject WScript.Shell).CreateShortcut('" + strLinkFile + "');$s.TargetPath='" + strTarget
                        + "';$s.WorkingDirectory='" + strWorkDir + "';$s.IconLocation='" + strIcon + "';$s.Save()";
                Process process = new ProcessBuilder("powershell", "-NoProfile", "-Command", strScript).redirectErrorStream(true).start();
                // The output thread is joined before waitFor so the PowerShell messages are logged
                // in full.
                logOutput(process.getInputStream()).join();
                process.waitFor();
            }
            else
                Files.createSymbolicLink(Paths.get(strLinkFile), Paths.get(strTarget));
            LogFile.Log("Shortcut " + strLinkFile + " to " + strTarget + " created", 0);
        }
        catch (Exception e)
        {
            // Failures are logged as errors and not thrown, so a shortcut that cannot be made
            // never ends an installation.
            LogFile.Log("Cannot create shortcut " + strLinkFile + ": " + e, 20);
        }
    }
}
