/**
 * Places this package's elements and types in the CardService v8.1 namespace, with local elements
 * qualified.
 */
@XmlSchema(namespace = "http://ws.dranovia.de/conn/CardService/v8.1", elementFormDefault = XmlNsForm.QUALIFIED)
package de.dranovia.ws.conn.cardservice.v8;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
