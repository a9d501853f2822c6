package de.dranovia.ws.conn.signatureservice.v7;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oasis.names.tc.dss._1_0.core.schema.SignatureObject;

/**
 * &lt;p&gt;
 * Java-Klasse für anonymous complex type, the answer to one SignRequest.
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;sequence&gt;
 *     &lt;element ref="{http://ws.dranovia.de/conn/ConnectorCommon/v5.0}Status"/&gt;
 *     &lt;element name="OptionalOutputs" minOccurs="0"/&gt;
 *     &lt;element ref="{urn:oasis:names:tc:dss:1.0:core:schema}SignatureObject"/&gt;
 *   &lt;/sequence&gt;
 *   &lt;attribute name="RequestID" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 * Mapped here: the SignatureObject.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"signatureObject"})
@XmlRootElement(name = "SignResponse")
public class SignResponse {

    @XmlElement(name = "SignatureObject", namespace = "urn:oasis:names:tc:dss:1.0:core:schema")
    protected SignatureObject signatureObject;

    /**
     * Ruft den Wert der signatureObject-Eigenschaft ab.
     *
     * @return possible object is {@link SignatureObject }
     */
    public SignatureObject getSignatureObject() {
        return signatureObject;
    }

}
