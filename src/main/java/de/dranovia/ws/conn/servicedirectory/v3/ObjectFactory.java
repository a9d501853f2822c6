package de.dranovia.ws.conn.servicedirectory.v3;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in the
 * de.dranovia.ws.conn.servicedirectory.v3 package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content.
 * The Java representation of XML content can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory methods for each of these are provided in
 * this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * This QName must match the namespace and name in the XmlElementDecl below. Otherwise the
     * wrapped value is written under a different element.
     */
    private final static QName _Abstract_QNAME = new QName("http://ws.dranovia.de/conn/ServiceDirectory/v3.1", "Abstract");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package:
     * de.dranovia.ws.conn.servicedirectory.v3
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ConnectorServices }
     *
     */
    public ConnectorServices createConnectorServices() {
        return new ConnectorServices();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >} }
     *
     */
    @XmlElementDecl(namespace = "http://ws.dranovia.de/conn/ServiceDirectory/v3.1", name = "Abstract")
    public JAXBElement<String> createAbstract(final String value) {
        // A null scope makes JAXBElement treat this as a globally declared element rather than one
        // local to some type.
        return new JAXBElement<>(_Abstract_QNAME, String.class, null, value);
    }

}
