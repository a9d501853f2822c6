/**
 * Gives the SignatureService JAXB classes in this package their namespace, and qualifies their
 * local elements with it.
 */
@XmlSchema(namespace = "http://ws.dranovia.de/conn/SignatureService/v7.4", elementFormDefault = XmlNsForm.QUALIFIED)
package de.dranovia.ws.conn.signatureservice.v7;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
