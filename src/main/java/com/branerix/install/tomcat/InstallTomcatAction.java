/*
 * Installs, upgrades and uninstalls a Tomcat server as one installer step. Both install and
 * uninstall first call init, which fills the instance fields from m_support variables; every later
 * helper reads those fields. Install copies the staged files, patches the start/stop scripts,
 * stops or removes any running service, backs up an earlier install, and unpacks the Tomcat
 * archive. It then rewrites the ports in server.xml and the users in tomcat-users.xml, creates
 * shortcuts, and on a version change migrates the old configuration. The static m_InstalledFiles
 * vector collects every file written and is saved to the InstalledFiles list, which uninstall
 * reads back to delete selectively.
 */
package com.branerix.install.tomcat;

import com.branerix.install.InstallerAction;
import com.branerix.install.InstallerSupport;
import com.branerix.install.actions.FindExistingIUs;
import com.branerix.install.actions.FindIUs;
import com.branerix.install.utils.GeneralUtils;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallableUnits;
import com.branerix.install.utils.InstallerUtils;
import com.branerix.install.utils.InstallerXML;
import com.branerix.install.utils.LogFile;
import com.branerix.install.utils.Unpack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An installer action whose install and uninstall do all their work through m_support variable
 * substitution, the file helpers in GeneralUtils and InstallerUtils, and the log; any failure in
 * install is routed to handleException, and any failure in uninstall aborts through
 * InstallerUtils.abort.
 */
public class InstallTomcatAction extends InstallerAction
{
    /**
     * Archive name chosen in unzipTomcatFiles: the version plus ".zip", or the version plus
     * "-windows-x64.zip" on 64-bit Windows.
     */
    private String m_TomcatZipFile;
    /**
     * Name of the Tomcat folder under the destination directory, taken from TC_TOMCATVERSION; it
     * is also compared against the "apache-tomcat-" name built from an existing unit's version.
     */
    private String m_TomcatVersion;
    /**
     * Stays empty unless install finds an existing unit with key "Tomcat"; a non-empty value that
     * differs from m_TomcatVersion triggers the configuration migration and the renaming of the
     * old folder.
     */
    private String m_OldTomcatVersion = "";
    private String m_DestinationDirectory = "";
    /**
     * Built by init as <destination>/Backups/<version>_<product version>_<build number>;
     * createBackup fills it and handleException passes it to rollback.
     */
    private String m_BackupDir = "";
    /**
     * Same layout as m_BackupDir but for the old version; install renames the old Tomcat folder to
     * this path, and backupOldShortcuts writes its list file inside it.
     */
    private String m_BackupDirOld = "";
    private String m_HTTP_Port = "";
    private String m_AJP_Port = "";
    private String m_ShutDown_Port = "";
    private String m_RedirectPort = ""; //http redirect port

    private String m_ShortCutDir = "";
    /**
     * Set only when init finds a java executable under <java home>/jre/bin, otherwise left empty;
     * updateBatchFiles uses JDK home for JAVA_HOME when it is non-empty.
     */
    private String m_JDK_Home = "";
    private String m_JRE_Home = "";
    private String m_Java_Home = "";
    private String m_ProductKey = "";
    /**
     * Path to the ROOT webapp's favicon, used as the icon for every shortcut createShortcuts
     * makes.
     */
    protected String m_iconFile = "";
    protected String m_TomcatService = "";
    protected String m_TomcatDir = "";
    
    /**
     * Static and shared by all instances: readInstalledFiles fills it, and the copy, unpack,
     * script update and configuration copy steps add to it. saveInstalledFiles then persists it,
     * so it must hold every file written before that call.
     */
    private static Vector<String> m_InstalledFiles = new Vector<String>();

    public boolean skip()
    {
		return false;
    }

    /**
     * Reads every setting from m_support and derives the paths; install and uninstall call it
     * first because all other methods depend on these fields.
     */
    private void init()
    {
	m_DestinationDirectory = m_support.substitute("BI_USER_INSTALL_DIR");
	m_TomcatVersion         = m_support.substitute("TC_TOMCATVERSION");
	m_TomcatDir		= m_DestinationDirectory + File.separator + m_TomcatVersion;
	m_BackupDir		= m_DestinationDirectory + File.separator + "Backups" + File.separator + m_TomcatVersion + 
		  			"_" + m_support.substitute("BI_PRODUCT_VERSION_NUMBER") + "_" + m_support.substitute("BI_PRODUCT_BUILD_NUMBER");
	
	m_HTTP_Port             = m_support.substitute("TC_U_HTTP_PORT");
	m_ShutDown_Port         = m_support.substitute("TC_U_SHUTDOWN_PORT");
	m_AJP_Port              = m_support.substitute("TC_U_AJP_PORT");
	m_ShortCutDir		= m_support.substitute("BI_USER_SHORTCUTS");
	m_ProductKey            = m_support.substitute("BI_PRODUCT_KEY");
	
	m_Java_Home             = m_support.substitute("BI_JAVA_HOME");
	m_TomcatService         = m_support.substitute("TC_SERVICE_NAME");
	
	// Example: with BI_JAVA_HOME=/opt/java, the check looks for /opt/java/jre/bin/java (java.exe
	// on Windows). If it exists, JDK home is /opt/java and JRE home is /opt/java/jre; otherwise
	// JRE home is /opt/java and JDK home stays empty.
	String strJava_Jre       = m_Java_Home + File.separator + "jre";
	String strJavaExe       = strJava_Jre + File.separator + "bin" + File.separator + "java";
	if (GeneralUtils.isWindows())
	{		
	    strJavaExe += ".exe";
	}
	
	if (new File(strJavaExe).exists())
	{
	    m_JDK_Home = m_Java_Home;
	    m_JRE_Home = strJava_Jre; 
	}
	else
		m_JRE_Home = m_Java_Home;
	
	m_iconFile = GeneralUtils.fixFileName(m_DestinationDirectory + "/" + m_TomcatVersion + "/webapps/ROOT/favicon.ico");
    }

