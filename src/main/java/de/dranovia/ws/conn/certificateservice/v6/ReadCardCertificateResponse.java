package de.dranovia.ws.conn.certificateservice.v6;

import de.dranovia.ws.conn.certificateservicecommon.v2.X509DataInfoListType;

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
 *     &lt;element ref="{http://ws.dranovia.de/conn/CertificateServiceCommon/v2.0}X509DataInfoList"/&gt;
 *   &lt;/sequence&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"x509DataInfoList"})
@XmlRootElement(name = "ReadCardCertificateResponse")
public class ReadCardCertificateResponse {

    @XmlElement(name = "X509DataInfoList", namespace = "http://ws.dranovia.de/conn/CertificateServiceCommon/v2.0", required = true)
    protected X509DataInfoListType x509DataInfoList;

    /**
     * Ruft den Wert der x509DataInfoList-Eigenschaft ab.
     *
     * @return possible object is {@link X509DataInfoListType }
     */
    public X509DataInfoListType getX509DataInfoList() {
        return x509DataInfoList;
    }

}
