package de.dranovia.ws.conn.signatureservice.v7;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * &lt;p&gt;
 * Java-Klasse für anonymous complex type.
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;sequence&gt;
 *     &lt;element ref="{http://ws.dranovia.de/conn/SignatureService/v7.4}SignResponse" maxOccurs="unbounded"/&gt;
 *   &lt;/sequence&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"signResponse"})
@XmlRootElement(name = "SignDocumentResponse")
public class SignDocumentResponse {

    @XmlElement(name = "SignResponse", required = true)
    protected List<SignResponse> signResponse;

    /**
     * Gets the value of the signResponse property.
     *
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make
     * to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method
     * for the signResponse property.
     *
     * Objects of the following type(s) are allowed in the list {@link SignResponse }
     *
     */
    public List<SignResponse> getSignResponse() {
        if (signResponse == null) {
            signResponse = new ArrayList<>();
        }
        return this.signResponse;
    }

}