    /**
     * Runs the installation in a fixed order; any exception is passed to handleException, which
     * may roll back to m_BackupDir and then aborts.
     */
    @Override
    public void install() throws Exception
    {
	try
	{
	    init();
	    LogFile.Log("Init tomcat installation", 0);
	    LogFile.Log("Java home: " + m_Java_Home, 0);
	    
	    // The installed-files list lives inside the Tomcat folder itself, so it is found again by
	    // the next install or by uninstall.
	    String installedFiles = m_DestinationDirectory + File.separator + m_TomcatVersion + File.separator + "InstalledFiles";
            String strMessage = InstallerUtils.getLabel(m_support, "L_READ_INSTALLED_FILES");
	    m_support.setProgressStatusText(strMessage);
	    InstallerUtils.readInstalledFiles(installedFiles, m_InstalledFiles);
		
	    // Counted before anything is copied, so a non-zero size means an earlier install left
	    // files; this count later decides whether createBackup runs.
	    int installedFilesSize = m_InstalledFiles.size();
	    LogFile.Log("Number of existing installed files: " + installedFilesSize, 0);
		
	    // The staging directory is the "Dir" property of the unit keyed "Tomcat"; unzipTomcatFiles
	    // looks up the same value again.
	    String tomcatSourceDir = FindIUs.getIUs().getPropertyValueForKeyValue("Tomcat", "Dir");                  
	    InstallerUtils.copyFilesFromCopyList(m_support, tomcatSourceDir, m_TomcatDir, m_InstalledFiles);
	    LogFile.Log("Number of existing installed files: " + installedFilesSize, 0);
	       
	    InstallerUtils.installLanguage(m_support, tomcatSourceDir, m_TomcatDir);
	    // Runs after the copy step, so the scripts it patches are the freshly copied ones found in
	    // <Tomcat dir>/bin.
	    updateBatchFiles();
	    LogFile.Log("Batch files updated", 0);
		
	 // If Tomcat already exists and it is an old Tomcat installation, then stop the Tomcat service and de-install
	    InstallableUnits existingIUs = FindExistingIUs.getExistingIUs();
	    // If an earlier Tomcat unit exists, its service is removed under its own versioned folder
	    // name. If only other units exist, the service under the current version's folder is
	    // removed instead. If there are no existing units, no service is touched.
	    InstallableUnit iu = existingIUs.containsValue("Key", "Tomcat");
	    if (iu != null)
	    {
	        m_OldTomcatVersion = "apache-tomcat-" + iu.getVersion();
	        m_BackupDirOld = m_DestinationDirectory + File.separator + "Backups" + File.separator + m_OldTomcatVersion + 
	                "_" + m_support.substitute("BI_PRODUCT_VERSION_NUMBER") + "_" + m_support.substitute("BI_PRODUCT_BUILD_NUMBER");
	
	        LogFile.Log("Remove old Tomcat service", 0);
	    	removeTomcatService(m_DestinationDirectory, m_OldTomcatVersion, m_TomcatService, m_AJP_Port, m_support);
	    }
	    else if (existingIUs.size() > 0)
	    {
                LogFile.Log("Remove Tomcat service", 0);
                removeTomcatService(m_DestinationDirectory, m_TomcatVersion, m_TomcatService, m_AJP_Port, m_support);
	    }
			
	    // The backup copies the current Tomcat folder before the archive is unpacked over it, so a
	    // later rollback in handleException has the previous state to restore.
	    if (installedFilesSize != 0)
	    	createBackup();

	    // unpack Tomcat zip file
	    unzipTomcatFiles();
					
	    // Set port numbers
	    String serverXMLFile = GeneralUtils.fixFileName(m_DestinationDirectory + File.separator + m_TomcatVersion + File.separator + "conf/server.xml");
	    // Port rewriting must follow the unpack because server.xml comes out of the archive.
	    setPortNumbers(serverXMLFile);
			
	    // create tomcat-user.xml file
	    serverXMLFile = GeneralUtils.fixFileName(m_DestinationDirectory + File.separator + m_TomcatVersion + File.separator + "conf/tomcat-users.xml");
	    createTomcatUsersFile(serverXMLFile);
	    // Saved only after the unpack, the script updates and the users file, so the list holds
	    // everything written up to this point; files added later by copyCatalinaConf go only into
	    // the in-memory vector.
	    InstallerUtils.saveInstalledFiles(installedFiles, m_InstalledFiles);

	    // create shortcuts
	    createShortcuts();

	    // Migration runs only on a real version change; a reinstall of the same version skips it.
	    if (m_OldTomcatVersion != "" && !m_OldTomcatVersion.equals(m_TomcatVersion))
	    {
	    	// Runs after createTomcatUsersFile, so the old tomcat-users.xml it copies replaces the
	    	// one just generated.
	    	copyCatalinaConf();
  	
	        String oldTomcatDir = GeneralUtils.fixFileName(m_DestinationDirectory + File.separator + m_OldTomcatVersion);
	        String oldTomcatBackupDir = GeneralUtils.fixFileName(m_DestinationDirectory + File.separator + m_OldTomcatVersion + "_backup");
	        File oldTCBackupDir = new File(oldTomcatBackupDir);
	        // Both the old "<old version>_backup" folder and m_BackupDirOld are cleared first, so
	        // the rename below does not meet an existing target.
	        if (oldTCBackupDir.exists())
	        {
	            // Remove any existing *_backup for the old Tomcat version 
		    String strMsg = InstallerUtils.getLabel(m_support, "L_REMOVE_OLD_TOMCAT_BACKUP");
		    m_support.setProgressStatusText(strMsg);
		    GeneralUtils.removeAllFilesAndFolders(oldTomcatBackupDir, false);
	        }
	        oldTCBackupDir = new File(m_BackupDirOld);
	        if (oldTCBackupDir.exists())
	        {
	            // Remove any existing backup directory for the old Tomcat version
		    String strMsg = InstallerUtils.getLabel(m_support, "L_REMOVE_OLD_TOMCAT_BACKUP");
		    m_support.setProgressStatusText(strMsg);
		    GeneralUtils.removeAllFilesAndFolders(m_BackupDirOld, false);
	        }
	        
		// Moves the whole old Tomcat folder into the backup location; it is not deleted.
		InstallerUtils.renameFile(m_support, oldTomcatDir, m_BackupDirOld);
		 	                
		// Must follow the rename, because the shortcut list file is written inside m_BackupDirOld,
		// which exists only after the rename.
		backupOldShortcuts();
		LogFile.Log(oldTomcatDir + " renamed to " + m_BackupDirOld, 0);
		m_support.setProgressStatusText("");
	    }
	    LogFile.Log("Tomcat installed successfully", 0);
	}
	catch (Exception e)
	{
	    handleException(e);
	}
    }
    
