/**
 * Places this package's elements and types in the CardServiceCommon v2.0 namespace, with local
 * elements qualified.
 */
@XmlSchema(namespace = "http://ws.dranovia.de/conn/CardServiceCommon/v2.0", elementFormDefault = XmlNsForm.QUALIFIED)
package de.dranovia.ws.conn.cardservicecommon.v2;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
