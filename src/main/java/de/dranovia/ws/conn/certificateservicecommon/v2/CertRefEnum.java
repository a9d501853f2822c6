package de.dranovia.ws.conn.certificateservicecommon.v2;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * &lt;p&gt;
 * Java-Klasse für CertRefEnum: the certificates a card may hold.
 *
 * <pre>
 * &lt;simpleType name="CertRefEnum"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="C.AUT"/&gt;
 *     &lt;enumeration value="C.ENC"/&gt;
 *     &lt;enumeration value="C.SIG"/&gt;
 *     &lt;enumeration value="C.QES"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 *
 */
@XmlType(name = "CertRefEnum")
@XmlEnum
public enum CertRefEnum {

    @XmlEnumValue("C.AUT")
    C_AUT("C.AUT"),
    @XmlEnumValue("C.ENC")
    C_ENC("C.ENC"),
    @XmlEnumValue("C.SIG")
    C_SIG("C.SIG"),
    @XmlEnumValue("C.QES")
    C_QES("C.QES");
    private final String value;

    CertRefEnum(final String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static CertRefEnum fromValue(final String v) {
        for (final CertRefEnum c : CertRefEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
