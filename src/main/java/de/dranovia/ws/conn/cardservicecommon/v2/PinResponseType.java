package de.dranovia.ws.conn.cardservicecommon.v2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * &lt;p&gt;
 * Java-Klasse für PinResponseType complex type, the answer to VerifyPin.
 *
 * <p>
 * Mapped here: the PinResult; Status and LeftTries are skipped when unmarshalling.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PinResponseType", propOrder = {"pinResult"})
public class PinResponseType {

    @XmlElement(name = "PinResult", required = true)
    @XmlSchemaType(name = "string")
    protected PinResultEnum pinResult;

    /**
     * Ruft den Wert der pinResult-Eigenschaft ab.
     *
     * @return possible object is {@link PinResultEnum }
     */
    public PinResultEnum getPinResult() {
        return pinResult;
    }

}
