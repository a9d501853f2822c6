/**
 * Maps this package's error types to their XML namespace, with local elements qualified.
 */
@XmlSchema(namespace = "http://ws.dranovia.de/tel/error/v2.0", elementFormDefault = XmlNsForm.QUALIFIED)
package de.dranovia.ws.tel.error.v2;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
