/*
 * Loads the product's installable units from the XML file named by BI_IU_LIST and keeps them in a
 * static list that other code reads through getIUs(). readIUs is shared with FindExistingIUs,
 * which applies it to the list recorded by an earlier installation. Uninstall does nothing, and
 * skip() always returns false.
 */
package com.branerix.install.actions;

import com.branerix.install.InstallerAction;
import com.branerix.install.utils.InstallableUnit;
import com.branerix.install.utils.InstallableUnits;
import com.branerix.install.utils.InstallerXML;
import com.branerix.install.utils.LogFile;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the product's installable units from the XML list named by the variable BI_IU_LIST:
 * one element a unit, each attribute a property (Key, Name, Version, Type, Dir).
 */
public class FindIUs extends InstallerAction
{
    /**
     * Static, so the units outlive this action object; the list stays empty until install() runs.
     */
    private static InstallableUnits m_IUs = new InstallableUnits();

    public static InstallableUnits getIUs()
    {
        return m_IUs;
    }

    @Override
    public void install() throws Exception
    {
        m_IUs = readIUs(m_support.substitute("BI_IU_LIST"));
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

    /**
     * Each element child of the root becomes one unit, with all of its attributes as properties.
     * Text, comment and other non-element children are skipped, and nested elements are not read.
     * For <units><unit Key="A" Version="1"/></units> the result holds one unit with Key=A and
     * Version=1.
     */
    static InstallableUnits readIUs(String strFile) throws Exception
    {
        InstallableUnits ius = new InstallableUnits();
        Document document = new InstallerXML().readDocument(strFile);
        NodeList listOfNodes = document.getDocumentElement().getChildNodes();
        for (int i = 0; i < listOfNodes.getLength(); i++)
        {
            Node node = listOfNodes.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;
            InstallableUnit iu = new InstallableUnit();
            NamedNodeMap attributes = node.getAttributes();
            for (int j = 0; j < attributes.getLength(); j++)
            {
                iu.setProperty(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
            }
            ius.add(iu);
            LogFile.Log("Installable unit " + iu.getName() + " " + iu.getVersion() + " read from " + strFile, 0);
        }
        return ius;
    }
}