    /**
     * Stops and removes the service, then deletes either the whole Tomcat folder or only the
     * listed files, then the backup folders and the shortcuts; any exception aborts with the
     * E_UNINSTALL message.
     */
    public void uninstall() throws Exception
    {
	    try
	    {
	    	init();
	    	LogFile.Log("Init tomcat uninstall", 0);
	    	LogFile.Log("Java home: " + m_Java_Home, 0);
	    	
	        String installedFiles = m_DestinationDirectory + File.separator + m_TomcatVersion + File.separator + "InstalledFiles";
	        
	        String tomcat_exe = m_DestinationDirectory + File.separator + m_TomcatVersion + File.separator + "bin" + File.separator + "tomcat6.exe";
	        // When bin/tomcat6.exe is absent, the method returns at once, so no service, file or
	        // shortcut is removed.
	        if (!new File(tomcat_exe).exists())
	        {
	        	return;
	        }
	        
	        // Get AJP port number from server.xml
	        String serverXMLFile = GeneralUtils.fixFileName(m_DestinationDirectory + "/" + m_TomcatVersion + "/conf/server.xml");
        	// The AJP port is read back from server.xml, which setPortNumbers wrote at install
        	// time, instead of from the TC_U_AJP_PORT variable.
        	m_AJP_Port = getPortNumber(serverXMLFile, "TC_AJP_PORT");
            String strMessage = InstallerUtils.getLabel(m_support, "L_REMOVE_TOMCAT_SERVICE");
	    m_support.setProgressStatusText(strMessage);
	        removeTomcatService(m_DestinationDirectory, m_TomcatVersion, m_TomcatService, m_AJP_Port, m_support);
	    m_support.setProgressStatusText("");
	        
	        String removeTMC = m_support.substitute("BI_U_UNINST_ALL");
			// "1" deletes the entire Tomcat folder. Any other value deletes only the files in the
			// InstalledFiles list and then the list file itself; a failed delete of the list is
			// only logged.
			if (removeTMC.equals("1"))
			{
			    strMessage = InstallerUtils.getLabel(m_support, "M_REMOVING_ALL");
			    m_support.setProgressStatusText(strMessage);
			    GeneralUtils.removeAllFilesAndFolders(GeneralUtils.fixFileName(m_TomcatDir), false);
		            m_support.setProgressStatusText("");
			}
			else
			{
			    strMessage = InstallerUtils.getLabel(m_support, "L_READ_INSTALLED_FILES");
			    m_support.setProgressStatusText(strMessage);
			    InstallerUtils.readInstalledFiles(installedFiles, m_InstalledFiles);
			    strMessage = InstallerUtils.getLabel(m_support, "M_REMOVING_ALL");
			    m_support.setProgressStatusText(strMessage);
			    InstallerUtils.removeInstalledFiles(m_InstalledFiles, m_ProductKey, true);
			    
			    m_InstalledFiles = null;
			    
			    File fileInstalled = new File(installedFiles);
		        if (fileInstalled.exists())
		        {
		            if (!fileInstalled.delete())
		            {
		                LogFile.Log("Cannot delete " + installedFiles, 30);
		            }
		        }
			}
                    
			// Accepts names that start with "apache-tomcat-" and end with "_backup", for example
			// "apache-tomcat-X_backup", so backup folders of every Tomcat version under the
			// destination are removed, not only the current one's.
			class BackupFilter implements FilenameFilter
	        {
	            @Override
	            public boolean accept(File dir, String name)
	            {
	            	if (name.startsWith("apache-tomcat-") && name.endsWith("_backup"))
	            		return true;
	            	else
	            		return false;
	            }
	        }
			String[] backUpDirs = new File(m_DestinationDirectory).list(new BackupFilter());
			strMessage = InstallerUtils.getLabel(m_support, "L_REMOVE_BACKUP");
			m_support.setProgressStatusText(strMessage);
			for (int i = 0; i < backUpDirs.length; i++)
			{
				GeneralUtils.removeAllFilesAndFolders(GeneralUtils.fixFileName(m_DestinationDirectory + File.separator + backUpDirs[i]), false);
			}			
			// After a selective removal, user-added files can keep folders alive; only the folders
			// that are left empty are deleted here.
			GeneralUtils.removeAllEmptyFolders(m_TomcatDir, false);
			m_support.setProgressStatusText("");
			removeShortcuts();
			LogFile.Log("Tomcat uninstalled successfully", 0);
	    }
	    catch (Exception e)
	    {
	        String strMessage = InstallerUtils.getLabel1(m_support, "E_UNINSTALL", "Tomcat");
	        LogFile.Log("Error uninstalling Tomcat", 20);
	        InstallerUtils.abort(m_support, strMessage + "; " + e.getMessage(), e);
	    }
    }
    
    /**
     * On Windows, delegates to stopTomcatWindows with the action "Stop". Elsewhere it runs
     * bin/shutdown.sh if that file exists and waits for it to finish. If the script is missing,
     * nothing happens. Errors are logged and rethrown.
     */
    public static void stopTomcat(String strDestDir, String strTomcatVersion, String strServiceName, String strAJP_Port, InstallerSupport support) throws Exception
    {
	try
	{
		if (GeneralUtils.isWindows())
		{
			stopTomcatWindows(strDestDir, strTomcatVersion, strServiceName, "Stop", strAJP_Port, support);
		}
		else
		{
			// stop Tomcat using shutdown.sh
		    String strStopScript = strDestDir + File.separator + strTomcatVersion + File.separator + "bin" + File.separator + "shutdown.sh";
		    if (new File(strStopScript).exists())
		    {
				LogFile.Log("Stop Tomcat. Command: " + strStopScript, 0);
				stopTomcat(strStopScript, true, 0, strAJP_Port, support);
		    }
	    }
	}
	catch (Exception e)
	{
	    LogFile.Log(e.getMessage(), 20);
	    throw e;
	}
    }
    
    
    /**
     * Same branching as stopTomcat, but on Windows it passes the action "uninstallTomcat" to the
     * service handler; on other systems it can only run shutdown.sh, so nothing is unregistered
     * there.
     */
    public static void removeTomcatService(String strDestDir, String strTomcatVersion, String strServiceName, String strAJP_Port, InstallerSupport support) throws Exception
    {
	try
	{
		if (GeneralUtils.isWindows())
		{
			stopTomcatWindows(strDestDir, strTomcatVersion, strServiceName, "uninstallTomcat", strAJP_Port, support);
		}
		else
		{
			// stop Tomcat using shutdown.sh
		    String strStopScript = strDestDir + File.separator + strTomcatVersion + File.separator + "bin" + File.separator + "shutdown.sh";
		    if (new File(strStopScript).exists())
		    {
				stopTomcat(strStopScript, true, 0, strAJP_Port, support);
		    }
	    }
	}
	catch (Exception e)
	{
	    LogFile.Log(e.getMessage(), 20);
	    throw e;
	}
    }
    
    /**
     * Picks the archive for the platform and extracts it into the destination directory, recording
     * the extracted files in m_InstalledFiles. It then deletes both possible archive names from
     * the Tomcat folder, whichever one was used.
     */
    private void unzipTomcatFiles() throws Exception
    {        
	    String tomcatSourceDir = FindIUs.getIUs().getPropertyValueForKeyValue("Tomcat", "Dir");
	    LogFile.Log("Tomcat directory: " + tomcatSourceDir, 0);
	    
	        m_TomcatZipFile = m_TomcatVersion + ".zip";
	
	    if (GeneralUtils.isWindows())
	    {
	        if (InstallerUtils.isWindows_x64(m_support))
	            m_TomcatZipFile = m_TomcatVersion + "-windows-x64.zip";
	    }
	    
	    // files which are  NOT to be overwritten for unconditioned copy
	    Hashtable notOverwriteFiles = new Hashtable();
	    notOverwriteFiles.put(GeneralUtils.fixFileName(m_TomcatVersion + "/LICENSE"), "1");
	    notOverwriteFiles.put(GeneralUtils.fixFileName(m_TomcatVersion + "/NOTICE"), "1");
	    notOverwriteFiles.put(GeneralUtils.fixFileName(m_TomcatVersion + "/RELEASE-NOTES"), "1");
	    notOverwriteFiles.put(GeneralUtils.fixFileName(m_TomcatVersion + "/webapps/ROOT/favicon.ico"), "1");
	    
	    String strMessage = InstallerUtils.getLabel1(m_support, "L_INSTALLING", m_TomcatZipFile);
	    m_support.setProgressStatusText(strMessage);
	        // The archive is expected inside the Tomcat folder, where the earlier copy step placed
	        // the staged files.
	        String fullZipName = m_TomcatDir + File.separator +  m_TomcatZipFile;
	    LogFile.Log("Extracting " + fullZipName + " to " + m_DestinationDirectory, 0);
	    
	        try
	        {
	            Unpack unpack = new Unpack(m_support, fullZipName, m_InstalledFiles);
		    unpack.extract(m_support, m_DestinationDirectory, notOverwriteFiles, m_ProductKey);
		    unpack.closeArchiveFile();
	        }
	        catch (Exception e)
	        {
	            LogFile.Log(e.getMessage(), 20);
	            throw e;
	        }
	        
	        // Both variants are attempted, so a leftover archive of the other platform is also
	        // removed; a missing file is only logged.
	        removeZipFile(m_TomcatDir + File.separator + m_TomcatVersion + ".zip");
	        removeZipFile(m_TomcatDir + File.separator + m_TomcatVersion + "-windows-x64.zip");
	        
	    LogFile.Log("Extraction succeeded", 0);
        LogFile.Log(GeneralUtils.endLine(), 0);
    }
    
