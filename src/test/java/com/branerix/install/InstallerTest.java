/*
 * End-to-end tests that launch Installer in a child JVM against a temporary folder. prepare builds
 * a Tomcat files folder with a copy list, a setenv.sh and a small Tomcat zip, along with a unit
 * list and a variables file. run executes install or uninstall and captures the output. The
 * child's java.io.tmpdir points at the temp folder, so its installer.log can be read there. Tests
 * cover a fresh install, a missing or damaged zip with rollback, reinstall and upgrade with
 * backups, and uninstall with and without BI_U_UNINST_ALL.
 */
package com.branerix.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branerix.install.tomcat.InstallTomcatAction;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the installer as a user does: the start in its own JVM, with a variables file, a unit list and
 * a Tomcat files folder whose zip the test makes.
 */
class InstallerTest
{
    /**
     * Each time the script runs, it appends its own path to stopped.txt two folders up, in the
     * install dir, so tests can see which Tomcat was stopped.
     */
    static final String SHUTDOWN_SCRIPT = "#!/bin/sh\necho \"$0\" >> \"$(dirname \"$0\")/../../stopped.txt\"\n";

    @TempDir
    Path m_Dir;
    Path m_InstallDir;
    Path m_TomcatDir;
    Path m_Vars;
    String m_Output;

