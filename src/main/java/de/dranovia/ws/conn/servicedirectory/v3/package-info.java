/**
 * Declares the ServiceDirectory namespace as the package default for JAXB, so that locally
 * declared elements are written qualified.
 */
@XmlSchema(namespace = "http://ws.dranovia.de/conn/ServiceDirectory/v3.1", elementFormDefault = XmlNsForm.QUALIFIED)
package de.dranovia.ws.conn.servicedirectory.v3;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
