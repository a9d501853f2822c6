package de.dranovia.ws.conn.cardservicecommon.v2;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * &lt;p&gt;
 * Java-Klasse für PinResultEnum: the outcome of a PIN operation.
 *
 */
@XmlType(name = "PinResultEnum")
@XmlEnum
public enum PinResultEnum {

    ERROR,
    OK,
    REJECTED,
    WASBLOCKED,
    NOWBLOCKED,
    TRANSPORT_PIN

}
