/*
 * Checks two behaviours of InstallTomcatAction inside a temporary directory that JUnit creates
 * fresh for each test. The first is that stopping Tomcat runs the version's shutdown.sh script and
 * returns only after the script finishes. The second is that port numbers are read from a
 * server.xml file, with a missing file giving an empty string and a log entry.
 */
package com.branerix.install.tomcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallTomcatActionTest
{
    /**
     * JUnit creates and deletes this directory for each test, so the version folders and marker
     * files never collide between runs.
     */
    @TempDir
    Path m_Dir;

    @Test
    void stopTomcatRunsShutdownAndWaits() throws Exception
    {
        Path shutdown = m_Dir.resolve("apache-tomcat-9.9.9/bin/shutdown.sh");
        Files.createDirectories(shutdown.getParent());
        // The script sleeps before creating the marker, so the marker exists only if the caller
        // waited for the script to exit.
        Files.write(shutdown, ("#!/bin/sh\nsleep 1\ntouch " + m_Dir.resolve("stopped") + "\n").getBytes(StandardCharsets.UTF_8));
        shutdown.toFile().setExecutable(true);

        // The assertion right after this call has no delay, which is what proves stopTomcat waits
        // for shutdown.sh.
        InstallTomcatAction.stopTomcat(m_Dir.toString(), "apache-tomcat-9.9.9", "Tomcat", "8009", null);
        assertTrue(Files.exists(m_Dir.resolve("stopped")));
        // no shutdown.sh: nothing to run
        InstallTomcatAction.removeTomcatService(m_Dir.toString(), "apache-tomcat-9.9.8", "Tomcat", "8009", null);
    }

    @Test
    void getPortNumberReadsEachPort() throws Exception
    {
        Path serverXML = m_Dir.resolve("server.xml");
        // Both connectors sit in one Service, so the HTTP and AJP keys can only be told apart by
        // the protocol attribute.
        Files.write(serverXML, ("<Server port=\"8005\" shutdown=\"SHUTDOWN\"><Service>"
                + "<Connector port=\"8009\" protocol=\"AJP/1.3\"/><Connector port=\"8080\" protocol=\"HTTP/1.1\"/>"
                + "</Service></Server>").getBytes(StandardCharsets.UTF_8));
        assertEquals("8005", InstallTomcatAction.getPortNumber(serverXML.toString(), "TC_SHUTDOWN_PORT"));
        assertEquals("8080", InstallTomcatAction.getPortNumber(serverXML.toString(), "TC_HTTP_PORT"));
        assertEquals("8009", InstallTomcatAction.getPortNumber(serverXML.toString(), "TC_AJP_PORT"));

        // The missing-file error is expected to be appended to installer.log in the system
        // temporary directory, not in m_Dir.
        File log = new File(System.getProperty("java.io.tmpdir"), "installer.log");
        long lLogSize = log.length();
        assertEquals("", InstallTomcatAction.getPortNumber(m_Dir.resolve("missing.xml").toString(), "TC_HTTP_PORT"));
        // A longer log shows the failure was logged even though only an empty string came back.
        assertTrue(log.length() > lLogSize);
    }
}
