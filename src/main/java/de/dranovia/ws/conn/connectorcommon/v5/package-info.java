/**
 * Places this package's elements and types in the ConnectorCommon v5.0 namespace, with local
 * elements qualified.
 */
@XmlSchema(namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", elementFormDefault = XmlNsForm.QUALIFIED)
package de.dranovia.ws.conn.connectorcommon.v5;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
