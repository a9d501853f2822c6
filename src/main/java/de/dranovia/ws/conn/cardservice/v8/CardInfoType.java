package de.dranovia.ws.conn.cardservice.v8;

import de.dranovia.ws.conn.cardservicecommon.v2.CardTypeType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * &lt;p&gt;
 * Java-Klasse für CardInfoType complex type: one card inserted in a card terminal.
 *
 * <p>
 * Mapped here: the card handle, the card type and the ICCSN; the other elements (CtId, SlotId, InsertTime,
 * CardHolderName, ...) are skipped when unmarshalling.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CardInfoType", propOrder = {"cardHandle", "cardType", "iccsn"})
public class CardInfoType {

    @XmlElement(name = "CardHandle", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", required = true)
    protected String cardHandle;
    @XmlElement(name = "CardType", namespace = "http://ws.dranovia.de/conn/CardServiceCommon/v2.0", required = true)
    @XmlSchemaType(name = "string")
    protected CardTypeType cardType;
    @XmlElement(name = "Iccsn", namespace = "http://ws.dranovia.de/conn/CardServiceCommon/v2.0")
    protected String iccsn;

    /**
     * Ruft den Wert der cardHandle-Eigenschaft ab.
     *
     * @return possible object is {@link String }
     */
    public String getCardHandle() {
        return cardHandle;
    }

    /**
     * Ruft den Wert der cardType-Eigenschaft ab.
     *
     * @return possible object is {@link CardTypeType }
     */
    public CardTypeType getCardType() {
        return cardType;
    }

    /**
     * Ruft den Wert der iccsn-Eigenschaft ab.
     *
     * @return possible object is {@link String }
     */
    public String getIccsn() {
        return iccsn;
    }

}