    /**
     * Deletes one archive and never throws: a missing path or a failed delete produces only a log
     * line.
     */
    private void removeZipFile(String strZipFile)
    {    	
    	File file = new File(strZipFile);
		    		
		if (file.isFile())
    	{			
			String strMsg = InstallerUtils.getLabel1(m_support, "M_DELETING", strZipFile);
			m_support.setProgressStatusText(strMsg);
			if (!file.delete())
				LogFile.Log("Zip file cannot be deleted: " + strZipFile, 0);    		
    	}
    	else
    	{
        	LogFile.Log("Zip file is no file: " + strZipFile, 0);    		
    	}

    }
    
    /**
     * Does nothing unless <version>/bin exists. If the service is registered, the requested action
     * goes to handleService. Otherwise, if shutdownTomcat.bat exists, it writes a temporary
     * shutdown1.bat that changes into bin, calls that script and exits, runs it and deletes it.
     */
    private static void stopTomcatWindows(String strDestDir, String strTomcatVersion, String strServiceName, String strAction, String strAJP_Port, InstallerSupport support) throws Exception
    {
	    try
	    {
			String strBatDir = strDestDir + File.separator + strTomcatVersion + File.separator + "bin";
			File batDir = new File(strBatDir);
			if (batDir.exists())
			{
			    if (GeneralUtils.serviceExists(strServiceName, support))
			    {
			    	InstallerUtils.handleService(support, strBatDir, strServiceName, strAction);
			    }
			    else
			    {
			    	strBatDir = strDestDir + File.separator + strTomcatVersion + File.separator + "bin";
			    	if (new File(strBatDir + File.separator + "shutdownTomcat.bat").exists())
			    	{
						// invoke shutdownTomcat.bat using shutdown1.bat
			    		File batchDir = new File(strBatDir);
						batchDir.mkdirs();
						String strBatchFile = strBatDir + File.separator + "shutdown1.bat";
						FileWriter fileWriter = new FileWriter(strBatchFile);
						String strCommand = "cd " + strBatDir + GeneralUtils.endLine();
						strCommand += "call shutdownTomcat.bat" + GeneralUtils.endLine();
						fileWriter.write(strCommand + "exit" + GeneralUtils.endLine());
						fileWriter.close();
					
						File fileBat = new File(strBatchFile);
						if (fileBat.exists())
						{
						    // The batch path is quoted so a destination path containing spaces is
						    // passed to the command as one argument.
						    strCommand = "\"" + strBatchFile + "\"";
						    try
						    {
						    	// Failures of the temporary script are swallowed, so the caller
						    	// continues and the wrapper file is still deleted.
						    	stopTomcat(strCommand, true, 0, strAJP_Port, support);
						    }
						    catch (Exception e) {}
						    fileBat.delete();
						}
			    	}
			    }
			}
	    }
	    catch (IOException e)
	    {
	        LogFile.Log(e.getMessage(), 20);
	        throw e;
	    }	    
    }
    
    /**
     * Logs the command and hands it to executeCmd with the wait flag and wait time; the port and
     * support arguments are not used by this body.
     */
    private static void stopTomcat(String strCommand, boolean bWaitFor, long lWaitTime, String strAJP_Port, InstallerSupport support) throws Exception
    {    	
    	LogFile.Log("Stop Tomcat. Command: " + strCommand, 0);
    	GeneralUtils.executeCmd(strCommand, null, null, bWaitFor, lWaitTime);    	
    }

    /**
     * Returns a port from server.xml for TC_SHUTDOWN_PORT, TC_HTTP_PORT or TC_AJP_PORT, or "" when
     * nothing matches, the key is unknown or parsing fails (the error is only logged). Each break
     * leaves only the inner search, so with several Server elements a later match replaces an
     * earlier one.
     */
    public static String getPortNumber(String serverXMLFile, String nodeName)
    {
	    String portNumber = "";	
	    	
	    InstallerXML iXML = new InstallerXML();
	    try
	    {
			Document document = iXML.readDocument(serverXMLFile);
			document.getDocumentElement ().normalize ();
			Node node = null;
		
			NodeList listOfNodes = document.getElementsByTagName("Server");
			Node serverNode = null;
		
			/* get a List of all childe nodes of Server with name for example <Connector> */
		
			for(int s = 0; s < listOfNodes.getLength() ; s++)
			{
				serverNode = listOfNodes.item(s);
				// The shutdown port is the port attribute of a Server element that has a shutdown
				// attribute, for example 8005.
				if (nodeName.equals("TC_SHUTDOWN_PORT") == true)
				{
				    /*  <Server shutdown="SHUTDOWN" port="8005"> */
					
				    NamedNodeMap nodeMap = serverNode.getAttributes();
				    Node nodeTmp = nodeMap.getNamedItem("shutdown");
					
				    if (nodeTmp != null)
				    {
						node = nodeMap.getNamedItem("port");
						break;
				    }
				}
				else if (nodeName.equals("TC_HTTP_PORT") == true)
				{
					
				    NodeList httpList = ((Element)serverNode).getElementsByTagName("Connector");
				    int size = httpList.getLength();
					
				    for (int i = 0; i < size; i++)
				    {
						Node nodeTmp = httpList.item(i);
						NamedNodeMap nodeMap = nodeTmp.getAttributes();
						Node infoNode = nodeMap.getNamedItem("protocol");                      
						//   <Connector port="8080" protocol="HTTP/1.1" connectionTimeout="20000" redirectPort="8445" ...
				
						if (infoNode != null)
						{
							// The match ignores case, so both "HTTP/1.1" and a class name such as
							// "org.apache.coyote.http11.Http11NioProtocol" count as HTTP; the
							// first such Connector wins, for example 8080.
							if (infoNode.getTextContent().toLowerCase().contains("http"))
							{
							    node = nodeMap.getNamedItem("port");
							    break;
							}
				    	}
				    	else if (serverXMLFile.contains("5.5.23"))  // Version 5.5.23 compatibility
						{
							node = nodeMap.getNamedItem("port");
							break;
				    	}
				    }
				}
				else if (nodeName.equals("TC_AJP_PORT") == true)
				{
					
					NodeList ajpList = ((Element)serverNode).getElementsByTagName("Connector");
					int size = ajpList.getLength();
					
					/* <Connector port="8009" enableLookups="false" protocol="AJP/1.3" redirectPort="8443" debug="0"/> */
					for (int i = 0; i < size; i++)
					{
						Node nodeTmp = ajpList.item(i);            	 
						NamedNodeMap nodeMap = nodeTmp.getAttributes();
						Node infoNode = nodeMap.getNamedItem("protocol");  
						
						if (infoNode != null)
						{
							String attributeValue = infoNode.getTextContent();
							// This match is case-sensitive: "AJP/1.3" matches, "ajp/1.3" does not.
							if (attributeValue.contains("AJP") == true)
							{
					    	    node = nodeMap.getNamedItem("port");
					    	    break;
							}
						}
					}                
				}
		    }
					 
		    if (node != null)
		    {
		    	portNumber = node.getTextContent();               
		    }
	    }
	    
	    catch (Exception ex)
	    {
	    	LogFile.Log(ex.getMessage(), 20, ex.getStackTrace());	        
	    }	    
	    return portNumber;
    }
 
