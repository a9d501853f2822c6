package de.dranovia.ws.conn.eventservice.v7;

import de.dranovia.ws.conn.cardservice.v8.Cards;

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
 *     &lt;element ref="{http://ws.dranovia.de/conn/ConnectorCommon/v5.0}Status"/&gt;
 *     &lt;element ref="{http://ws.dranovia.de/conn/CardService/v8.1}Cards"/&gt;
 *   &lt;/sequence&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"cards"})
@XmlRootElement(name = "GetCardsResponse")
public class GetCardsResponse {

    @XmlElement(name = "Cards", namespace = "http://ws.dranovia.de/conn/CardService/v8.1", required = true)
    protected Cards cards;

    /**
     * Ruft den Wert der cards-Eigenschaft ab.
     *
     * @return possible object is {@link Cards }
     */
    public Cards getCards() {
        return cards;
    }

}
