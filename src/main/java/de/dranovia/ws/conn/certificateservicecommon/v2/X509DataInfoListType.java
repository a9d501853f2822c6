package de.dranovia.ws.conn.certificateservicecommon.v2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * &lt;p&gt;
 * Java-Klasse für X509DataInfoListType complex type.
 *
 * <pre>
 * &lt;complexType name="X509DataInfoListType"&gt;
 *   &lt;sequence&gt;
 *     &lt;element name="X509DataInfo" maxOccurs="unbounded"&gt;
 *       &lt;complexType&gt;
 *         &lt;sequence&gt;
 *           &lt;element name="CertRef" type="{http://ws.dranovia.de/conn/CertificateServiceCommon/v2.0}CertRefEnum"/&gt;
 *           &lt;element name="X509Data" minOccurs="0"&gt;
 *             &lt;complexType&gt;
 *               &lt;sequence&gt;
 *                 &lt;element name="X509IssuerSerial" .../&gt;
 *                 &lt;element name="X509SubjectName" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *                 &lt;element name="X509Certificate" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/&gt;
 *               &lt;/sequence&gt;
 *             &lt;/complexType&gt;
 *           &lt;/element&gt;
 *         &lt;/sequence&gt;
 *       &lt;/complexType&gt;
 *     &lt;/element&gt;
 *   &lt;/sequence&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "X509DataInfoListType", propOrder = {"x509DataInfo"})
public class X509DataInfoListType {

    @XmlElement(name = "X509DataInfo", required = true)
    protected List<X509DataInfo> x509DataInfo;

    /**
     * Gets the value of the x509DataInfo property.
     *
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make
     * to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method
     * for the x509DataInfo property.
     *
     * Objects of the following type(s) are allowed in the list {@link X509DataInfoListType.X509DataInfo }
     *
     */
    public List<X509DataInfo> getX509DataInfo() {
        if (x509DataInfo == null) {
            x509DataInfo = new ArrayList<>();
        }
        return this.x509DataInfo;
    }


    /**
     * &lt;p&gt;
     * Java-Klasse für anonymous complex type: one certificate of a card with its CertRef.
     *
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"certRef", "x509Data"})
    public static class X509DataInfo {

        @XmlElement(name = "CertRef", required = true)
        @XmlSchemaType(name = "string")
        protected CertRefEnum certRef;
        @XmlElement(name = "X509Data")
        protected X509Data x509Data;

        /**
         * Ruft den Wert der certRef-Eigenschaft ab.
         *
         * @return possible object is {@link CertRefEnum }
         */
        public CertRefEnum getCertRef() {
            return certRef;
        }

        /**
         * Ruft den Wert der x509Data-Eigenschaft ab.
         *
         * @return possible object is {@link X509DataInfoListType.X509DataInfo.X509Data }
         */
        public X509Data getX509Data() {
            return x509Data;
        }


        /**
         * &lt;p&gt;
         * Java-Klasse für anonymous complex type. Mapped here: the DER encoded certificate; issuer, serial and
         * subject are skipped when unmarshalling, as the certificate holds them.
         *
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"x509Certificate"})
        public static class X509Data {

            @XmlElement(name = "X509Certificate", required = true)
            protected byte[] x509Certificate;

            /**
             * Ruft den Wert der x509Certificate-Eigenschaft ab.
             *
             * @return possible object is byte[]
             */
            public byte[] getX509Certificate() {
                return x509Certificate;
            }

        }

    }

}