    /**
     * Rewrites server.xml in place: it sets the shutdown port on the Server element, then the port
     * attribute of every descendant element that has one. It writes the file back and restores the
     * original modification time. Errors are logged and swallowed, so install continues with the
     * file as it was.
     */
    private void setPortNumbers(String serverXMLFile) throws Exception
    {			
	    try
	    {
	    	//Remember LastModifiedTime
		    File serverFile = new File(serverXMLFile);		
		    // Captured before the rewrite so setLastModified can put the file's timestamp back
		    // afterwards.
		    long timeStamp = serverFile.lastModified();
		    
		        InstallerXML iXML = new InstallerXML();
		        Document document = iXML.readDocument(serverXMLFile);
		        document.getDocumentElement ().normalize ();
		        Node node = null;
		
		        NodeList listOfNodes = document.getElementsByTagName("Server");
		        Node serverNode = null;
		
		    /** get a List of all childe nodes of Server with name for example <Connector>
		        Set the port value for each child	
		    */
		    String value = "";
		    String information = "";
			
		    for(int s = 0; s < listOfNodes.getLength() ; s++)
		    {
				serverNode = listOfNodes.item(s);
				/*  <Server shutdown="SHUTDOWN" port="8005"> */
					
				NamedNodeMap nodeMap = serverNode.getAttributes();
				Node nodeTmp = nodeMap.getNamedItem("shutdown");
				if (nodeTmp  != null)
				{
					node = nodeMap.getNamedItem("port"); 						
					node.setTextContent(m_ShutDown_Port);
					information = "Shutdown";
					LogFile.Log(information + " portnumber set to " + m_ShutDown_Port + " in " + serverXMLFile, 0);   		
				}
		        
				// "*" returns every descendant element at any depth, so nested elements carrying a
				// port attribute are visited as well as the Connectors.
				NodeList listOfChilds = ((Element)serverNode).getElementsByTagName("*");
				int numChilds = listOfChilds.getLength();
				// Reset once per Server element, not per child; a child whose protocol matches
				// neither test uses whatever value the previous child set.
				value = "";
				    
				for (int i = 0; i < numChilds; i++)
				{
    				nodeTmp = listOfChilds.item(i); 
					nodeMap = nodeTmp.getAttributes();
					Node nodeProtocol = nodeMap.getNamedItem("protocol");
										
					if (nodeProtocol != null)
					{
						// The HTTP test is checked before the AJP test, and "AJP/1.3" in lower
						// case contains no "http", so an AJP connector ends up with m_AJP_Port.
						if (nodeProtocol.getTextContent().toLowerCase().contains("http"))
						{
							/* The value to set */
								value = m_HTTP_Port;
							information = "HTTP";
					    }
						if (nodeProtocol.getTextContent().contains("AJP"))
						{
							value = m_AJP_Port;
						    information = "AJP";									    
						}
					}
					else if (serverXMLFile.contains("5.5.23"))  // Version 5.5.23 compatibility
					{
						value = m_HTTP_Port;
						information = "HTTP";
					}
					
					node = nodeMap.getNamedItem("port");
					//Configure port number
					if (node != null)
					{ 				
						node.setTextContent(value);
						LogFile.Log(information + " portnumber set to " + value + " in " + serverXMLFile, 0);   		
						
						Node nodeRP = nodeMap.getNamedItem("redirectPort");
						if (nodeRP != null && m_RedirectPort.length() > 0)
						{ 
							nodeRP.setTextContent(m_RedirectPort);
							
							LogFile.Log("Redirect portnumber set to " + m_RedirectPort + " in " + serverXMLFile, 0);
						}
					}
				} 			
		    }
			
		    // Serializes the document read through the same iXML instance, so the node edits above
		    // are what gets written.
		    String strXML = iXML.createXMLString();                	
		    iXML.writeXMLtoFile(serverXMLFile, strXML);
		    	
		    //Set LastModifiedTime
		    serverFile.setLastModified(timeStamp);	
			
		    LogFile.Log("Webserver ports updated", 0);   		
	    }
	    catch (Exception ex)
	    {
		LogFile.Log(ex.getMessage(), 20, ex.getStackTrace());	        
	    }			
    }
    
