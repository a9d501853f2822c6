package de.dranovia.ws.tel.error.v2;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * &lt;p&gt;
 * Java-Klasse für anonymous complex type, the error a connector puts in the detail of a SOAP fault.
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;sequence&gt;
 *     &lt;element name="MessageID" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *     &lt;element name="Timestamp" type="{http://www.w3.org/2001/XMLSchema}dateTime"/&gt;
 *     &lt;element name="Trace" maxOccurs="unbounded"&gt;
 *       &lt;complexType&gt;
 *         &lt;sequence&gt;
 *           &lt;element name="EventID"/&gt; &lt;element name="Instance"/&gt; &lt;element name="LogReference"/&gt;
 *           &lt;element name="CompType"/&gt;
 *           &lt;element name="Code" type="{http://www.w3.org/2001/XMLSchema}integer"/&gt;
 *           &lt;element name="Severity"/&gt; &lt;element name="ErrorType"/&gt; &lt;element name="ErrorText"/&gt;
 *           &lt;element name="Detail" minOccurs="0"/&gt;
 *         &lt;/sequence&gt;
 *       &lt;/complexType&gt;
 *     &lt;/element&gt;
 *   &lt;/sequence&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 * Mapped here: the traces with their codes.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"trace"})
@XmlRootElement(name = "Error")
public class Error {

    @XmlElement(name = "Trace", required = true)
    protected List<Trace> trace;

    /**
     * Gets the value of the trace property.
     *
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make
     * to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method
     * for the trace property.
     *
     * Objects of the following type(s) are allowed in the list {@link Error.Trace }
     *
     */
    public List<Trace> getTrace() {
        if (trace == null) {
            trace = new ArrayList<>();
        }
        return this.trace;
    }


    /**
     * &lt;p&gt;
     * Java-Klasse für anonymous complex type: one trace of the error. Mapped here: its code.
     *
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"code"})
    public static class Trace {

        @XmlElement(name = "Code", required = true)
        protected BigInteger code;

        /**
         * Ruft den Wert der code-Eigenschaft ab.
         *
         * @return possible object is {@link BigInteger }
         */
        public BigInteger getCode() {
            return code;
        }


        /**
         * &lt;p&gt;
         * Java-Klasse für anonymous complex type: the optional Detail of a trace. The library reads none of it.
         *
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Detail {

        }

    }

}
