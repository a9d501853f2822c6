/**
 * Places this package's elements and types in the CertificateService v6.0 namespace, with local
 * elements qualified.
 */
@XmlSchema(namespace = "http://ws.dranovia.de/conn/CertificateService/v6.0", elementFormDefault = XmlNsForm.QUALIFIED)
package de.dranovia.ws.conn.certificateservice.v6;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