    /**
     * Edits tomcat-users.xml. It adds three roles if none exist, and looks for a user named
     * "manager" under either the username or the name attribute. If one is found, it renames every
     * name attribute to username; if not, it drops the users that have a name attribute and
     * appends four default users. It keeps the file's timestamp and rethrows errors.
     */
    private void createTomcatUsersFile(String xmlFile) throws Exception
    {  
	    try
	    {	
	    	LogFile.Log("Adding user \"manager\" in " + xmlFile, 0);
	    	
	    	//Remember LastModifiedTime
		    File userFile = new File(xmlFile);		
		    long timeStamp = userFile.lastModified();
		    
		    InstallerXML iXML = new InstallerXML();
		    Document xmlDoc = iXML.readDocument(xmlFile);
		
		    Element root = xmlDoc.getDocumentElement();
		        
		    NodeList userList = xmlDoc.getElementsByTagName("user");
		    int numUsers = userList.getLength();
		    Node firstUser = null;
		    
		    // With no users, firstUser stays null, and insertBefore with a null reference appends
		    // at the end of the root, as the DOM standard defines.
		    if (numUsers > 0)
		    	firstUser = userList.item(0);
		        
		    NodeList listRoles = xmlDoc.getElementsByTagName("role");
		    int numRoles = listRoles.getLength(); 
		    
		    // Roles are added only when the file has no role element at all; an existing partial
		    // set is left untouched.
		    if (numRoles == 0)
		    {
		    	// Insert the roles "role1", "tomcat" and "manager" before the first user
				Element elementRole1 = xmlDoc.createElement("role");
				elementRole1.setAttribute("rolename", "role1");		    	
				root.insertBefore(elementRole1, firstUser);

				Element elementTomcatRole = xmlDoc.createElement("role");
				elementTomcatRole.setAttribute("rolename", "tomcat");		    	
				root.insertBefore(elementTomcatRole, firstUser);
				
				Element elementManagerRole = xmlDoc.createElement("role");
				elementManagerRole.setAttribute("rolename", "manager");		    	
				root.insertBefore(elementManagerRole, firstUser);
		    }

		    // Add new user tag so that it is possible to login to manager program when connecting to Tomcat via browser
		    // If the tag <user name="manager" ...> exists, change it to <user username="manager" ...>
		    // It should trigger that the file is rewritten
	    	String value;
		    Node infoNode;
		    int firstManager = -1;
		    
		    // Stops at the first user whose username or name equals "manager"; only whether such a
		    // user exists matters below, not its index.
		    for(int s = 0; s < numUsers ; s++)
		    {
		        Node item = userList.item(s);		        
		        NamedNodeMap nodeMap = item.getAttributes();
		        
		        infoNode = nodeMap.getNamedItem("username");
		        if (infoNode  != null)
		        {
		        	value = infoNode.getTextContent();
		        	if (value.equals("manager"))
		        	{
			        	firstManager = s;
			        	break;
		        	}
		        }
		        infoNode = nodeMap.getNamedItem("name");
		        if (infoNode  != null)
		        {
		            value = infoNode.getTextContent();
		            if (value.equals("manager"))
		            {
				    	firstManager = s;
				    	break;
		            }
		        }
		    }
		        
		    String managerRoles = "";
		    	
		    // getElementsByTagName returns a live list, so removing a user shifts the later ones
		    // down. The s-- and numUsers-- keep the loop in step. Example: two users with name
		    // attributes and no manager: at s=0 the first is removed, s returns to 0, and the
		    // second is removed next.
		    for(int s = 0; s < numUsers ; s++)  
		    {
		        Node item = userList.item(s);
		        if (item.getNodeType() == Node.ELEMENT_NODE)
		        {				
		        	NamedNodeMap nodeMap = item.getAttributes();		            
					infoNode = nodeMap.getNamedItem("name");					
					
					if (infoNode  != null)
					{
					    value = infoNode.getTextContent();
					    if (firstManager == -1)
					    {
							// No manager was found
							item.getParentNode().removeChild(item);
							s--;
							numUsers--;
					    }
					    else
					    {
							Element el = (Element)item;
							el.setAttribute("username", value);
							el.removeAttribute("name");
					    }
					}
		        }
		    }
		    	    
		    // All four users get the same password from TC_U_MANAGER_PASSWORD, with a built-in
		    // default when that variable is empty. These users are added only when no manager user
		    // was found.
		    if (firstManager == -1)
		    {
				String strPassword = m_support.substitute("TC_U_MANAGER_PASSWORD");
				if (strPassword.length() == 0)
					strPassword = "tomcat";

				// Add also <user username="manager" password=strPassword roles="manager" />   	
				Element elementManager = xmlDoc.createElement("user");
				elementManager.setAttribute("username", "manager");
				elementManager.setAttribute("password", strPassword);
				elementManager.setAttribute("roles", "manager");
				
				root.appendChild(elementManager);
			    
				// Add also <user username="tomcat" password=strPassword roles="manager,tomcat" />   	
				Element elementTomcat = xmlDoc.createElement("user");
				elementTomcat.setAttribute("username", "tomcat");
				elementTomcat.setAttribute("password", strPassword);
				elementTomcat.setAttribute("roles", managerRoles + "manager,tomcat");
				
				root.appendChild(elementTomcat);

				// Add also <user username="role1" password=strPassword roles="role1" />   	
				Element elementRole1User = xmlDoc.createElement("user");
				elementRole1User.setAttribute("username", "role1");
				elementRole1User.setAttribute("password", strPassword);
				elementRole1User.setAttribute("roles", managerRoles + "role1");
				
				root.appendChild(elementRole1User);				

				// Add also <user username="both" password=strPassword roles="tomcat,role1" />   	
				Element elementTomcatBoth = xmlDoc.createElement("user");
				elementTomcatBoth.setAttribute("username", "both");
				elementTomcatBoth.setAttribute("password", strPassword);
				elementTomcatBoth.setAttribute("roles", managerRoles + "tomcat,role1");
				
				root.appendChild(elementTomcatBoth);
		    }
		
		    String strXML = iXML.createXMLString();                	
		    iXML.writeXMLtoFile(xmlFile, strXML);
		    	
		    //Set LastModifiedTime
		    userFile.setLastModified(timeStamp);
		    
		    LogFile.Log("User \"manager\" added successfully", 0);	    
	    }
	    catch (Exception e)
	    {
	        // Unlike setPortNumbers, failures here are rethrown and reach install's
	        // handleException.
	        LogFile.Log(e.getMessage(), 20);
	        throw e;
	    }
    }

	/**
	 * Clears any "<Tomcat dir>_backup" folder and any existing m_BackupDir, then copies the whole
	 * current Tomcat folder into m_BackupDir. mkdir creates only the last path level, so it has no
	 * effect unless the Backups folder already exists.
	 */
	private void createBackup() throws Exception
	{
		File destDir = new File(m_BackupDir);
		if (!destDir.exists())
			destDir.mkdir();
		
		destDir = new File(m_TomcatDir + "_backup");
		if (destDir.exists())
		{
			String strBackUp = InstallerUtils.getLabel(m_support, "L_REMOVE_BACKUP");
			m_support.setProgressStatusText(strBackUp);
			LogFile.Log("Remove old backup in " + m_TomcatDir + "_backup", 0);
			GeneralUtils.removeAllFilesAndFolders(m_TomcatDir + "_backup", false);
		}
		
		destDir = new File(m_BackupDir);
		if (destDir.exists())
		{
			String strBackUp = InstallerUtils.getLabel(m_support, "L_REMOVE_BACKUP");
			m_support.setProgressStatusText(strBackUp);
			LogFile.Log("Remove old backup in " + m_BackupDir, 0);
			GeneralUtils.removeAllFilesAndFolders(m_BackupDir, false);
		}
		
		String strCreateBackUp = InstallerUtils.getLabel(m_support, "L_CREATE_BACKUP");
		m_support.setProgressStatusText(strCreateBackUp);
		LogFile.Log("Create backup in " + m_BackupDir, 0);
		InstallerUtils.copyAllFilesAndFolders(m_support, m_TomcatDir, m_BackupDir, true);
		m_support.setProgressStatusText("");
	}
	
	
    /**
     * For each listed script present in <Tomcat dir>/bin, it reads every line and replaces
     * whatever follows the first '=' on the matching assignments, rewriting the whole file.
     * Example: "set CATALINA_HOME=C:\old" becomes "set CATALINA_HOME=" followed by m_TomcatDir.
     * Every line ends with endLine() whatever the original line ending was.
     */
    private void updateBatchFiles() throws Exception
    {
        String[] files = new String[] { "startupTomcat.bat", "shutdownTomcat.bat", "installTomcatService.bat", "uninstallTomcatService.bat", 
		        				"startService.bat", "stopService.bat", "setenv.bat",  "setenv.sh"};
        
        int len = files.length;
        for (int i = 0; i < len; i++)
        {
            String strFile = m_TomcatDir + File.separator + "bin" + File.separator + files[i];
            File file = new File(strFile);
            if (file.exists())
            {
                BufferedReader br = null;
                try
                {
                    br = new BufferedReader(new FileReader(strFile));
                    String strTmp = null;
                    String strBatch = "";
                    
                    strTmp = br.readLine();
                    while (strTmp != null)
                    {
                        if (strTmp.contains("CATALINA_HOME="))
                        {
                            //Removing existing data
                            int pos = strTmp.indexOf("=") + 1;
                            strTmp = strTmp.substring(0, pos);
                            strBatch += strTmp + m_TomcatDir;
                            strBatch += GeneralUtils.endLine();
                        }
                        else if (strTmp.contains("JAVA_HOME="))
                        {
                            if (!m_JDK_Home.equals(""))
                            {
                                //Removing existing data
                                int pos = strTmp.indexOf("=") + 1;
                                strTmp = strTmp.substring(0, pos);
                                strBatch += strTmp + m_JDK_Home;
                                strBatch += GeneralUtils.endLine();
                            }
                            else if ((!files[i].equals("setenv.bat")) && (!files[i].equals("setenv.sh")))
                            {
                                //Removing existing data
                                int pos = strTmp.indexOf("=") + 1;
                                strTmp = strTmp.substring(0, pos);
                                strBatch += strTmp + m_JRE_Home;
                                strBatch += GeneralUtils.endLine();
                            }
                            else
                            {
                                strBatch += strTmp;
                                strBatch += GeneralUtils.endLine();
                            }
                        }
                        else if (strTmp.contains("JRE_HOME="))
                        {
                            if (!m_JRE_Home.equals(""))
                            {                           
                                //Removing existing data
                                int pos = strTmp.indexOf("=") + 1;
                                strTmp = strTmp.substring(0, pos);
                                strBatch += strTmp + m_JRE_Home;
                                strBatch += GeneralUtils.endLine();
                            }
                            else
                            {
				                strBatch += strTmp;
				                strBatch += GeneralUtils.endLine();
                            } 
                        }
                        else if (strTmp.contains("SERVICE_NAME="))
                        {
                            //Removing existing data
                            int pos = strTmp.indexOf("=") + 1;
                            strTmp = strTmp.substring(0, pos);
                            strBatch += strTmp + m_support.substitute("TC_SERVICE_NAME");
                            strBatch += GeneralUtils.endLine();
                        }
                        else if (strTmp.contains("SERVICE_DISPLAYNAME="))
                        {
                            //Removing existing data
                            int pos = strTmp.indexOf("=") + 1;
                            strTmp = strTmp.substring(0, pos);
                            strBatch += strTmp + m_support.substitute("TC_SERVICE_DISPLAYNAME");
                            strBatch += GeneralUtils.endLine();
                        }
                        else if (strTmp.contains("SERVICE_DESCRIPTION="))
                        {
                            //Removing existing data
                            int pos = strTmp.indexOf("=") + 1;
                            strTmp = strTmp.substring(0, pos);
                            strBatch += strTmp + m_support.substitute("TC_SERVICE_DESCRIPTION");
                            strBatch += GeneralUtils.endLine();
                        }
                        else
                        {
			                strBatch += strTmp;
			                strBatch += GeneralUtils.endLine();
                        }
       
                        strTmp = br.readLine();
                    }   	

                    // The reader is closed before the FileWriter truncates the same file; the
                    // finally block may close it a second time.
                    br.close();                    
                    FileWriter batFile = new FileWriter(strFile);
                    batFile.write(strBatch);
                    batFile.close();
                    // The patched script is recorded so uninstall's selective removal deletes it.
                    GeneralUtils.addToVectorIfNotExists(m_InstalledFiles, strFile);
                }
                catch (IOException e)
                {
		            LogFile.Log(e.getMessage(), 20);
		            throw e;
                }
                finally
		        {
                    try
                    {
		                if (br != null)
		                {
                            br.close();
		                }			
		            }
                    catch (IOException e)
                    {
                        LogFile.Log("Cannot close " + strFile, 30);
                    }
                } 
            }
        }
    }

