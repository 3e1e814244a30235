/*
 * Opens a zip file once and extracts all its entries below a target folder. The path of every
 * written file is added to the installed-files Vector handed to the constructor, which the caller
 * owns and later saves. Call extract, then closeArchiveFile to release the zip.
 */
package com.branerix.install.utils;

import com.branerix.install.InstallerSupport;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a zip file and records every file that it extracts.
 */
public class Unpack
{
    private ZipFile m_ZipFile;
    private Vector<String> m_InstalledFiles;

    public Unpack(InstallerSupport support, String strZipFile, Vector<String> installedFiles) throws Exception
    {
        LogFile.Log("Open zip file " + strZipFile, 0);
        m_ZipFile = new ZipFile(strZipFile);
        m_InstalledFiles = installedFiles;
    }

    // extracts every entry under strDestDir; keeps an existing file whose entry name is a key of notOverwriteFiles
    public void extract(InstallerSupport support, String strDestDir, Hashtable notOverwriteFiles, String strProductKey) throws Exception
    {
        int iCount = 0;
        Enumeration<? extends ZipEntry> entries = m_ZipFile.entries();
        while (entries.hasMoreElements())
        {
            ZipEntry entry = entries.nextElement();
            // Entry names use '/', so they are mapped to the platform separator before being
            // resolved and looked up in notOverwriteFiles.
            String strName = GeneralUtils.fixFileName(entry.getName());
            File file = new File(strDestDir, strName);
            if (entry.isDirectory())
            {
                file.mkdirs();
                continue;
            }
            // A kept file is not added to the installed files, so removing the installed files
            // leaves it in place.
            if (file.exists() && notOverwriteFiles.containsKey(strName))
            {
                LogFile.Log("Keep existing " + file, 0);
                continue;
            }
            // Parent folders are created here too, since a zip need not hold folder entries.
            file.getParentFile().mkdirs();
            try (InputStream input = m_ZipFile.getInputStream(entry))
            {
                Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Files.copy gives no execute bit, so shell scripts are made executable for all users.
            if (!GeneralUtils.isWindows() && strName.endsWith(".sh"))
                file.setExecutable(true, false);
            GeneralUtils.addToVectorIfNotExists(m_InstalledFiles, file.getPath());
            iCount++;
        }
        LogFile.Log(iCount + " files extracted to " + strDestDir, 0);
    }

    public void closeArchiveFile() throws Exception
    {
        m_ZipFile.close();
        LogFile.Log("Zip file " + m_ZipFile.getName() + " closed", 0);
    }
}
