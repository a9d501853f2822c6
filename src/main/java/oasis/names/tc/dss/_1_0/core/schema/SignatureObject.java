package oasis.names.tc.dss._1_0.core.schema;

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
 *   &lt;choice&gt;
 *     &lt;element ref="{http://www.w3.org/2000/09/xmldsig#}Signature"/&gt;
 *     &lt;element ref="{urn:oasis:names:tc:dss:1.0:core:schema}Timestamp"/&gt;
 *     &lt;element ref="{urn:oasis:names:tc:dss:1.0:core:schema}Base64Signature"/&gt;
 *     &lt;element ref="{urn:oasis:names:tc:dss:1.0:core:schema}SignaturePtr"/&gt;
 *     &lt;element name="Other" type="{urn:oasis:names:tc:dss:1.0:core:schema}AnyType"/&gt;
 *   &lt;/choice&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 * Mapped here: the Base64Signature, the form the connector answers with.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"base64Signature"})
@XmlRootElement(name = "SignatureObject")
public class SignatureObject {

    @XmlElement(name = "Base64Signature")
    protected Base64Signature base64Signature;

    /**
     * Ruft den Wert der base64Signature-Eigenschaft ab.
     *
     * @return possible object is {@link Base64Signature }
     */
    public Base64Signature getBase64Signature() {
        return base64Signature;
    }

}
