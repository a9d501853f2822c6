package de.dranovia.ws.conn.serviceinformation.v2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * &lt;p&gt;
 * Java-Klasse für VersionType complex type.
 *
 * <pre>
 * &lt;complexType name="VersionType"&gt;
 *   &lt;sequence&gt;
 *     &lt;element name="Abstract" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *     &lt;element name="Endpoint" type="{http://ws.dranovia.de/conn/ServiceInformation/v2.0}EndpointType" minOccurs="0"/&gt;
 *     &lt;element name="EndpointTLS" type="{http://ws.dranovia.de/conn/ServiceInformation/v2.0}EndpointType" minOccurs="0"/&gt;
 *   &lt;/sequence&gt;
 *   &lt;attribute name="TargetNamespace" use="required" type="{http://www.w3.org/2001/XMLSchema}anyURI" /&gt;
 *   &lt;attribute name="Version" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 * Mapped here: the endpoints and the version.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VersionType", propOrder = {"endpoint", "endpointTLS"})
public class VersionType {

    @XmlElement(name = "Endpoint")
    protected EndpointType endpoint;
    @XmlElement(name = "EndpointTLS")
    protected EndpointType endpointTLS;
    @XmlAttribute(name = "Version", required = true)
    protected String version;

    /**
     * Ruft den Wert der endpoint-Eigenschaft ab.
     *
     * @return possible object is {@link EndpointType }
     */
    public EndpointType getEndpoint() {
        return endpoint;
    }

    /**
     * Ruft den Wert der endpointTLS-Eigenschaft ab.
     *
     * @return possible object is {@link EndpointType }
     */
    public EndpointType getEndpointTLS() {
        return endpointTLS;
    }

    /**
     * Ruft den Wert der version-Eigenschaft ab.
     *
     * @return possible object is {@link String }
     */
    public String getVersion() {
        return version;
    }

}
