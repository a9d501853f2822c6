package de.dranovia.ws.conn.eventservice.v7;

import de.dranovia.ws.conn.connectorcommon.v5.Status;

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
 * <p>
 * Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{http://ws.dranovia.de/conn/ConnectorCommon/v5.0}Status"/&gt;
 *         &lt;element name="Subscriptions"&gt;
 *           &lt;complexType&gt;
 *             &lt;complexContent&gt;
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *                 &lt;sequence&gt;
 *                   &lt;element name="Subscription" type="{http://ws.dranovia.de/conn/EventService/v7.2}SubscriptionType" maxOccurs="unbounded" minOccurs="0"/&gt;
 *                 &lt;/sequence&gt;
 *               &lt;/restriction&gt;
 *             &lt;/complexContent&gt;
 *           &lt;/complexType&gt;
 *         &lt;/element&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"status", "subscriptions"})
@XmlRootElement(name = "GetSubscriptionResponse")
public class GetSubscriptionResponse {

    // Status belongs to a different namespace than this package, so it is named here explicitly.
    // Without it, the element would be bound to the package namespace and would not match.
    // propOrder keeps Status ahead of Subscriptions, as the schema sequence requires.
    @XmlElement(name = "Status", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", required = true)
    protected Status status;
    // The wrapper is required even when it holds no Subscription entries, because those have
    // minOccurs 0. An empty wrapper is valid, while a null field drops the element altogether.
    @XmlElement(name = "Subscriptions", required = true)
    protected Subscriptions subscriptions;

    /**
     * Ruft den Wert der status-Eigenschaft ab.
     *
     * @return possible object is {@link Status }
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Legt den Wert der status-Eigenschaft fest.
     *
     * @param value allowed object is {@link Status }
     */
    public void setStatus(final Status value) {
        this.status = value;
    }

    /**
     * Ruft den Wert der subscriptions-Eigenschaft ab.
     *
     * @return possible object is {@link GetSubscriptionResponse.Subscriptions }
     */
    public Subscriptions getSubscriptions() {
        return subscriptions;
    }

    /**
     * Legt den Wert der subscriptions-Eigenschaft fest.
     *
     * @param value allowed object is {@link GetSubscriptionResponse.Subscriptions }
     */
    public void setSubscriptions(final Subscriptions value) {
        this.subscriptions = value;
    }


    /**
     * &lt;p&gt;
     * Java-Klasse für anonymous complex type.
     *
     * <p>
     * Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
     *
     * <pre>
     * &lt;complexType&gt;
     *   &lt;complexContent&gt;
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
     *       &lt;sequence&gt;
     *         &lt;element name="Subscription" type="{http://ws.dranovia.de/conn/EventService/v7.2}SubscriptionType" maxOccurs="unbounded" minOccurs="0"/&gt;
     *       &lt;/sequence&gt;
     *     &lt;/restriction&gt;
     *   &lt;/complexContent&gt;
     * &lt;/complexType&gt;
     * </pre>
     *
     *
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"subscription"})
    public static class Subscriptions {

        // No namespace is given, so the package default qualifies each Subscription element.
        @XmlElement(name = "Subscription")
        protected List<SubscriptionType> subscription;

        /**
         * Gets the value of the subscription property.
         *
         *
         * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make
         * to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method
         * for the subscription property.
         *
         *
         * For example, to add a new item, do as follows:
         *
         * <pre>
         * getSubscription().add(newItem);
         * </pre>
         *
         *
         *
         * Objects of the following type(s) are allowed in the list {@link SubscriptionType }
         *
         *
         */
        public List<SubscriptionType> getSubscription() {
            // The list is created lazily, so this getter never returns null. The field stays null
            // until the first call or until unmarshalling fills it.
            if (subscription == null) {
                subscription = new ArrayList<>();
            }
            // This returns the live list, so adding to it changes what gets marshalled.
            return this.subscription;
        }

    }

}
