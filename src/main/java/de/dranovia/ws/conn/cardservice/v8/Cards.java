package de.dranovia.ws.conn.cardservice.v8;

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
 * &lt;element name="Cards"&gt;
 *   &lt;complexType&gt;
 *     &lt;sequence&gt;
 *       &lt;element name="Card" type="{http://ws.dranovia.de/conn/CardService/v8.1}CardInfoType" maxOccurs="unbounded" minOccurs="0"/&gt;
 *     &lt;/sequence&gt;
 *   &lt;/complexType&gt;
 * &lt;/element&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"card"})
@XmlRootElement(name = "Cards")
public class Cards {

    @XmlElement(name = "Card")
    protected List<CardInfoType> card;

    /**
     * Gets the value of the card property.
     *
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make
     * to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method
     * for the card property.
     *
     * Objects of the following type(s) are allowed in the list {@link CardInfoType }
     *
     */
    public List<CardInfoType> getCard() {
        if (card == null) {
            card = new ArrayList<>();
        }
        return this.card;
    }

}