    private void createShortcuts()
    {
	String strDirectory = GeneralUtils.fixFileName(m_ShortCutDir + File.separator + m_TomcatVersion);
	String strFileName = InstallerUtils.getLabel(m_support, "S_TOMCAT_MANAGER");
	String url = "http://localhost:" + m_HTTP_Port + "/manager/html";
	LogFile.Log("Create shortcut: " + strDirectory + " to " + url, 0);
	File dir = new File(strDirectory);
	dir.mkdirs();	
      
	// create shortcut for manager
	GeneralUtils.CreateInternetShortcut(strDirectory + File.separator + strFileName, url, m_iconFile);
      
	String strExecDir = m_DestinationDirectory + File.separator + m_TomcatVersion + File.separator + "bin";

	Hashtable files;
	if (GeneralUtils.isWindows())
	    files = getShortcutFiles();
	else
	    files = getLinkFiles();
	    
	Enumeration shCut = files.keys();
	while (shCut.hasMoreElements())
	{
	    String strExe = (String)shCut.nextElement();
	    String strSC = (String)files.get(strExe);
	    strFileName = InstallerUtils.getLabel(m_support, strSC);                            
	    strExe = strExecDir + File.separator + strExe;
	    File urlFile = new File(strDirectory + File.separator + strFileName + ".url");
	    GeneralUtils.deleteFile(urlFile, false);
	    strFileName = strDirectory + File.separator + strFileName + ".lnk";
	    
	    // Each shortcut targets <Tomcat dir>/bin/<script>, runs in that bin folder and uses the
	    // favicon as its icon; the first argument is the resources folder under Uninstall_<product
	    // key>.
	    GeneralUtils.CreateShortcut(m_DestinationDirectory + File.separator + "Uninstall_" + m_ProductKey + File.separator + "resources", strFileName, "C", strExe, strExecDir, "1", m_iconFile, null, null, null);
	}		
    }
    
    /**
     * Maps each Windows script file name to its localized label. createShortcuts uses the key as
     * the target and the label as the shortcut name; removeShortcuts and backupOldShortcuts use
     * only the labels.
     */
    private Hashtable<String, String> getShortcutFiles()
    {
	Hashtable ht = new Hashtable();
	ht.put("installTomcatService.bat", InstallerUtils.getLabel(m_support, "S_INSTALL_SERVICE"));
	ht.put("uninstallTomcatService.bat", InstallerUtils.getLabel(m_support, "S_UNINSTALL_SERVICE"));
	ht.put("startService.bat", InstallerUtils.getLabel(m_support, "S_START_SERVICE"));
	ht.put("stopService.bat", InstallerUtils.getLabel(m_support, "S_STOP_SERVICE"));
	ht.put("startupTomcat.bat", InstallerUtils.getLabel(m_support, "S_STARTUP_TOMCAT"));
	ht.put("shutdownTomcat.bat", InstallerUtils.getLabel(m_support, "S_SHUTDOWN_TOMCAT"));
	return ht; 
    }
    
    /**
     * Non-Windows counterpart of getShortcutFiles, with just the startup and shutdown scripts.
     */
    private Hashtable<String, String> getLinkFiles()
    {
	Hashtable ht = new Hashtable();
	ht.put("startup.sh", InstallerUtils.getLabel(m_support, "S_STARTUP"));
	ht.put("shutdown.sh", InstallerUtils.getLabel(m_support, "S_SHUTDOWN"));
	return ht; 
    }
    
