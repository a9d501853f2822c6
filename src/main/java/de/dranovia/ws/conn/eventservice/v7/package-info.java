/**
 * Puts this package's JAXB types under the EventService namespace, with local elements
 * namespace-qualified.
 */
@XmlSchema(namespace = "http://ws.dranovia.de/conn/EventService/v7.2", elementFormDefault = XmlNsForm.QUALIFIED)
package de.dranovia.ws.conn.eventservice.v7;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
