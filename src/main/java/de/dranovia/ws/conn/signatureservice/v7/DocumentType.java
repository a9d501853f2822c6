package de.dranovia.ws.conn.signatureservice.v7;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * &lt;p&gt;
 * Java-Klasse für DocumentType complex type.
 *
 * <p>
 * Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 *
 * <pre>
 * &lt;complexType name="DocumentType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{http://ws.dranovia.de/conn/ConnectorCommon/v5.0}DocumentType"&gt;
 *       &lt;attribute name="ShortText" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentType")
public class DocumentType extends de.dranovia.ws.conn.connectorcommon.v5.DocumentType {

    /**
     * This type shares its simple name with the base class it extends, which is why the base is
     * written fully qualified. ShortText is optional; a null value leaves the attribute out.
     */
    @XmlAttribute(name = "ShortText")
    protected String shortText;

    /**
     * Ruft den Wert der shortText-Eigenschaft ab.
     *
     * @return possible object is {@link String }
     */
    public String getShortText() {
        return shortText;
    }

    /**
     * Legt den Wert der shortText-Eigenschaft fest.
     *
     * @param value allowed object is {@link String }
     */
    public void setShortText(final String value) {
        this.shortText = value;
    }

}
