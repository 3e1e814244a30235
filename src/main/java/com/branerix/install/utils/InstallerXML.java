/*
 * Wraps DOM parsing and serialization around one kept document. readDocument parses a file and
 * stores the result, and createXMLString serializes whatever was read last. writeXMLtoFile writes
 * a given string as UTF-8. createXMLString therefore needs an earlier readDocument on the same
 * object.
 */
package com.branerix.install.utils;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Reads an XML file into a document that it keeps, and writes the kept document back as text.
 */
public class InstallerXML
{
    private Document m_Document;

    public Document readDocument(String strFile) throws Exception
    {
        LogFile.Log("Read XML file " + strFile, 0);
        m_Document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(strFile));
        return m_Document;
    }

    public String createXMLString() throws Exception
    {
        StringWriter writer = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(m_Document), new StreamResult(writer));
        return writer.toString();
    }

    public void writeXMLtoFile(String strFile, String strXML) throws Exception
    {
        LogFile.Log("Write XML file " + strFile, 0);
        // Replaces any existing file at strFile.
        Files.write(new File(strFile).toPath(), strXML.getBytes(StandardCharsets.UTF_8));
    }
}
