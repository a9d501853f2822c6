package de.dranovia.ws.conn.serviceinformation.v2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * &lt;p&gt;
 * Java-Klasse für EndpointType complex type.
 *
 * <p>
 * Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 *
 * <pre>
 * &lt;complexType name="EndpointType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;attribute name="Location" use="required" type="{http://www.w3.org/2001/XMLSchema}anyURI" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EndpointType")
public class EndpointType {

    /**
     * Location is an attribute held as a plain String, so nothing here checks that it is a
     * well-formed anyURI. The setter does not enforce required; a null value is simply left out
     * when marshalled.
     */
    @XmlAttribute(name = "Location", required = true)
    protected String location;

    /**
     * Ruft den Wert der location-Eigenschaft ab.
     *
     * @return possible object is {@link String }
     */
    public String getLocation() {
        return location;
    }

    /**
     * Legt den Wert der location-Eigenschaft fest.
     *
     * @param value allowed object is {@link String }
     */
    public void setLocation(final String value) {
        this.location = value;
    }

}
