package de.dranovia.ws.conn.servicedirectory.v3;

import de.dranovia.ws.conn.serviceinformation.v2.ServicesType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * &lt;p&gt;
 * Java-Klasse für anonymous complex type, the root element of the connector's service directory (connector.sds).
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;sequence&gt;
 *     &lt;element ref="{http://ws.dranovia.de/int/version/ProductInformation/v1.1}ProductInformation"/&gt;
 *     &lt;element name="TLSMandatory" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *     &lt;element name="ClientAutMandatory" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *     &lt;element ref="{http://ws.dranovia.de/conn/ServiceInformation/v2.0}ServiceInformation"/&gt;
 *   &lt;/sequence&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 * Mapped here: TLSMandatory and ServiceInformation; the product version is read from the text by the caller.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"tlsMandatory", "serviceInformation"})
@XmlRootElement(name = "ConnectorServices")
public class ConnectorServices {

    @XmlElement(name = "TLSMandatory")
    protected boolean tlsMandatory;
    @XmlElement(name = "ServiceInformation", namespace = "http://ws.dranovia.de/conn/ServiceInformation/v2.0", required = true)
    protected ServicesType serviceInformation;

    /**
     * Ruft den Wert der tlsMandatory-Eigenschaft ab.
     *
     */
    public boolean isTLSMandatory() {
        return tlsMandatory;
    }

    /**
     * Ruft den Wert der serviceInformation-Eigenschaft ab.
     *
     * @return possible object is {@link ServicesType }
     */
    public ServicesType getServiceInformation() {
        return serviceInformation;
    }

}