    @BeforeEach
    void prepare() throws IOException
    {
        Path tomcatFiles = m_Dir.resolve("tc");
        Files.createDirectories(tomcatFiles.resolve("bin"));
        // The copy list names the zip and setenv.sh, so both are copied into the Tomcat folder;
        // freshInstall expects the zip to be gone afterwards.
        write(tomcatFiles.resolve("CopyList.txt"), "apache-tomcat-9.9.9.zip\nbin/setenv.sh\n");
        write(tomcatFiles.resolve("bin/setenv.sh"), "CATALINA_HOME=x\nJAVA_HOME=\nJRE_HOME=x\n");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tomcatFiles.resolve("apache-tomcat-9.9.9.zip").toFile())))
        {
            // server.xml holds the ports 8005, 8080 and 8009, which the install must replace with
            // the TC_U_* values.
            String[][] entries = {
                { "LICENSE", "license" },
                { "conf/server.xml", "<Server port=\"8005\" shutdown=\"SHUTDOWN\"><Service>"
                        + "<Connector port=\"8080\" protocol=\"HTTP/1.1\" redirectPort=\"8443\"/>"
                        + "<Connector port=\"8009\" protocol=\"AJP/1.3\" redirectPort=\"8443\"/></Service></Server>" },
                { "conf/tomcat-users.xml", "<tomcat-users></tomcat-users>" },
                { "bin/startup.sh", "#!/bin/sh\n" },
                { "bin/shutdown.sh", SHUTDOWN_SCRIPT },
                { "bin/tomcat6.exe", "exe" } };
            for (String[] entry : entries)
            {
                // Every entry sits under a top folder named like TC_TOMCATVERSION, which becomes
                // m_TomcatDir after install.
                zip.putNextEntry(new ZipEntry("apache-tomcat-9.9.9/" + entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // The Tomcat unit's Dir points at the files folder; the Shop unit matches BI_PRODUCT_KEY.
        write(m_Dir.resolve("units.xml"), "<units><unit Key=\"Tomcat\" Name=\"Tomcat\" Version=\"9.9.9\" Dir=\"" + tomcatFiles
                + "\"/><unit Key=\"Shop\" Name=\"Shop\" Version=\"1.0\" Type=\"adapter\"/></units>");
        Files.createDirectories(m_Dir.resolve("java/jre/bin"));
        // An empty java file under java/jre/bin; freshInstall expects JRE_HOME in setenv.sh to
        // point at java/jre.
        write(m_Dir.resolve("java/jre/bin/java"), "");
        m_InstallDir = m_Dir.resolve("product");
        m_TomcatDir = m_InstallDir.resolve("apache-tomcat-9.9.9");
        m_Vars = m_Dir.resolve("vars.properties");
        // Product version 1.0 and build 7 appear in the backup folder names that the reinstall and
        // upgrade tests expect.
        write(m_Vars, "BI_IU_LIST=" + m_Dir.resolve("units.xml") + "\nBI_USER_INSTALL_DIR=" + m_InstallDir
                + "\nBI_USER_SHORTCUTS=" + m_Dir.resolve("shortcuts") + "\nBI_JAVA_HOME=" + m_Dir.resolve("java")
                + "\nBI_PRODUCT_KEY=Shop\nBI_PRODUCT_VERSION_NUMBER=1.0\nBI_PRODUCT_BUILD_NUMBER=7\nTC_TOMCATVERSION=apache-tomcat-9.9.9"
                + "\nTC_U_HTTP_PORT=18080\nTC_U_SHUTDOWN_PORT=18005\nTC_U_AJP_PORT=18009\nTC_U_MANAGER_PASSWORD=Shop-7x\n");
    }

    static void write(Path path, String strText) throws IOException
    {
        Files.createDirectories(path.getParent());
        Files.write(path, strText.getBytes(StandardCharsets.UTF_8));
    }

    static String read(Path path) throws IOException
    {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    int run(String strCommand) throws Exception
    {
        // Uses the same java and class path as the test JVM, with the temp folder as
        // java.io.tmpdir so installer.log lands there.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.io.tmpdir=" + m_Dir,
                "-cp", System.getProperty("java.class.path"), Installer.class.getName(), strCommand, m_Vars.toString())
                .redirectErrorStream(true).start();
        // Output is read fully before waitFor so a full pipe cannot block the child; stderr is
        // merged in.
        m_Output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    @Test
    void freshInstall() throws Exception
    {
        assertEquals(0, run("install"), m_Output);
        String strServerXML = m_TomcatDir.resolve("conf/server.xml").toString();
        assertEquals("18005", InstallTomcatAction.getPortNumber(strServerXML, "TC_SHUTDOWN_PORT"));
        assertEquals("18080", InstallTomcatAction.getPortNumber(strServerXML, "TC_HTTP_PORT"));
        assertEquals("18009", InstallTomcatAction.getPortNumber(strServerXML, "TC_AJP_PORT"));
        // Both redirectPort attributes keep 8443, so only the three configured ports change.
        assertEquals(2, read(Path.of(strServerXML)).split("redirectPort=\"8443\"").length - 1);
        String strUsers = read(m_TomcatDir.resolve("conf/tomcat-users.xml"));
        for (String strName : new String[] { "rolename=\"role1\"", "rolename=\"tomcat\"", "rolename=\"manager\"",
                "username=\"manager\"", "username=\"tomcat\"", "username=\"role1\"", "username=\"both\"" })
            assertTrue(strUsers.contains(strName), strName);
        // Four users must carry the configured manager password.
        assertEquals(4, strUsers.split("password=\"Shop-7x\"").length - 1, strUsers);
        assertEquals("CATALINA_HOME=" + m_TomcatDir + "\nJAVA_HOME=" + m_Dir.resolve("java") + "\nJRE_HOME=" + m_Dir.resolve("java/jre") + "\n",
                read(m_TomcatDir.resolve("bin/setenv.sh")));
        String strInstalled = read(m_TomcatDir.resolve("InstalledFiles"));
        // The InstalledFiles record holds both extracted zip entries and copied files, one per
        // line.
        assertTrue(strInstalled.contains(m_TomcatDir.resolve("LICENSE") + "\n") && strInstalled.contains(m_TomcatDir.resolve("bin/setenv.sh") + "\n"));
        assertFalse(Files.exists(m_TomcatDir.resolve("apache-tomcat-9.9.9.zip")));
        // Checks the execute bit that Unpack sets on .sh files.
        assertTrue(Files.isExecutable(m_TomcatDir.resolve("bin/shutdown.sh")));
        for (String strShortcut : new String[] { "Tomcat Manager.lnk", "startup.lnk", "shutdown.lnk" })
            assertTrue(Files.exists(m_Dir.resolve("shortcuts/apache-tomcat-9.9.9/" + strShortcut)), strShortcut);
        assertTrue(Files.exists(m_InstallDir.resolve("InstalledUnits.xml")));
    }

    @Test
    void missingZipEndsTheRunAndRollsBack() throws Exception
    {
        Files.delete(m_Dir.resolve("tc/apache-tomcat-9.9.9.zip"));
        // Exit code 1 is Installer's failure code; the log must show a rollback, and neither the
        // Tomcat folder nor the unit record may remain.
        assertEquals(1, run("install"));
        assertTrue(m_Output.contains("Tomcat could not be installed"), m_Output);
        assertTrue(read(m_Dir.resolve("installer.log")).contains("Roll back the installation"));
        assertFalse(Files.exists(m_TomcatDir));
        assertFalse(Files.exists(m_InstallDir.resolve("InstalledUnits.xml")));
    }

    @Test
    void reinstallStopsTomcatBacksUpAndKeepsLicense() throws Exception
    {
        assertEquals(0, run("install"), m_Output);
        // A user change to LICENSE, which the second install must keep and also back up.
        write(m_TomcatDir.resolve("LICENSE"), "mine");
        assertEquals(0, run("install"), m_Output);
        // The second run stopped the first install's Tomcat through its shutdown.sh.
        assertEquals(m_TomcatDir.resolve("bin/shutdown.sh") + "\n", read(m_InstallDir.resolve("stopped.txt")));
        assertEquals("mine", read(m_TomcatDir.resolve("LICENSE")));
        // Backup name joins TC_TOMCATVERSION, product version and build with underscores:
        // apache-tomcat-9.9.9, 1.0 and 7.
        Path backup = m_InstallDir.resolve("Backups/apache-tomcat-9.9.9_1.0_7");
        assertEquals("mine", read(backup.resolve("LICENSE")));
        assertTrue(Files.exists(backup.resolve("InstalledFiles")));
    }

    @Test
    void upgradeCarriesOverContextsAndUsers() throws Exception
    {
        Path oldTomcat = m_InstallDir.resolve("apache-tomcat-9.9.8");
        // Recorded units of an earlier install with Tomcat 9.9.8, together with its context file,
        // users file, shutdown script and shortcut folder.
        write(m_InstallDir.resolve("InstalledUnits.xml"),
                "<units><unit Key=\"Tomcat\" Version=\"9.9.8\"/><unit Key=\"Shop\" Name=\"Shop\" Type=\"adapter\"/></units>");
        write(oldTomcat.resolve("conf/Catalina/localhost/shop.xml"), "<Context/>");
        write(oldTomcat.resolve("conf/tomcat-users.xml"), "<tomcat-users><user username=\"alice\"/></tomcat-users>");
        write(oldTomcat.resolve("bin/shutdown.sh"), SHUTDOWN_SCRIPT);
        oldTomcat.resolve("bin/shutdown.sh").toFile().setExecutable(true);
        Files.createDirectories(m_Dir.resolve("shortcuts/apache-tomcat-9.9.8"));

        assertEquals(0, run("install"), m_Output);
        // The old Tomcat's shutdown script ran, and its context and users were carried into the
        // new folder before the old folder was removed.
        assertEquals(oldTomcat.resolve("bin/shutdown.sh") + "\n", read(m_InstallDir.resolve("stopped.txt")));
        assertEquals("<Context/>", read(m_TomcatDir.resolve("conf/Catalina/localhost/shop.xml")));
        assertTrue(read(m_TomcatDir.resolve("conf/tomcat-users.xml")).contains("alice"));
        assertFalse(Files.exists(oldTomcat));
        Path backup = m_InstallDir.resolve("Backups/apache-tomcat-9.9.8_1.0_7");
        assertTrue(Files.exists(backup.resolve("conf/Catalina/localhost/shop.xml")));
        // The backup lists the old startup shortcut path in UninstallBackup.txt.
        assertTrue(read(backup.resolve("UninstallBackup.txt")).contains(m_Dir.resolve("shortcuts/apache-tomcat-9.9.8/startup.lnk").toString()));
    }

    @Test
    void damagedZipPutsTheEarlierTomcatBack() throws Exception
    {
        assertEquals(0, run("install"), m_Output);
        String strServerXML = read(m_TomcatDir.resolve("conf/server.xml"));
        // Replaces the zip with text that is not a zip, so the second install fails and must
        // restore the earlier Tomcat.
        write(m_Dir.resolve("tc/apache-tomcat-9.9.9.zip"), "no zip");
        assertEquals(1, run("install"));
        assertTrue(m_Output.contains("Tomcat could not be installed"), m_Output);
        // The earlier server.xml, LICENSE and InstalledFiles must all be back in place.
        assertEquals(strServerXML, read(m_TomcatDir.resolve("conf/server.xml")));
        assertEquals("license", read(m_TomcatDir.resolve("LICENSE")));
        assertTrue(Files.exists(m_TomcatDir.resolve("InstalledFiles")));
    }

    @Test
    void uninstallRemovesTheInstalledFilesOnly() throws Exception
    {
        assertEquals(0, run("install"), m_Output);
        write(m_TomcatDir.resolve("webapps/mine.txt"), "mine");
        // A folder named like an old backup, which uninstall is expected to remove.
        Files.createDirectories(m_InstallDir.resolve("apache-tomcat-9.9.8_backup/conf"));
        assertEquals(0, run("uninstall"), m_Output);
        assertTrue(Files.exists(m_InstallDir.resolve("stopped.txt")));
        // A file the user added survives, while the listed files and the emptied conf folder go.
        assertTrue(Files.exists(m_TomcatDir.resolve("webapps/mine.txt")));
        assertFalse(Files.exists(m_TomcatDir.resolve("LICENSE")) || Files.exists(m_TomcatDir.resolve("InstalledFiles"))
                || Files.exists(m_TomcatDir.resolve("conf")));
        assertFalse(Files.exists(m_InstallDir.resolve("apache-tomcat-9.9.8_backup")));
        // NOFOLLOW_LINKS makes the shortcut folder count as present even when it is a dangling
        // link.
        assertFalse(Files.exists(m_Dir.resolve("shortcuts/apache-tomcat-9.9.9"), LinkOption.NOFOLLOW_LINKS));
        assertFalse(Files.exists(m_InstallDir.resolve("InstalledUnits.xml")));
    }

    @Test
    void uninstallAllRemovesTheTomcatFolder() throws Exception
    {
        assertEquals(0, run("install"), m_Output);
        write(m_TomcatDir.resolve("webapps/mine.txt"), "mine");
        // Appending BI_U_UNINST_ALL=1 to the variables makes uninstall remove the whole Tomcat
        // folder, user files included.
        Files.write(m_Vars, "BI_U_UNINST_ALL=1\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        assertEquals(0, run("uninstall"), m_Output);
        assertFalse(Files.exists(m_TomcatDir));
        assertFalse(Files.exists(m_Dir.resolve("shortcuts/apache-tomcat-9.9.9")));
    }
}
