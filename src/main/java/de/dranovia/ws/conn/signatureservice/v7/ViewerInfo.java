package de.dranovia.ws.conn.signatureservice.v7;

import de.dranovia.ws.conn.connectorcommon.v5.AttachmentType;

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
 *         &lt;element name="XslStyleSheets" minOccurs="0"&gt;
 *           &lt;complexType&gt;
 *             &lt;complexContent&gt;
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *                 &lt;sequence&gt;
 *                   &lt;element ref="{http://ws.dranovia.de/conn/ConnectorCommon/v5.0}XslStylesheet" maxOccurs="unbounded"/&gt;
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
@XmlType(name = "", propOrder = {"xslStyleSheets"})
@XmlRootElement(name = "ViewerInfo")
public class ViewerInfo {

    // XslStyleSheets is optional (minOccurs 0), so a null field omits the wrapper entirely.
    // Setting an empty wrapper instead yields a wrapper with no stylesheets, although the schema
    // asks for at least one inside it.
    @XmlElement(name = "XslStyleSheets")
    protected XslStyleSheets xslStyleSheets;

    /**
     * Ruft den Wert der xslStyleSheets-Eigenschaft ab.
     *
     * @return possible object is {@link ViewerInfo.XslStyleSheets }
     */
    public XslStyleSheets getXslStyleSheets() {
        return xslStyleSheets;
    }

    /**
     * Legt den Wert der xslStyleSheets-Eigenschaft fest.
     *
     * @param value allowed object is {@link ViewerInfo.XslStyleSheets }
     */
    public void setXslStyleSheets(final XslStyleSheets value) {
        this.xslStyleSheets = value;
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
     *         &lt;element ref="{http://ws.dranovia.de/conn/ConnectorCommon/v5.0}XslStylesheet" maxOccurs="unbounded"/&gt;
     *       &lt;/sequence&gt;
     *     &lt;/restriction&gt;
     *   &lt;/complexContent&gt;
     * &lt;/complexType&gt;
     * </pre>
     *
     *
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"xslStylesheet"})
    public static class XslStyleSheets {

        // The inner element is spelled XslStylesheet with a lower-case s, while the outer wrapper
        // is XslStyleSheets. The inner element belongs to a different namespace than this package,
        // so both name and namespace are given. Both spellings must stay exactly as they are to
        // match the schema.
        @XmlElement(name = "XslStylesheet", namespace = "http://ws.dranovia.de/conn/ConnectorCommon/v5.0", required = true)
        protected List<AttachmentType> xslStylesheet;

        /**
         * Gets the value of the xslStylesheet property.
         *
         *
         * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make
         * to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method
         * for the xslStylesheet property.
         *
         *
         * For example, to add a new item, do as follows:
         *
         * <pre>
         * getXslStylesheet().add(newItem);
         * </pre>
         *
         *
         *
         * Objects of the following type(s) are allowed in the list {@link AttachmentType }
         *
         *
         */
        public List<AttachmentType> getXslStylesheet() {
            // Lazy creation keeps this getter from ever returning null. The returned list is live,
            // so adding to it changes the marshalled output.
            if (xslStylesheet == null) {
                xslStylesheet = new ArrayList<>();
            }
            return this.xslStylesheet;
        }

    }

}