    /**
     * Deletes one .lnk per label, then the manager shortcut (.url on Windows, .lnk elsewhere),
     * then the shortcut folder if it is empty. Each failure is logged and turns the result false,
     * but the remaining deletions still run.
     */
    private boolean removeShortcuts()
    {
	String strShortcutDir = m_ShortCutDir + File.separator + m_TomcatVersion;
	boolean retVal = true;

	Hashtable files;
	if (GeneralUtils.isWindows())
	    files = getShortcutFiles();
	else
	    files = getLinkFiles();
	
	Enumeration sc = files.keys();
	while (sc.hasMoreElements())
	{
	    String strTmp = (String)files.get(sc.nextElement());
	    strTmp = strShortcutDir + File.separator + strTmp;
	    strTmp += ".lnk";
	    
	    LogFile.Log("Remove shortcut: " + strTmp, 0);
	    if (!GeneralUtils.deleteFile(new File(strTmp), false))
	    {
			LogFile.Log("Cannot delete " + strTmp, 30);
			retVal = false;
	    }
	}
      
        // delete <lang>.url (or <lang>.lnk in Linux)
	String strFName = InstallerUtils.getLabel(m_support, "S_TOMCAT_MANAGER");
	strFName = strShortcutDir + File.separator + strFName;
	if (GeneralUtils.isWindows())
	    strFName += ".url";
	else
	    strFName += ".lnk";
      
	LogFile.Log("Remove shortcut: " + strFName, 0);
	if (!GeneralUtils.deleteFile(new File(strFName), false))
	{
	    LogFile.Log("Cannot delete " + strFName, 30);
	    retVal = false;
	}
	if (!GeneralUtils.removeAllEmptyFolders(strShortcutDir, false))	
	    retVal = false;
                
	return retVal;
    }

    /**
     * Logs the error, then picks a message. The rollback to m_BackupDir with m_InstalledFiles runs
     * only when m_support, the destination and the version are all set. A failed rollback is only
     * logged, and the method always ends in abort with the original exception.
     */
    private void handleException(Exception e) throws Exception
    {
	String strMessage = "";
	LogFile.Log(e.getMessage(), 10);
		
	try
	{
	    if (m_support == null)
	    {
			strMessage = "Support instance is null";
			LogFile.Log(strMessage, 10);
	    }
	    else if (m_DestinationDirectory == null || m_DestinationDirectory.equals(""))
	    {
			strMessage = "Destination directorty not set";
			LogFile.Log(strMessage, 10);
	    }			
	    else if (m_TomcatVersion == null || m_TomcatVersion.equals(""))
	    {
			strMessage = "Tomcat version not set";					
			LogFile.Log(strMessage, 10);
	    }
	    else
	    {
			InstallerUtils.rollback(m_TomcatDir, m_BackupDir, m_InstalledFiles);
			strMessage = InstallerUtils.getLabel(m_support, "E_TOMCAT_INSTALL_ERROR");
	    }
	}
	
	catch (Exception e1)
	{
	    LogFile.Log("Rollback error", 20, e1.getStackTrace());
	}		

	InstallerUtils.abort(m_support, strMessage + "; " + e.getMessage(), e);
    }
	
    /**
     * Copies each existing "adapter" unit's context file conf/Catalina/localhost/<lower-case unit
     * name>.xml, and tomcat-users.xml, from the old Tomcat folder into the new one. A single try
     * block covers all copies, so the first failure skips the rest; it shows an error message box
     * but does not stop the install.
     */
    private void copyCatalinaConf()
    {
    	String strOldFromFile, strNewToFile;
        String oldTomcatDir = m_DestinationDirectory + File.separator + m_OldTomcatVersion;
		
        String oldCatalinaFrom = oldTomcatDir + File.separator + "conf" + File.separator + "Catalina";
        String newCatalinaTo = m_TomcatDir + File.separator + "conf" + File.separator + "Catalina";
        InstallableUnit iu;
		
        InstallableUnits existingIU = FindExistingIUs.getExistingIUs();
		strOldFromFile = strNewToFile = "";
	    try
	    {
			for (int i=0; i < existingIU.size(); i++)
			{
			    iu = existingIU.elementAt(i);
			    if (iu.getType().equals("adapter"))
			    {
	    		strOldFromFile = GeneralUtils.fixFileName(oldCatalinaFrom + File.separator + "localhost" + File.separator + iu.getName().toLowerCase() + ".xml");
				strNewToFile = GeneralUtils.fixFileName(newCatalinaTo + File.separator + "localhost" + File.separator + iu.getName().toLowerCase() + ".xml");
				GeneralUtils.copyFile(strOldFromFile, strNewToFile, true);
			    	GeneralUtils.addToVectorIfNotExists(m_InstalledFiles, strNewToFile);
				LogFile.Log(strOldFromFile + " copied to " + strNewToFile, 0);
			    }
			}
			    
			strOldFromFile = GeneralUtils.fixFileName(oldTomcatDir + File.separator + "conf" + File.separator + "tomcat-users.xml");
		strNewToFile = GeneralUtils.fixFileName(m_TomcatDir + File.separator + "conf" + File.separator + "tomcat-users.xml");
			GeneralUtils.copyFile(strOldFromFile, strNewToFile, true);
			LogFile.Log(strOldFromFile + " copied to " + strNewToFile, 0);
	    }
		catch (Exception e)
	    {
			String strMessage = InstallerUtils.getLabeln(m_support, "E_COPY_FROM_TO", new String[]{strOldFromFile, strNewToFile});
			LogFile.Log("Error copying from " + strOldFromFile + " to " + strNewToFile, 20, e.getStackTrace());
	        if (m_support != null)
	        {
			    String title = InstallerUtils.getLabel(m_support, "L_ERROR");
			    InstallerUtils.ShowMessage(m_support, title, strMessage);
	        }
	    }
    }
    
    /**
     * When the old shortcut folder exists, writes UninstallBackup.txt into m_BackupDirOld. It
     * lists the manager shortcut path, one path per label from the platform's table, and finally
     * the folder itself, one per line. I/O errors are logged and the writer is always closed.
     */
    protected void backupOldShortcuts()
    {       
        FileWriter output = null;
        String strBackupFile = m_BackupDirOld + File.separator + "UninstallBackup.txt";
        
        try
        {
    		String strShortcutDir = GeneralUtils.fixFileName(m_ShortCutDir + File.separator + m_OldTomcatVersion);
            File fileDir = new File(strShortcutDir);
            Hashtable files = null;
            if (fileDir.exists())
            {
                output = new FileWriter(strBackupFile);
                String language = InstallerUtils.getLabel(m_support, "S_TOMCAT_MANAGER");
                // Windows
                if (GeneralUtils.isWindows())
                {
                    files = getShortcutFiles();
                    language = strShortcutDir + File.separator + language + ".url";
                }
                // Linux
                else
                {
                    files = getLinkFiles();
                    language = strShortcutDir + File.separator + language + ".lnk";
                }
                
//	    	      WINDOWS
//              <language>.url
//              startup.lnk
//              shutdown.lnk
//              ...lnk
//              <tomcat version>
//
//              LINUX
//              <language>.lnk
//              startup.lnk
//              shutdown.lnk
//              <tomcat version>

                output.write(language + GeneralUtils.endLine());
                Enumeration shCut = files.keys();
                String exeFileName;
                while (shCut.hasMoreElements())
                {
                    language = (String)files.get(shCut.nextElement());                            
                    if (GeneralUtils.isWindows())
                    {
                        exeFileName = strShortcutDir + File.separator + language + ".url";
                    }
                    else
                    {
                        exeFileName = strShortcutDir + File.separator + language + ".lnk";
                    }
                    
                    output.write(exeFileName + GeneralUtils.endLine());
                }
                output.write(strShortcutDir + GeneralUtils.endLine());			        		    
            }
        }         
        catch (IOException e)
        {
            LogFile.Log(e.getMessage(), 30);
        }
        finally
        {
            try
            {
                if (output != null)
                {
                    output.close();
                }			
            }
            catch (IOException e)
            {
                LogFile.Log(e.getMessage(), 30);
            }
        }
    }    
}
