package de.dranovia.ws.conn.eventservice.v7;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * &lt;p&gt;
 * Java-Klasse für SubscriptionType complex type. The library reads no subscription, so none of its elements is
 * mapped.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SubscriptionType")
public class SubscriptionType {

}
